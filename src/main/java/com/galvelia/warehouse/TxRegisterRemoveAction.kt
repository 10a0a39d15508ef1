package com.galvelia.warehouse

// Removes one line from the register draft and clears the error message.
class TxRegisterRemoveAction(
    private val draftState: androidx.compose.runtime.MutableState<List<TxLineDraft>>,
    private val line: TxLineDraft,
    private val errorState: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Matching by key drops every draft sharing that key; the rest keep their order.
        draftState.value = draftState.value.filterNot { it.key == line.key }
        errorState.value = ""
    }
}
