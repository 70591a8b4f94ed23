/*
 * Renders a lightweight Markdown string as a Compose column, with one composable per source line.
 * MarkdownText picks a block form for each line by its prefix: heading, quote, bullet, numbered
 * item, standalone image or plain text. It passes the rest of the line to inlineAnnotate, which
 * scans left to right and builds an AnnotatedString carrying styles and "url" string annotations.
 * InlineText and BulletLine draw that string; when a click callback exists, a tap looks up the
 * "url" annotation under the tapped offset and hands its value out. Lines are parsed
 * independently, so no span ever crosses a line break.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

/**
 * Matches a line made only of an image, with optional trailing whitespace: group 1 is the alt text
 * (may be empty) and group 2 is a URL with no whitespace in it.
 */
private val IMAGE_LINE = Regex("""^!\[(.*?)\]\((\S+?)\)\s*$""")

/**
 * 軽量 Markdown レンダラ。
 *
 *   - 見出し `#` / `##` / `###`
 *   - 太字 `**X**`, イタリック `*X*` / `_X_`, インラインコード `` `X` ``, 打ち消し線 `~~X~~`
 *   - リンク `[text](url)`, 画像 `![alt](url)`, スタンドアロンの完全 URL (AutoLink)
 *   - 箇条書き `- ` / `* `, 番号付き `1. `
 *   - 引用 `> `
 *
 * link click は onLinkClick で通知され、URL の解釈（外部 / 内部）は呼び出し側の責務。
 */
@Composable
fun MarkdownText(
    text: String?,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    color: Color = MaterialTheme.colorScheme.onSurface,
    onLinkClick: ((String) -> Unit)? = null,
) {
    // Null or empty input renders nothing, not even an empty column; a whitespace-only string
    // still produces blank lines.
    if (text.isNullOrEmpty()) return
    val linkColor = MaterialTheme.colorScheme.primary
    Column(modifier = modifier.fillMaxWidth()) {
        // CRLF is folded to LF before splitting; a lone CR is not a break, and trimEnd below
        // strips it if it trails a line.
        val lines = text.replace("\r\n", "\n").split("\n")
        for (raw in lines) {
            // Only trailing whitespace goes, so "# " becomes "#" and falls to plain text, while an
            // indented "  - x" keeps its indent and is not a bullet.
            val line = raw.trimEnd()
            when {
                // An empty Text in body style keeps one line of vertical gap for each blank source
                // line.
                line.isBlank() -> Text("", style = style)
                line.startsWith("### ") -> Text(
                    text = inlineAnnotate(line.removePrefix("### "), color, linkColor),
                    color = color,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
                line.startsWith("## ") -> Text(
                    text = inlineAnnotate(line.removePrefix("## "), color, linkColor),
                    color = color,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                line.startsWith("# ") -> Text(
                    text = inlineAnnotate(line.removePrefix("# "), color, linkColor),
                    color = color,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // Headings and quotes use plain Text, so links inside them get link styling, but
                // tapping them does nothing.
                line.startsWith("> ") -> Text(
                    text = inlineAnnotate(line.removePrefix("> "), color, linkColor),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = style,
                    modifier = Modifier.padding(start = 8.dp),
                )
                // This is checked before inline parsing, so "* item" becomes a bullet instead of
                // an unclosed italic; substring(2) drops the marker and one space.
                line.startsWith("- ") || line.startsWith("* ") -> {
                    val body = line.substring(2)
                    BulletLine(
                        annotated = inlineAnnotate(body, color, linkColor),
                        style = style,
                        color = color,
                        onLinkClick = onLinkClick,
                    )
                }
                // The number is discarded, so "12. foo" is drawn with the same "・" glyph as an
                // unordered bullet.
                Regex("""^\d+\.\s""").containsMatchIn(line) -> {
                    BulletLine(
                        annotated = inlineAnnotate(line.replaceFirst(Regex("""^\d+\.\s"""), ""), color, linkColor),
                        style = style,
                        color = color,
                        onLinkClick = onLinkClick,
                    )
                }
                line.startsWith("![") -> {
                    // Only a whole-line match becomes a picture; "![a](b) more" goes to the inline
                    // path, where the image turns into a link labelled "a".
                    val match = IMAGE_LINE.matchEntire(line)
                    if (match != null) {
                        MarkdownImage(
                            url = match.groupValues[2],
                            alt = match.groupValues[1],
                            onLinkClick = onLinkClick,
                        )
                    } else {
                        InlineText(inlineAnnotate(line, color, linkColor), style, color, onLinkClick)
                    }
                }
                else -> InlineText(inlineAnnotate(line, color, linkColor), style, color, onLinkClick)
            }
        }
    }
}

@Composable
private fun MarkdownImage(url: String, alt: String, onLinkClick: ((String) -> Unit)?) {
    // The height is fixed at 220dp and the image is cropped to fill the width; a blank alt gives a
    // null content description, and the image is clickable only when a callback exists.
    coil.compose.AsyncImage(
        model = url,
        contentDescription = alt.ifBlank { null },
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp)
            .let { m ->
                if (onLinkClick != null) m.clickable { onLinkClick(url) } else m
            },
        contentScale = androidx.compose.ui.layout.ContentScale.Crop,
    )
}

@Composable
private fun BulletLine(
    annotated: AnnotatedString,
    style: TextStyle,
    color: Color,
    onLinkClick: ((String) -> Unit)?,
) {
    Row(modifier = Modifier.padding(vertical = 1.dp)) {
        Text("・", color = color, style = style)
        InlineText(annotated, style, color, onLinkClick)
    }
}

@Composable
private fun InlineText(
    annotated: AnnotatedString,
    style: TextStyle,
    color: Color,
    onLinkClick: ((String) -> Unit)?,
) {
    // Without a callback, links are only styled. ClickableText takes no separate color, so the
    // color is merged into the style.
    if (onLinkClick == null) {
        Text(text = annotated, color = color, style = style)
    } else {
        ClickableText(
            text = annotated,
            style = style.copy(color = color),
            onClick = { offset ->
                annotated.getStringAnnotations("url", offset, offset).firstOrNull()?.let {
                    onLinkClick(it.item)
                }
            },
        )
    }
}

/** 1 行のインライン Markdown を AnnotatedString に変換する。 */
private fun inlineAnnotate(source: String, baseColor: Color, linkColor: Color): AnnotatedString {
    val builder = AnnotatedString.Builder()
    var i = 0
    // Each pass either consumes a complete construct or emits exactly one character literally, so
    // i always advances and the loop ends.
    while (i < source.length) {
        // remain is used only for prefix tests; all indices below refer to source.
        val remain = source.substring(i)
        when {
            // **bold**
            remain.startsWith("**") -> {
                // Example: in "a **b** c", i=2 and end=5, so "b" is bold and i becomes 7. For an
                // unclosed "**x", end is -1 and one '*' is emitted; the next pass reads "*x" as an
                // unclosed italic and emits it literally.
                val end = source.indexOf("**", startIndex = i + 2)
                if (end > i) {
                    builder.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                    try { builder.append(source.substring(i + 2, end)) } finally { builder.pop() }
                    i = end + 2
                } else {
                    builder.append(source[i]); i++
                }
            }
            // `code`
            remain.startsWith("`") -> {
                // Code content is appended raw, so markers inside backticks are not parsed. An
                // unclosed backtick is emitted as a literal character.
                val end = source.indexOf('`', startIndex = i + 1)
                if (end > i) {
                    builder.pushStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = Color(0x22000000)))
                    try { builder.append(source.substring(i + 1, end)) } finally { builder.pop() }
                    i = end + 1
                } else { builder.append(source[i]); i++ }
            }
            // ![alt](url)
            remain.startsWith("![") -> {
                // An inline image is not loaded; it becomes an underlined link labelled with the
                // alt text. '(' must directly follow ']'. Example: for "![cat](u)", altEnd=5,
                // urlStart=6 and urlEnd=8, so the URL is "u" and i becomes 9.
                val altEnd = source.indexOf(']', startIndex = i + 2)
                val urlStart = if (altEnd > i) source.indexOf('(', altEnd) else -1
                // The URL ends at the first ')' after '(', so any ')' inside a URL ends it early.
                val urlEnd = if (urlStart == altEnd + 1) source.indexOf(')', startIndex = urlStart) else -1
                if (altEnd > i && urlStart == altEnd + 1 && urlEnd > urlStart) {
                    val url = source.substring(urlStart + 1, urlEnd)
                    builder.pushStringAnnotation("url", url)
                    builder.pushStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
                    try { builder.append(source.substring(i + 2, altEnd)) } finally { builder.pop() }
                    // The annotation was pushed before the style, so it is popped second and the
                    // two ranges nest properly.
                    builder.pop()
                    i = urlEnd + 1
                } else { builder.append(source[i]); i++ }
            }
            // [text](url)
            remain.startsWith("[") -> {
                // Example: for "[x](y)", labelEnd=2, urlStart=3 and urlEnd=5, and i becomes 6. The
                // label is appended raw, so markup inside it is not styled.
                val labelEnd = source.indexOf(']', startIndex = i + 1)
                val urlStart = if (labelEnd > i) source.indexOf('(', labelEnd) else -1
                val urlEnd = if (urlStart == labelEnd + 1) source.indexOf(')', startIndex = urlStart) else -1
                if (labelEnd > i && urlStart == labelEnd + 1 && urlEnd > urlStart) {
                    val label = source.substring(i + 1, labelEnd)
                    val url = source.substring(urlStart + 1, urlEnd)
                    builder.pushStringAnnotation("url", url)
                    builder.pushStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
                    try { builder.append(label) } finally { builder.pop() }
                    builder.pop()
                    i = urlEnd + 1
                } else { builder.append(source[i]); i++ }
            }
            // ~~strike~~
            remain.startsWith("~~") -> {
                // "**" is tested before the single-'*' branch; otherwise bold would be read as an
                // empty italic followed by stray stars.
                val end = source.indexOf("~~", startIndex = i + 2)
                if (end > i) {
                    builder.pushStyle(SpanStyle(textDecoration = TextDecoration.LineThrough))
                    try { builder.append(source.substring(i + 2, end)) } finally { builder.pop() }
                    i = end + 2
                } else { builder.append(source[i]); i++ }
            }
            // *italic* / _italic_
            remain.startsWith("*") || remain.startsWith("_") -> {
                val marker = source[i]
                val end = source.indexOf(marker, startIndex = i + 1)
                // At least one character must lie between the markers. Underscores inside words
                // count as markers too: "a_b_c" renders "b" in italic.
                if (end > i + 1) {
                    builder.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    try { builder.append(source.substring(i + 1, end)) } finally { builder.pop() }
                    i = end + 1
                } else { builder.append(source[i]); i++ }
            }
            // スタンドアロン URL の AutoLink
            remain.startsWith("http://") || remain.startsWith("https://") -> {
                // An autolink fires only at the scan position, so URLs already consumed by a link,
                // code or bold branch stay unlinked. The URL runs until whitespace, ')', a
                // full-width ')', '<' or '>'.
                var endIndex = i
                while (endIndex < source.length &&
                    !source[endIndex].isWhitespace() &&
                    source[endIndex] != ')' &&
                    source[endIndex] != '）' &&
                    source[endIndex] != '<' &&
                    source[endIndex] != '>'
                ) {
                    endIndex++
                }
                // 末尾が句読点っぽい場合は除外
                var trimmed = endIndex
                while (trimmed > i && source[trimmed - 1] in listOf('、', '。', ',', '.', '!', '?', ';', ':')) {
                    trimmed--
                }
                val url = source.substring(i, trimmed)
                builder.pushStringAnnotation("url", url)
                builder.pushStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
                try { builder.append(url) } finally { builder.pop() }
                builder.pop()
                i = trimmed
            }
            else -> { builder.append(source[i]); i++ }
        }
    }
    return builder.toAnnotatedString()
}
