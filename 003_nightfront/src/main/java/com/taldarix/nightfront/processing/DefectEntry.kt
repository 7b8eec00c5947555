package com.taldarix.nightfront.processing

/** One defect-map line: a whole row ([isRow]) or column at [address], from [begin] to [end]. */
data class DefectEntry(val isRow: Boolean, val address: Int, val begin: Int, val end: Int)

/** A defect-map error on the 1-based [line]; line 0 for the whole map. */
data class ParseError(val line: Int, val message: String)

/** The entries and errors of a parsed defect map. */
data class ParseResult(val entries: List<DefectEntry>, val errors: List<ParseError>)
