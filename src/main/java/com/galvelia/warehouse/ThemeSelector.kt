/*
 * Renders an appearance picker that holds no theme state of its own: the caller passes the current
 * dark flag and accent colour and receives every change through onDarkChange and onAccentChange.
 * The only local state is whether the custom-accent dialog is open. Preset accents and the
 * light/dark cards preview their look through wmsPalette. The dialog turns typed text into an
 * opaque colour with themeAccentArgb and hands it back only when parsing succeeds. The accent
 * label shows a preset's name when the current value equals a preset, and its hex code otherwise.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.basic.TextFieldDefaults
import java.util.Locale

/**
 * Preset accents as label-to-ARGB pairs, shown in list order. The first entry's null value stands
 * for no accent override and is passed to wmsPalette unchanged. A preset is selected by plain
 * equality with accentArgb, so a custom colour equal to a preset value highlights that preset.
 */
private val themeAccents = listOf(
    "\u9ed8\u8ba4" to null,
    "\u975b\u84dd" to 0xFF4946BB.toInt(),
    "\u7d2b\u8272" to 0xFF873FB8.toInt(),
    "\u9752\u7eff" to 0xFF007B69.toInt(),
    "\u6a59\u8272" to 0xFFBC520C.toInt(),
    "\u73ab\u7ea2" to 0xFFB43667.toInt(),
)

/**
 * Masks off the alpha byte and prints the low 24 bits as six uppercase digits with a leading '#',
 * for example 0xFF123456 gives "#123456". Locale.ROOT keeps the digits ASCII on any device locale.
 */
private fun Int.toThemeHex(): String =
    "#%06X".format(Locale.ROOT, 0xFFFFFF and this)

// Parses a 6-digit hex colour, with or without a leading '#', into an opaque ARGB value.
private fun themeAccentArgb(hex: String): Int? {
    val raw = hex.trim().removePrefix("#")
    // The explicit digit check is needed because toInt(16) also accepts a leading sign, so
    // "-12345" would otherwise parse. Exactly six digits means three-digit shorthand and
    // eight-digit values with alpha both return null.
    if (raw.length != 6 || raw.any { it !in "0123456789abcdefABCDEF" }) return null
    // Six hex digits never exceed 0xFFFFFF, so the parse fits in an Int, and the OR forces full
    // alpha: "a1b2c3" gives 0xFFA1B2C3.
    return raw.toInt(16) or 0xFF000000.toInt()
}

@Composable
fun ThemeSelector(
    dark: Boolean,
    onDarkChange: (Boolean) -> Unit,
    accentArgb: Int?,
    onAccentChange: (Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Saveable, so an open dialog stays open across configuration changes.
    var showCustomAccent by rememberSaveable { mutableStateOf(false) }
    // Both cards use the current accent, so the light and dark previews follow accent changes;
    // each palette is rebuilt only when accentArgb changes.
    val lightPalette = remember(accentArgb) { wmsPalette(false, accentArgb) }
    val darkPalette = remember(accentArgb) { wmsPalette(true, accentArgb) }
    val accentLabel = themeAccents.firstOrNull { (_, value) -> value == accentArgb }?.first
        ?: accentArgb?.toThemeHex()
    WmsCard(modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionTitle("\u5916\u89c2")
            Row(
                modifier = Modifier.fillMaxWidth().selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The two cards take complementary selected flags, so exactly one is marked.
                // Clicks report a fixed value rather than toggling, so tapping the already chosen
                // card just repeats that value.
                ThemeChoice(
                    label = "\u6d45\u8272",
                    preview = lightPalette,
                    selected = !dark,
                    modifier = Modifier.weight(1f),
                    onClick = { onDarkChange(false) },
                )
                ThemeChoice(
                    label = "\u6df1\u8272",
                    preview = darkPalette,
                    selected = dark,
                    modifier = Modifier.weight(1f),
                    onClick = { onDarkChange(true) },
                )
            }
            WmsDivider()
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                    SectionTitle("\u4e3b\u9898\u8272", accentLabel)
                }
                // Only sets the flag; the dialog itself is composed after the card, at the end of
                // this function.
                NativeAction("\u81ea\u5b9a\u4e49", { showCustomAccent = true })
            }
            Row(
                modifier = Modifier.fillMaxWidth().selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A custom accent that matches no preset leaves every swatch unselected, and only
                // the title label shows its hex code.
                themeAccents.forEach { (label, value) ->
                    val selected = value == accentArgb
                    // Keyed by mode and value, so each swatch previews its colour in the current
                    // light or dark mode. The list never changes, so each remembered slot stays
                    // tied to the same preset.
                    val palette = remember(dark, value) { wmsPalette(dark, value) }
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 52.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .selectable(selected = selected, role = Role.RadioButton) {
                                // Sends the preset's value as it stands, so the first entry clears
                                // the accent with null.
                                onAccentChange(value)
                            }
                            .padding(vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    ) {
                        Box(
                            modifier = Modifier
                                .size(25.dp)
                                .background(palette.blue, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The check uses the palette's onBlue tint so it stays visible on the
                            // accent-filled circle.
                            if (selected) {
                                Icon(
                                    Icons.Default.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = palette.onBlue,
                                )
                            }
                        }
                        Text(
                            label,
                            color = if (selected) blue else muted,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
    // Dismissing only closes the dialog. Applying first reports the colour and then closes, so the
    // caller always sees the new accent before the dialog leaves.
    if (showCustomAccent) {
        CustomAccentDialog(
            dark = dark,
            accentArgb = accentArgb,
            onDismiss = { showCustomAccent = false },
            onApply = {
                onAccentChange(it)
                showCustomAccent = false
            },
        )
    }
}

@Composable
private fun CustomAccentDialog(
    dark: Boolean,
    accentArgb: Int?,
    onDismiss: () -> Unit,
    onApply: (Int) -> Unit,
) {
    // Starts from the current accent's hex, or an empty field when there is none. The dialog
    // leaves composition when closed, so each reopening starts again from the accent that is
    // current at that moment.
    var hex by rememberSaveable { mutableStateOf(accentArgb?.toThemeHex().orEmpty()) }
    // Re-parsed on every recomposition; null while the text is empty or invalid.
    val parsedAccent = themeAccentArgb(hex)
    // Falls back to the current accent while the input does not parse, so the preview never goes
    // blank during typing.
    val previewPalette = remember(dark, parsedAccent, accentArgb) {
        wmsPalette(dark, parsedAccent ?: accentArgb)
    }
    // The confirm action calls onApply only with a successfully parsed colour, and it also
    // receives parsedAccent != null, so text that does not parse can never be applied.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            NativeAction(
                "\u5e94\u7528",
                { parsedAccent?.let(onApply) },
                parsedAccent != null,
                true,
            )
        },
        dismissButton = { NativeAction("\u53d6\u6d88", onDismiss) },
        title = { Text("\u81ea\u5b9a\u4e49\u4e3b\u9898\u8272") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                TextField(
                    value = hex,
                    onValueChange = { hex = it },
                    modifier = Modifier.fillMaxWidth(),
                    colors = TextFieldDefaults.textFieldColors(control, muted, blue),
                    label = "HEX \u8272\u503c",
                    textStyle = TextStyle(color = ink, fontSize = 16.sp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Ascii,
                        autoCorrectEnabled = false,
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(blue),
                )
                // The hint turns to the danger colour only for non-blank text that fails to parse,
                // so an empty field is not flagged.
                Text(
                    "\u8f93\u5165 6 \u4f4d\u8272\u503c\uff0c\u4f8b\u5982 #2F6BEA",
                    color = if (hex.isBlank() || parsedAccent != null) muted else danger,
                    fontSize = 12.sp,
                )
                // Draws the candidate accent on the palette's selected background, as it would
                // appear on a selected item.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(previewPalette.selected, RoundedCornerShape(10.dp))
                        .padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(25.dp)
                            .background(previewPalette.blue, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = previewPalette.onBlue,
                        )
                    }
                    Text("\u989c\u8272\u9884\u89c8", color = previewPalette.blue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        },
        containerColor = surface,
    )
}

/**
 * A selectable card with a miniature of the given palette: canvas, a surface panel, an accent bar
 * and a muted bar. Selection is shown by a tinted background, a thicker accent border and a check
 * beside the label.
 */
@Composable
private fun ThemeChoice(
    label: String,
    preview: WmsPalette,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // One shape shared by clip and border, so the click ripple and the outline follow the same
    // corners.
    val shape = RoundedCornerShape(10.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(if (selected) blue.copy(alpha = 0.08f) else surface)
            .border(if (selected) 2.dp else 1.dp, if (selected) blue else line, shape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Fixed height, so both cards' previews line up whatever their label length.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .background(preview.canvas, RoundedCornerShape(6.dp))
                .padding(6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(preview.surface, RoundedCornerShape(4.dp))
                    .padding(5.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.45f)
                        .height(5.dp)
                        .background(preview.blue, RoundedCornerShape(2.dp)),
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.67f)
                        .height(3.dp)
                        .background(preview.muted, RoundedCornerShape(2.dp)),
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = if (selected) blue else ink,
                fontWeight = FontWeight.Medium,
                fontSize = 13.sp,
            )
            // The check appears only on the chosen card, next to its label.
            if (selected) {
                Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = blue)
            }
        }
    }
}
