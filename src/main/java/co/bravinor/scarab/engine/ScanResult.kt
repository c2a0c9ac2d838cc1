/*
 * Holds one device scan: app count, posture score, band and severity-sorted findings.
 */
package co.bravinor.scarab.engine

data class ScanResult(
    val appsScanned: Int,
    val posture: Int,
    val band: String,
    val findings: List<Finding>,
)
