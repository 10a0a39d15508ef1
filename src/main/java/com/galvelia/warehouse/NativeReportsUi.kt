/*
 * Turns report JSON payloads into month-indexed lists and sorted choice maps, formats numeric
 * strings as grouped numbers, money and percentages, and supplies small Compose widgets for report
 * screens. Raw values are parsed as BigDecimal, and missing or unusable entries become null rather
 * than errors. The formatters return a dash for blank input and return any other non-numeric text
 * unchanged, so their output can go straight into the widgets.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextField
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

const val REPORT_NO_DATA = "暂无数据"
/**
 * Its indices 0..11 are the positions read from a monthly array, while its values 1..12 are the
 * month numbers matched against "month" fields.
 */
val reportMonthNumbers = List(12) { it + 1 }

// Only numbers and numeric strings are accepted; values that overflow a double are dropped.
fun Any?.reportDecimalOrNull(): BigDecimal? {
    // A numeric string like "1e400" parses as a BigDecimal, but its double value is infinite, so
    // it yields null.
    if (this == null || this !is Number && this !is String) return null
    return toString().trim().toBigDecimalOrNull()?.takeIf { it.toDouble().isFinite() }
}

/**
 * Reads positions 0 to 11, so a null or short array still gives twelve entries, with null where a
 * value is missing or unparseable.
 */
fun JSONArray?.reportMonthValues(): List<BigDecimal?> =
    reportMonthNumbers.indices.map { this?.opt(it).reportDecimalOrNull() }
/**
 * Both this function and the extension above would otherwise compile to the same static JVM
 * signature.
 */
@JvmName("reportMonthValuesOf")
fun reportMonthValues(array: JSONArray?): List<BigDecimal?> = array.reportMonthValues()

fun JSONObject.annualReportMonths(): List<JSONObject?> {
    // With duplicate month numbers the last object wins; objects lacking "month" map to 0 and are
    // never looked up.
    val months = objects(optJSONArray("monthly")).associateBy { it.optInt("month") }
    // Index 0 holds January, and months absent from the payload are null.
    return reportMonthNumbers.map(months::get)
}

@JvmName("annualReportMonthsOf")
fun annualReportMonths(report: JSONObject): List<JSONObject?> = report.annualReportMonths()

fun JSONObject.reportChoices(key: String): Map<String, String> {
    val payload = optJSONObject(key) ?: return emptyMap()
    // Entries whose text is blank are dropped, and toMap keeps the sort by display text.
    return payload.keys().asSequence().map { it to payload.fieldText(it) }
        .filter { it.second.isNotBlank() }.sortedBy { it.second }.toMap()
}

@JvmName("reportChoicesOf")
fun reportChoices(meta: JSONObject, key: String): Map<String, String> = meta.reportChoices(key)

/**
 * Input containing grouping commas fails to parse and comes back unchanged.
 */
fun reportNumber(raw: String, decimals: Int? = null): String {
    val number = raw.toBigDecimalOrNull() ?: return raw.ifBlank { "—" }
    val formatter = NumberFormat.getNumberInstance(Locale.CHINA)
    formatter.minimumFractionDigits = decimals ?: 0
    // Without a requested precision, "1234.5" shows "1,234.5". Stripping zeros from 1200 gives
    // scale -2, which the coercion raises to 0.
    formatter.maximumFractionDigits = decimals ?: number.stripTrailingZeros().scale().coerceIn(0, 8)
    return formatter.format(number)
}

fun reportMoney(raw: String): String = if (raw.isBlank()) "—" else "¥${reportNumber(raw, 2)}"

fun reportPercent(raw: String, suffix: String = "%"): String =
    if (raw.isBlank() || raw == "无") "—" else "${reportNumber(raw.removeSuffix("%").replace(",", ""), 2)}$suffix"

@Composable
fun reportChangeColor(raw: String, increasingIsGood: Boolean = true): Color {
    // Only the sign matters, and unparseable text counts as zero.
    val value = raw.removeSuffix("%").replace(",", "").toBigDecimalOrNull()?.signum() ?: 0
    return when {
        value == 0 -> muted
        // With increasingIsGood false, "-3%" has sign -1, so the comparison is false == false and
        // the result is good.
        value > 0 == increasingIsGood -> good
        else -> danger
    }
}

@Composable
fun ReportValue(label: String, value: String, modifier: Modifier = Modifier, color: Color = ink) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = muted, fontSize = 12.sp); Text(value.ifBlank { "—" }, color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun ReportChoice(
    label: String,
    value: String,
    options: Map<String, String>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onChange: (String) -> Unit,
) {
    // A disabled choice shows the option's text read-only, or the raw key when the key is not
    // among the options.
    if (!enabled) { ReportValue(label, options[value] ?: value, modifier.background(control, RoundedCornerShape(10.dp)).padding(12.dp)); return }
    // The list is rebuilt only when a different options map arrives.
    val choices = remember(options) { options.map { (key, text) -> WmsChoice(key, text) } }
    WmsChoiceField(label, value, choices, onChange, modifier)
}

@Composable
fun ReportInput(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // A multi-line field grows from 3 to 8 lines.
    TextField(value, onChange, modifier.fillMaxWidth(), enabled = enabled, label = label, singleLine = singleLine,
        minLines = if (singleLine) 1 else 3, maxLines = if (singleLine) 1 else 8, keyboardOptions = KeyboardOptions(keyboardType = keyboardType))
}

/** The aftermarket form names the keyboard type `keyboard`. */
@Composable
fun ReportInput(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, keyboard: KeyboardType) =
    ReportInput(label, value, onChange, modifier, enabled, keyboardType = keyboard)
