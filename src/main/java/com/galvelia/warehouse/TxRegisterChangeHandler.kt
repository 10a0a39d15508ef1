/*
 * Wraps txRegisterChange as a one-argument function, binding the saving, draft and error states
 * once and passing them on each call.
 */
package com.galvelia.warehouse

class TxRegisterChangeHandler(
    private val savingState: androidx.compose.runtime.MutableState<Boolean>,
    private val draftState: androidx.compose.runtime.MutableState<List<TxLineDraft>>,
    private val errorState: androidx.compose.runtime.MutableState<String>,
) : (TxLineDraft) -> Unit {
    override fun invoke(line: TxLineDraft) = txRegisterChange(savingState, draftState, errorState, line)
}
