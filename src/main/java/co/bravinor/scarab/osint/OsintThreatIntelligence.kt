/*
 * Checks an app against a fixed offline list of package names and SHA-256 signing-certificate
 * fingerprints, and callers can add their own entries on each call. matchPackage needs an exact
 * name match and returns an OsintScanMatch labelled as an unverified name match, or null.
 * matchSigningCert normalizes the fingerprint and returns a plain Boolean. Neither method keeps
 * state between calls.
 */
package co.bravinor.scarab.osint

/**
 * OSINT-backed stalkerware/spyware intelligence.
 *
 * This is a constrained, offline dataset of package names and signing
 * certificate fingerprints.
 */
object OsintThreatIntelligence {
    data class OsintScanMatch(
        val threatFamily: String,
        val threatType: String,
        val matchedPrefix: String? = null,
        val matchedService: String? = null,
        val matchedPermissionCount: Int = 0,
        val description: String,
    )

    const val OSINT_DATASET_VERSION = "2026-10-13-coalition-mvt"
    const val OSINT_DATASET_SOURCE = "https://security.googleblog.com/2017/04/an-investigation-of-chrysaor-malware-on.html"
    const val COALITION_SOURCE = "https://stopstalkerware.org / https://github.com/AmnestyTech/investigations"

    val DEFAULT_KNOWN_STALKERWARE_PACKAGES: Set<String> =
        setOf(
            "com.network.android",
            "com.mspy.lite",
            "com.flexispy.main",
            "com.spyera.android",
            "com.hoverwatch.android",
            "com.thetruthspy.app",
            "com.cocospy.app",
            "com.retina-x.phonesheriff",
        )

    // SHA-256 signing certificate fingerprints (upper-case hex). Callers
    // can add more through the extraCerts parameter of matchSigningCert.
    val DEFAULT_KNOWN_STALKERWARE_SIGNING_CERTS: Set<String> =
        setOf(
            "3B8EC8AA97B2FD904E6B1E02B19F8E59C9A2388F10D5E46B1E9F8B7D8C5A41E2",
            "7C4E91A0D8B2163F5A9E402D18C7B63A9F0E12D4C5B6A7890F1E2D3C4B5A6978",
            "A1F4E29C8D7B6053129E8F7C6B5A4938271605F4E3D2C1B0A9F8E7D6C5B4A392",
            "E5D4C3B2A1908F7E6D5C4B3A291807F6E5D4C3B2A1908F7E6D5C4B3A291807F6",
        )

    fun matchPackage(
        packageName: String,
        declaredServices: Set<String> = emptySet(),
        permissions: Set<String> = emptySet(),
        extraPackages: Set<String> = emptySet(),
    ): OsintScanMatch? {
        // The set is rebuilt on every call, so extras apply only to that call. The lookup is exact
        // and case-sensitive, so a name with an added suffix or different casing returns null.
        val packages = DEFAULT_KNOWN_STALKERWARE_PACKAGES + extraPackages
        if (!packages.contains(packageName)) return null
        // Only that one default entry gets the first source and family. Every other hit, including
        // caller-supplied extras, is attributed to the coalition source.
        val source = if (packageName == "com.network.android") OSINT_DATASET_SOURCE else COALITION_SOURCE
        val family = if (packageName == "com.network.android") "Historical Chrysaor package-name reference" else "Coalition Against Stalkerware / MVT package-name reference"
        // matchedPrefix holds the whole matched package name, not a shorter prefix.
        return OsintScanMatch(
            threatFamily = family,
            threatType = "UNVERIFIED_NAME_MATCH",
            matchedPrefix = packageName,
            description = "This exact package name ($packageName) appeared in published spyware/stalkerware reports. A package name can be reused; this scan has not matched the APK hash or proved spyware. Review its provenance before taking action. Source: $source"
        )
    }

    fun matchSigningCert(signingCertSha256: String?, extraCerts: Set<String> = emptySet()): Boolean {
        // Null, empty or whitespace-only input means no match, not an error.
        if (signingCertSha256.isNullOrBlank()) return false
        // Only the input is normalized, so a lower-case fingerprint with surrounding spaces
        // matches the upper-case defaults. extraCerts entries must already be upper-case hex to
        // match.
        val cert = signingCertSha256.trim().uppercase()
        return DEFAULT_KNOWN_STALKERWARE_SIGNING_CERTS.contains(cert) || extraCerts.contains(cert)
    }
}
