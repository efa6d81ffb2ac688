/*
 * Renders a Markdown-like string as Compose UI. MarkdownFormattedText walks the input line by
 * line, keeping a fenced-code flag and a buffer. Fenced lines become CodeBlockCard boxes. Other
 * lines become heading, bullet, numbered or paragraph Text rows, and each row's text goes through
 * parseInlineMarkdown for **bold**, `code` and *italic* spans. The flag and buffer are locals of
 * the column's content lambda, so they start fresh on every recomposition and the full text is
 * parsed again each time.
 */
package digital.vmstudio.myassistant.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The defaults read the current MaterialTheme, so callers get themed colors unless they pass their
 * own. The SelectionContainer wraps the whole column, so a selection can span headings, list items
 * and code blocks.
 */
@Composable
fun MarkdownFormattedText(
    markdownText: String,
    modifier: Modifier = Modifier,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    codeBackgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant
) {
    SelectionContainer(modifier = modifier) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // An empty string still yields one empty line, which renders as a single spacer. With
            // CRLF input each line keeps its trailing carriage return until it is trimmed.
            val lines = markdownText.split("\n")
            // The flag and the buffer together form the only parse state. Every fence line flips
            // the flag, and the buffer is cleared each time a block is emitted.
            var inCodeBlock = false
            val codeBuffer = StringBuilder()

            for (line in lines) {
                // Any line whose trimmed start is ``` toggles the flag, and the fence line itself
                // is never shown. Text after the backticks, such as a language tag, is dropped.
                if (line.trimStart().startsWith("```")) {
                    if (inCodeBlock) {
                        CodeBlockCard(code = codeBuffer.toString().trimEnd(), backgroundColor = codeBackgroundColor)
                        codeBuffer.clear()
                        inCodeBlock = false
                    } else {
                        inCodeBlock = true
                    }
                    continue
                }

                if (inCodeBlock) {
                    // Code lines are appended untrimmed, so their indentation survives inside the
                    // card.
                    codeBuffer.append(line).append("\n")
                    continue
                }

                val trimmedLine = line.trim()
                if (trimmedLine.isEmpty()) {
                    // This 4dp spacer adds to the column's 6dp spacing on each side, so a blank
                    // line leaves a visibly larger gap.
                    Spacer(modifier = Modifier.height(4.dp))
                    continue
                }

                when {
                    // Each heading prefix includes its space. "#### x" or "#x" therefore match no
                    // branch and fall through to a plain paragraph, with the hashes shown. Heading
                    // color is always the theme primary; textColor only tints inline-code
                    // backgrounds here.
                    trimmedLine.startsWith("### ") -> {
                        Text(
                            text = parseInlineMarkdown(trimmedLine.removePrefix("### "), textColor),
                            style = MaterialTheme.typography.titleSmall.copy(
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                    trimmedLine.startsWith("## ") -> {
                        Text(
                            text = parseInlineMarkdown(trimmedLine.removePrefix("## "), textColor),
                            style = MaterialTheme.typography.titleMedium.copy(
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                    trimmedLine.startsWith("# ") -> {
                        Text(
                            text = parseInlineMarkdown(trimmedLine.removePrefix("# "), textColor),
                            style = MaterialTheme.typography.titleLarge.copy(
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.ExtraBold
                            )
                        )
                    }
                    // substring(2) drops the marker and its space. A line such as "**bold**" is
                    // not taken as a bullet, because its second character is not a space.
                    trimmedLine.startsWith("- ") || trimmedLine.startsWith("* ") -> {
                        Row(
                            modifier = Modifier.padding(start = 4.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = "• ",
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = parseInlineMarkdown(trimmedLine.substring(2), textColor),
                                color = textColor,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    // This branch matches digits, a dot and whitespace. For "12. Buy milk", match
                    // becomes "12. " and content becomes "Buy milk". The number is shown as
                    // written, so the list is never renumbered.
                    trimmedLine.matches(Regex("^\\d+\\.\\s.*")) -> {
                        val match = trimmedLine.substringBefore(". ") + ". "
                        val content = trimmedLine.substringAfter(". ")
                        Row(
                            modifier = Modifier.padding(start = 4.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = match,
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                text = parseInlineMarkdown(content, textColor),
                                color = textColor,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    else -> {
                        // Paragraphs pass the untrimmed line, so leading spaces stay visible. Only
                        // the emptiness test and the prefix checks use the trimmed form.
                        Text(
                            text = parseInlineMarkdown(line, textColor),
                            color = textColor,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }

            // Safe fallback for unclosed code block at the end
            if (inCodeBlock && codeBuffer.isNotEmpty()) {
                // An opening fence with no closing fence still shows its buffered lines. A fence
                // opened with nothing after it renders nothing.
                CodeBlockCard(code = codeBuffer.toString().trimEnd(), backgroundColor = codeBackgroundColor)
            }
        }
    }
}

/**
 * The card fills the available width and clips to rounded corners before the padding is applied.
 * Its text color is always onSurfaceVariant, whatever background color is passed in.
 */
@Composable
private fun CodeBlockCard(
    code: String,
    backgroundColor: Color
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(backgroundColor)
            .padding(10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = code,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * Parses inline markdown elements like **bold**, `inline code`, and *italic* text.
 */
private fun parseInlineMarkdown(text: String, defaultColor: Color): AnnotatedString {
    // The scan moves index forward and never back, so each character is appended at most once.
    // "**" is tested before the single '*' so that bold is not read as empty italics. Spans do not
    // nest: text between markers is appended literally.
    return buildAnnotatedString {
        var index = 0
        val length = text.length

        while (index < length) {
            when {
                // Bold **text**
                text.startsWith("**", index) -> {
                    // For "**hi** x", endIdx is 4, so "hi" is appended in bold and index jumps to
                    // 6.
                    val endIdx = text.indexOf("**", index + 2)
                    if (endIdx != -1) {
                        pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                        append(text.substring(index + 2, endIdx))
                        pop()
                        index = endIdx + 2
                    } else {
                        // An unmatched "**" emits a single '*' and moves on, so the second star
                        // can still open an italic. For "**a *b", the output is "*", then an
                        // italic "a ", then "b".
                        append(text[index])
                        index++
                    }
                }
                // Inline code `text`
                text[index] == '`' -> {
                    val endIdx = text.indexOf('`', index + 1)
                    if (endIdx != -1) {
                        // The code background is the caller's text color at 10% alpha, so it
                        // follows whatever color the text uses.
                        pushStyle(SpanStyle(
                            fontFamily = FontFamily.Monospace,
                            background = defaultColor.copy(alpha = 0.1f)
                        ))
                        append(text.substring(index + 1, endIdx))
                        pop()
                        index = endIdx + 1
                    } else {
                        append(text[index])
                        index++
                    }
                }
                // Italic *text*
                text[index] == '*' -> {
                    // The closing star is the next '*' of any kind. In "*a**b", for example, only
                    // "a" is italic, and the scan resumes at the second star of the pair.
                    val endIdx = text.indexOf('*', index + 1)
                    if (endIdx != -1) {
                        pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                        append(text.substring(index + 1, endIdx))
                        pop()
                        index = endIdx + 1
                    } else {
                        append(text[index])
                        index++
                    }
                }
                else -> {
                    append(text[index])
                    index++
                }
            }
        }
    }
}
