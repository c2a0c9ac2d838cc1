package co.bravinor.scarab.report

/**
 * What the scan ran against.
 */
data class DeviceContext(
    val deviceId: String,
    val deviceModel: String?,
    val scannedAtIso: String,
    val phase: String = "1a-android-app-risk",
    val agentVersion: String = "android-0.1",
    /** Count only. */
    val appsScanned: Int = 0,
    /** Encryption class only. */
    val wifiSecurity: String? = null,
    /** Presence only; the SSID itself is not stored here. */
    val ssidPresent: Boolean = false,
    /** Coarse network-connection count, when available. */
    val establishedOutbound: Int? = null,
)
