// Stand-in for the miuix UI library (top.yukonga.miuix.kmp): the hold-down interaction pair that the
// app's own HoldDownCollector keeps track of.
package top.yukonga.miuix.kmp.interfaces

import androidx.compose.foundation.interaction.Interaction

interface HoldDownInteraction : Interaction {
    /** A press that is being held. */
    class HoldDown : HoldDownInteraction

    /** Ends [holdDown]. */
    class Release(val holdDown: HoldDown) : HoldDownInteraction
}
