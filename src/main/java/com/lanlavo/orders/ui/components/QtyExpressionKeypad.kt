/*
 * Draws an on-screen quantity keypad in Compose and provides plain functions that turn its key
 * presses into edited text. QtyExpressionKeypad lays out four rows of four equal-weight cells,
 * each kept at a 4:3 width-to-height ratio, and reports presses through onAppend, onBackspace and
 * onEnter. qtyExpressionKeypadPreferredHeight repeats the same geometry from the shared padding,
 * gap and column constants to predict the height before layout. The text helpers take a key string
 * or a backspace and produce the next String or TextFieldValue, sending every insertion through
 * acceptQtyInput for validation.
 */
package com.lanlavo.orders.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanlavo.orders.util.acceptQtyInput

/** 키패드 가장자리 여백 (좌우 / 위아래). */
private val KeypadHPad = 6.dp
/**
 * The horizontal padding is subtracted from the width and the vertical padding is added twice to
 * the predicted height, so both must stay in step with the Column's padding.
 */
private val KeypadVPad = 4.dp

/**
 * Each row below places exactly four weighted cells, so this count must match them, or the
 * predicted height will differ from the drawn one.
 */
private const val KeypadColumns = 4

/** 키 너비/높이 비율 (가로:세로). */
private const val KeyAspectRatio = 4f / 3f

/**
 * The same gap separates keys within a row and rows within the column, and the estimator counts it
 * in both directions.
 */
private val KeypadGap = 4.dp

/**
 * 목표 키 높이를 얻기 위한 keypad 높이 예측값.
 * 실제 렌더링은 weight + aspectRatio 비율로 키 크기가 자동 결정된다.
 */
fun qtyExpressionKeypadPreferredHeight(keypadWidth: Dp): Dp {
    // Example: a 360dp width leaves 348dp usable, minus 3 gaps of 4dp is 336dp, giving 84dp keys
    // that are 63dp tall, for a total of 8 + 252 + 12 = 272dp.
    val usable = keypadWidth - KeypadHPad * 2
    // The clamp keeps the key width non-negative when the width is smaller than the padding plus
    // gaps, so the result never falls below 20dp (padding plus row gaps).
    val keyWidth = (usable - KeypadGap * (KeypadColumns - 1)).coerceAtLeast(0.dp) / KeypadColumns
    val keyHeight = keyWidth / KeyAspectRatio
    val rows = 4 // 1+2+3 / 4+5+6 / 7+8+9+⌫ / *,/+0+.+확인
    return KeypadVPad * 2 + keyHeight * rows + KeypadGap * (rows - 1)
}

/**
 * 수량 키패드.
 * 키 너비와 높이의 비율을 4:3으로 고정하고 weight로 셀 너비를 채운다.
 * 행 높이는 셀 너비 × 3/4 비율로 자동 결정된다.
 */
@Composable
fun QtyExpressionKeypad(
    allowDecimal: Boolean,
    onAppend: (String) -> Unit,
    onBackspace: () -> Unit,
    onEnter: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .excludeFromOutsideTapDismiss()
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(horizontal = KeypadHPad, vertical = KeypadVPad),
        verticalArrangement = Arrangement.spacedBy(KeypadGap),
        horizontalAlignment = Alignment.Start
    ) {
        // KeypadRow draws "+" and "-" as tonal keys, which sets them apart from the digits.
        KeypadRow(listOf("1", "2", "3", "+"), KeypadGap, onAppend)
        KeypadRow(listOf("4", "5", "6", "-"), KeypadGap, onAppend)
        // This row is built by hand because its last cell calls onBackspace instead of appending
        // text.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(KeypadGap),
            verticalAlignment = Alignment.Top
        ) {
            KeypadKey("7", Modifier.weight(1f).aspectRatio(KeyAspectRatio), onAppend)
            KeypadKey("8", Modifier.weight(1f).aspectRatio(KeyAspectRatio), onAppend)
            KeypadKey("9", Modifier.weight(1f).aspectRatio(KeyAspectRatio), onAppend)
            FilledTonalButton(
                onClick = onBackspace,
                modifier = Modifier.weight(1f).aspectRatio(KeyAspectRatio),
                shape = RoundedCornerShape(8.dp),
                contentPadding = ButtonDefaults.ContentPadding
            ) {
                Text("⌫", fontSize = 18.sp)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(KeypadGap),
            verticalAlignment = Alignment.Top
        ) {
            // One cell holds two half-width tap targets, appending "*" or "/".
            MulDivKey(
                onMultiply = { onAppend("*") },
                onDivide = { onAppend("/") },
                modifier = Modifier.weight(1f).aspectRatio(KeyAspectRatio)
            )
            KeypadKey("0", Modifier.weight(1f).aspectRatio(KeyAspectRatio), onAppend)
            // When decimals are off, a Spacer with the same weight and ratio keeps every cell in
            // this row the same size as in the other rows.
            if (allowDecimal) {
                KeypadKey(".", Modifier.weight(1f).aspectRatio(KeyAspectRatio), onAppend)
            } else {
                Spacer(Modifier.weight(1f).aspectRatio(KeyAspectRatio))
            }
            Button(
                onClick = onEnter,
                modifier = Modifier.weight(1f).aspectRatio(KeyAspectRatio),
                shape = RoundedCornerShape(8.dp),
                contentPadding = ButtonDefaults.ContentPadding
            ) {
                Text("확인", fontSize = 18.sp)
            }
        }
    }
}

@Composable
private fun MulDivKey(
    onMultiply: () -> Unit,
    onDivide: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Clipping before background and clickable keeps both the fill and the ripple inside the
    // rounded corners. fillMaxHeight lets each half's tap area cover the full cell height set by
    // the caller's aspectRatio.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.secondaryContainer),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clickable(onClick = onMultiply),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "*",
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clickable(onClick = onDivide),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "/",
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
        }
    }
}

@Composable
private fun KeypadRow(keys: List<String>, gap: Dp, onAppend: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top
    ) {
        // An empty string becomes a blank cell of the same size as a key, so a row can leave a gap
        // without changing its layout.
        keys.forEach { s ->
            if (s.isEmpty()) {
                Spacer(Modifier.weight(1f).aspectRatio(KeyAspectRatio))
            } else {
                // Calls the four-parameter overload by position, passing the same "+"/"-" emphasis
                // rule as the three-parameter overload.
                KeypadKey(s, { onAppend(s) }, Modifier.weight(1f).aspectRatio(KeyAspectRatio), s == "+" || s == "-")
            }
        }
    }
}

@Composable
private fun KeypadKey(s: String, modifier: Modifier, onAppend: (String) -> Unit) {
    KeypadKey(label = s, onClick = { onAppend(s) }, modifier = modifier, emphasized = s == "+" || s == "-")
}

@Composable
private fun KeypadKey(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    emphasized: Boolean = false
) {
    // Emphasized keys use the tonal style. All other keys use surface colors with a 1dp elevation
    // so they stand out from the keypad background.
    if (emphasized) {
        FilledTonalButton(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(8.dp),
            contentPadding = ButtonDefaults.ContentPadding
        ) {
            Text(label, fontSize = 18.sp)
        }
    } else {
        Button(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface
            ),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 1.dp),
            contentPadding = ButtonDefaults.ContentPadding
        ) {
            Text(label, fontSize = 18.sp)
        }
    }
}

/**
 * Appends the key to the end of the text and returns whatever acceptQtyInput gives for the old and
 * new text. An empty key returns current unchanged without validation.
 */
fun appendQtyKeypadChar(
    current: String,
    ch: String,
    allowDecimal: Boolean,
    maxIntegerDigits: Int = 6,
    maxFractionDigits: Int = 3
): String? {
    if (ch.isEmpty()) return current
    return acceptQtyInput(current, current + ch, allowDecimal, maxIntegerDigits, maxFractionDigits)
}

/** 커서 위치에 키 문자 삽입. 검증 실패 시 null. */
fun applyQtyKeypadChar(
    value: TextFieldValue,
    ch: String,
    allowDecimal: Boolean,
    maxIntegerDigits: Int = 6,
    maxFractionDigits: Int = 3
): TextFieldValue? {
    if (ch.isEmpty()) return value
    // Selection ends may be reversed, for example after dragging backwards, so min and max put
    // them in order. The coercion clamps both to the text bounds.
    val start = minOf(value.selection.start, value.selection.end).coerceIn(0, value.text.length)
    val end = maxOf(value.selection.start, value.selection.end).coerceIn(0, value.text.length)
    val replaced = if (start != end) {
        value.text.removeRange(start, end)
    } else {
        value.text
    }
    // Example: for "12" with the cursor at 1, "5" gives "152". For "12" fully selected, "7"
    // replaces it: replaced is "", so the insert is at 0 and newText is "7".
    val insertAt = if (start != end) start else value.selection.end.coerceIn(0, value.text.length)
    val safeInsert = insertAt.coerceIn(0, replaced.length)
    val newText = replaced.substring(0, safeInsert) + ch + replaced.substring(safeInsert)
    // With a selection, the validator compares against the text after the removal, not the text
    // before it.
    val baseline = if (start != end) replaced else value.text
    val accepted = acceptQtyInput(baseline, newText, allowDecimal, maxIntegerDigits, maxFractionDigits)
        ?: return null
    // The cursor moves to the end of the accepted text, not to just after the inserted key.
    // Inserting "5" into "12" at index 1 leaves the cursor at 3.
    return TextFieldValue(accepted, TextRange(accepted.length))
}

/**
 * Drops only the last character, with no cursor handling. Empty input stays empty.
 */
fun backspaceQtyKeypad(current: String): String {
    if (current.isEmpty()) return ""
    return current.dropLast(1)
}

/** 커서 바로 왼쪽 글자 삭제 (드래그 선택 시 선택 구간 삭제). */
fun backspaceQtyKeypad(value: TextFieldValue): TextFieldValue {
    val start = minOf(value.selection.start, value.selection.end).coerceIn(0, value.text.length)
    val end = maxOf(value.selection.start, value.selection.end).coerceIn(0, value.text.length)
    // A range selection is deleted as a whole and the cursor collapses to where the range began.
    if (start != end) {
        val newText = value.text.removeRange(start, end)
        return TextFieldValue(newText, TextRange(start.coerceIn(0, newText.length)))
    }
    // With nothing left of the cursor, the text is kept and only the selection collapses.
    if (value.text.isEmpty() || start <= 0) {
        return value.copy(selection = TextRange(start))
    }
    // Example: "152" with the cursor at 2 becomes "12" with the cursor at 1.
    val newText = value.text.removeRange(start - 1, start)
    return TextFieldValue(newText, TextRange(start - 1))
}
