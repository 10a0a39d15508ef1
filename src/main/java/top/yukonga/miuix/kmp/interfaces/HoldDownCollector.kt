package top.yukonga.miuix.kmp.interfaces

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 把 InteractionSource 收到的 HoldDown / Release 维护进共享 list 的 FlowCollector。
 * 一旦集合非空，就把调用点 [isHeldDown] 的 state 翻到 true；空集合则翻回 false。
 */
internal class HoldDownCollector(
    private val holdInteraction: MutableList<HoldDownInteraction.HoldDown>,
    private val isHeldDown: MutableState<Boolean>,
) : FlowCollector<Interaction> {

    override suspend fun emit(value: Interaction) {
        // Other interaction types are ignored; a Release whose HoldDown is absent removes nothing.
        when (value) {
            is HoldDownInteraction.HoldDown -> holdInteraction.add(value)
            is HoldDownInteraction.Release -> holdInteraction.remove(value.holdDown)
        }
        // Stays true while any HoldDown still lacks its Release.
        isHeldDown.value = holdInteraction.any()
    }
}
