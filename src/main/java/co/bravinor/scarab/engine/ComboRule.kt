/*
 * Holds one rule as plain data: id, name, category, severity and detail text, plus four lists of
 * strings.
 */
package co.bravinor.scarab.engine

data class ComboRule(
    val id: String,
    val name: String,
    val category: String,
    val severity: String,
    val allOf: List<String>,
    val anyOf: List<String>,
    val flagsTrue: List<String>,
    val flagsFalse: List<String>,
    val detail: String,
)
