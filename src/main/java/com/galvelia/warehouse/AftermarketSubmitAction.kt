/*
 * Bundles an aftermarket form's state holders, API handle, context and callbacks into one object
 * that is itself a no-argument function. This lets a submit handler be stored or passed around as
 * a plain callback. Calling it hands everything to submitAftermarketForm in constructor order.
 */
package com.galvelia.warehouse

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate

/**
 * busy and editing are plain Booleans fixed at construction, so an instance kept after they change
 * still forwards its original values. The MutableState holders and the uploaded map are passed as
 * the same objects.
 */
internal class AftermarketSubmitAction(
    private val busy: Boolean,
    private val editing: Boolean,
    private val scope: CoroutineScope,
    private val amount: MutableState<String>,
    private val quantity: MutableState<String>,
    private val region: MutableState<String>,
    private val note: MutableState<String>,
    private val error: MutableState<String>,
    private val working: MutableState<Boolean>,
    private val workLabel: MutableState<String>,
    private val names: MutableState<List<String>>,
    private val pending: MutableState<List<PendingAftermarketImage>>,
    private val date: MutableState<LocalDate>,
    private val id: String,
    private val api: Api,
    private val context: Context,
    private val onBack: () -> Unit,
    private val onExpired: () -> Unit,
    private val uploaded: MutableMap<Uri, String>,
    private val record: MutableState<AftermarketRecord?>
) : () -> Unit {
    /**
     * Forwards every captured value to submitAftermarketForm, letting the whole call be passed
     * around as a no-argument callback.
     */
    override fun invoke() = submitAftermarketForm(busy, editing, scope, amount, quantity, region, note, error, working, workLabel, names, pending, date, id, api, context, onBack, onExpired, uploaded, record)
}
