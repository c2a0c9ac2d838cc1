package co.bravinor.scarab.engine

/**
 * Equality compares every field, so the same aggravators in another order make two findings
 * unequal.
 */
data class Finding(
    val pkg: String,
    val label: String,
    val ruleId: String,
    val severity: String,
    val category: String,
    val title: String,
    val detail: String,
    val aggravators: List<String>,
) {
    /** Display severity. Capability findings get a " capability" suffix after their severity. */
    val severityLabel: String
        get() = if (category == "permission_capability") "$severity capability" else severity
}
