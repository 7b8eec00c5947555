package com.taldarix.nightfront.processing

import java.security.MessageDigest

/**
 * Parses and hashes defect maps written as `Col|Row <address> <begin> <end>` lines.
 */
object DefectMapParser {

  /**
   * Parses [text]: lines split on \n with a trailing \r dropped, trimmed and split on
   * whitespace runs, blank lines skipped. Each line must be `Col|Row <address> <begin> <end>`
   * with integers in 0..65535; every error is collected with its 1-based line number,
   * and a map with neither entries nor errors gets a line-0 error.
   */
  fun parse(text: String): ParseResult {
    val entries = mutableListOf<DefectEntry>()
    val errors = mutableListOf<ParseError>()
    // Lines that are blank or skipped still count, so error numbers match the file's own line
    // numbers. CRLF files work because of the \r removal below.
    text.split("\n").forEachIndexed { index, rawLine ->
      val lineNo = index + 1
      val line = rawLine.removeSuffix("\r").trim()
      if (line.isEmpty()) return@forEachIndexed
      // Trimming first keeps the split from producing an empty leading token, and tabs separate
      // tokens too.
      val tokens = line.split(Regex("\\s+"))
      if (tokens.size != 4) {
        errors += ParseError(lineNo, "expected exactly 4 tokens 'Col|Row <address> <begin> <end>', found ${tokens.size}: \"$line\"")
        return@forEachIndexed
      }
      // Only the exact words Col and Row are accepted, so a line starting with col is an error.
      val kind = when (tokens[0]) {
        "Col" -> "Col"
        "Row" -> "Row"
        else -> {
          errors += ParseError(lineNo, "expected 'Col' or 'Row', found \"${tokens[0]}\": \"$line\"")
          return@forEachIndexed
        }
      }
      val address = tokens[1].toIntOrNull()
      val begin = tokens[2].toIntOrNull()
      val end = tokens[3].toIntOrNull()
      if (address == null || begin == null || end == null) {
        errors += ParseError(lineNo, "address, begin and end must be integers: \"$line\"")
        return@forEachIndexed
      }
      // Every out-of-range value on a line is reported together, for example "address=70000,
      // end=-1".
      val rangeErrors = listOf("address" to address, "begin" to begin, "end" to end)
        .filterNot { (_, value) -> value in 0..65535 }
        .map { (name, value) -> "$name=$value" }
      if (rangeErrors.isNotEmpty()) {
        errors += ParseError(lineNo, "${rangeErrors.joinToString(", ")} must be in 0..65535 (CosmeticCorrection.defects' own range): \"$line\"")
        return@forEachIndexed
      }
      entries += DefectEntry(kind == "Row", address, begin, end)
    }
    // This error appears only when nothing else was reported, for example a map made only of blank
    // lines.
    if (errors.isEmpty() && entries.isEmpty()) {
      errors += ParseError(0, "the map has no Col/Row lines — an empty defect list is refused")
    }
    return ParseResult(entries, errors)
  }

  /** Lowercase hex SHA-256 of [text]'s UTF-8 bytes. */
  fun hashText(text: String): String =
    sha256Hex(text.toByteArray(Charsets.UTF_8))

  /** Lowercase hex SHA-256 of the raw bytes. */
  fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
