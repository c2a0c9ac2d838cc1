/*
 * Read-only description of one app: package, label, permission set, nullable install source and
 * certificate digest, and three flags that default to false.
 */
package co.bravinor.scarab.engine

data class AppRecord(
    val pkg: String,
    val label: String,
    val permissions: Set<String>,
    val installSource: String?,
    val hiddenFromLauncher: Boolean = false,
    val accessibilityServiceEnabled: Boolean = false,
    val isDeviceAdmin: Boolean = false,
    val signingCertSha256: String? = null,
)
