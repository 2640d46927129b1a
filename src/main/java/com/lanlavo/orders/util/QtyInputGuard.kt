/*
 * Validates quantity text as the user types and evaluates the finished text for saving.
 * acceptQtyInput refuses oversized bursts, turns commas into dots, and drops every character that
 * is not a digit, an operator or (when decimals are allowed) a dot. It then checks the remainder
 * with isValidQtyExpressionPartial, which splits the text at operators and checks each number with
 * isValidQtyTerm. parseQtyExpression takes the final text and returns a plain number directly;
 * otherwise it evaluates the text with the recursive-descent evalQtyExpr and turns any thrown
 * error or non-finite result into null.
 */
package com.lanlavo.orders.util

/**
 * Защита полей количества: без десятичного разделителя — только целые числа.
 * В обоих режимах разрешены выражения вроде 5+3*2 / 10/2.
 *
 * - **Только целые**: только цифры 0–9 + операторы + - * /.
 * - **Выражения** — проверка частичных вводов вроде `1+2*`.
 * - **Лимиты (число || десятичная дробь)**: целая часть ≤ [maxIntegerDigits], дробь ≤ [maxFractionDigits].
 * - **Вставка** — отвергаем, если `newText.length - previousText.length > [maxKeystrokeBurstDelta]`
 *   и при этом в полученном тексте **нет** `+ - * /` (чтобы не резать вставку вроде `2*3`).
 */
fun acceptQtyInput(
    previousText: String,
    newText: String,
    allowDecimal: Boolean,
    maxIntegerDigits: Int = 6,
    maxFractionDigits: Int = 3,
    maxKeystrokeBurstDelta: Int = 6,
): String? {
    // Clearing the field returns an empty string, so a null result means only "reject this edit".
    if (newText.isEmpty()) return ""
    val hasExpressionChar = newText.any { it == '+' || it == '-' || it == '*' || it == '/' }
    // This is the number of characters added since the last accepted text. For example, going from
    // "" to "1234567" gives 7, which is above the default 6, so the edit is rejected as a paste
    // unless it contains an operator.
    val delta = newText.length - previousText.length
    if (!hasExpressionChar && delta > maxKeystrokeBurstDelta) return null
    // Слишком большой разовый прирост отвергаем даже для выражений
    if (delta > 48) return null
    // Commas become dots before filtering, so "12,5" becomes "12.5" when decimals are allowed;
    // with decimals off the dot is then dropped and "125" is checked.
    val working = newText.replace(',', '.')
    val cleaned = if (allowDecimal) {
        working.filter { it.isDigit() || it == '.' || it == '+' || it == '-' || it == '*' || it == '/' }
    } else {
        working.filter { it.isDigit() || it == '+' || it == '-' || it == '*' || it == '/' }
    }
    // Input made only of characters that get stripped, such as letters, collapses to an empty
    // field.
    if (cleaned.isEmpty()) return ""
    if (!isValidQtyExpressionPartial(cleaned, allowDecimal, maxIntegerDigits, maxFractionDigits)) return null
    return cleaned
}

/**
 * Безопасный мини-парсер (+ - * /) для сохранения. Защиты: число шагов,
 * проверка на бесконечность и NaN. Возвращает null, если выражение некорректное/подозрительное.
 */
fun parseQtyExpression(raw: String): Double? {
    val t = raw.trim().replace(',', '.').replace(" ", "")
    if (t.isEmpty()) return null
    // A plain number, including a signed one like "-5", is returned directly, and a parse that is
    // not finite gives null.
    t.toDoubleOrNull()?.let { if (it.isFinite()) return it; return null }
    // Text that is neither a number nor contains an operator cannot be an expression.
    if (t.none { it == '+' || it == '-' || it == '*' || it == '/' }) return null
    // Trailing operators or a trailing dot are allowed while typing but refused when saving.
    if (t.endsWith('+') || t.endsWith('-') || t.endsWith('*') || t.endsWith('/') || t.endsWith('.')) return null
    return runCatching { evalQtyExpr(t) }
        .getOrNull()
        ?.takeIf { d -> !d.isInfinite() && !d.isNaN() }
}

// ——— Вычисление выражения без eval: рекурсивный спуск, +/-/* и / ———

private fun evalQtyExpr(s: String): Double {
    // Single-element arrays hold the step count and the cursor so the nested local functions can
    // share and update them.
    val steps = intArrayOf(0)
    val pos = intArrayOf(0)
    fun bump() {
        // Every consumed character and every loop pass calls bump, so evaluation stops after
        // 10,000 steps whatever the input looks like.
        if (++steps[0] >= 10_000) throw IllegalArgumentException("too many steps")
    }
    fun peek(): Char? = s.getOrNull(pos[0])
    fun next(): Char {
        bump()
        return s[pos[0]++]
    }
    fun parseNumber(): Double {
        bump()
        val start = pos[0]
        while (peek()?.isDigit() == true) {
            bump()
            pos[0]++
        }
        if (peek() == '.') {
            bump()
            pos[0]++
            while (peek()?.isDigit() == true) {
                bump()
                pos[0]++
            }
        }
        val token = s.substring(start, pos[0])
        // A lone dot or an empty token is an error, for example the missing number between the
        // operators in "2**3".
        if (token.isEmpty() || token == ".") throw IllegalArgumentException("bad number")
        return token.toDouble()
    }

    fun parseFactor(): Double {
        bump()
        // Unary signs recurse, so "--5" gives 5 and "2*-3" gives -6.
        return when (peek()) {
            '+' -> {
                next()
                parseFactor()
            }
            '-' -> {
                next()
                -parseFactor()
            }
            else -> parseNumber()
        }
    }
    // Multiplication and division bind tighter than addition. For "10/2+3*2", parseSum gets 5 from
    // the first term and 6 from the second, giving 11.
    fun parseTerm(): Double {
        var v = parseFactor()
        while (true) {
            bump()
            when (peek()) {
                '*' -> {
                    next()
                    v *= parseFactor()
                }
                '/' -> {
                    next()
                    val d = parseFactor()
                    // Division by zero throws, and runCatching in parseQtyExpression turns that
                    // into null.
                    if (d == 0.0) throw IllegalArgumentException("div0")
                    v /= d
                }
                else -> break
            }
        }
        return v
    }
    fun parseSum(): Double {
        var v = parseTerm()
        while (true) {
            bump()
            when (peek()) {
                '+' -> {
                    next()
                    v += parseTerm()
                }
                '-' -> {
                    next()
                    v -= parseTerm()
                }
                else -> break
            }
        }
        return v
    }

    val value = parseSum()
    // Characters the grammar could not consume make the whole expression invalid; for "1.2.3",
    // parsing stops at the second dot.
    if (pos[0] != s.length) throw IllegalArgumentException("trailing")
    return value
}

private fun isValidQtyExpressionPartial(
    cleaned: String,
    allowDecimal: Boolean,
    maxIntegerDigits: Int,
    maxFractionDigits: Int,
): Boolean {
    // A lone operator or dot is accepted only if it can start a number, which means "+", "-" or
    // ".", but not "*" or "/".
    if (cleaned.length == 1 && (isQtyOperator(cleaned[0]) || cleaned[0] == '.')) {
        return cleaned[0] == '+' || cleaned[0] == '-' || cleaned[0] == '.'
    }
    if (cleaned == "+." || cleaned == "-.") {
        return true
    }

    var i = 0
    // One leading sign is skipped, so "-5" is checked as the term "5".
    if (cleaned[0] == '+' || cleaned[0] == '-') {
        if (cleaned.length == 1) return true
        i = 1
    }
    while (i < cleaned.length) {
        var j = i
        while (j < cleaned.length && !isQtyOperator(cleaned[j])) j++
        val term = cleaned.substring(i, j)
        // An empty term occurs when an operator comes right after the optional leading sign, as in
        // "--5", or at the very start, as in "*3".
        if (term.isEmpty()) return false
        if (!isValidQtyTerm(term, allowDecimal, maxIntegerDigits, maxFractionDigits)) return false

        if (j < cleaned.length) {
            val next = j + 1
            // A trailing operator is accepted as unfinished input, so "1+2*" passes.
            if (next == cleaned.length) return true
            // Only "*" or "/" directly after an operator is refused, so "2*-3" passes while "2+*3"
            // does not.
            if (cleaned[next] == '*' || cleaned[next] == '/') return false // два оператора подряд
            i = next
        } else {
            i = j
        }
    }
    return true
}

private fun isValidQtyTerm(term: String, allowDecimal: Boolean, maxIntegerDigits: Int, maxFractionDigits: Int): Boolean {
    if (!allowDecimal) {
        if (term.isEmpty()) return false
        if (!term.all { it.isDigit() }) return false
        // With decimals off and the default limit of 6 digits, "1234567" is rejected.
        if (term.length > maxIntegerDigits) return false
        return true
    }

    if (term == ".") return true
    // A term with more than one dot, such as "1.2.3", splits into three parts and is refused.
    val parts = term.split('.')
    if (parts.size > 2) return false
    val intPart = parts[0]
    val fracPart = parts.getOrNull(1).orEmpty()
    if (intPart.length > maxIntegerDigits) return false
    if (fracPart.length > maxFractionDigits) return false
    if (intPart.isNotEmpty() && !intPart.all { it.isDigit() }) return false
    if (fracPart.isNotEmpty() && !fracPart.all { it.isDigit() }) return false
    // Either side of the dot may be empty while typing, so "5." and ".5" both pass.
    return intPart.isNotEmpty() || fracPart.isNotEmpty()
}

private fun isQtyOperator(c: Char): Boolean = c == '+' || c == '-' || c == '*' || c == '/'
