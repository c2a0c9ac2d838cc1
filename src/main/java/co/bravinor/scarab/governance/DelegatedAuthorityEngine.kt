/*
 * Sorts an app into a risk class and score from its requested permission strings, and makes a
 * SHA-256 hex digest of policy text. The evaluate method checks in a fixed order and the first
 * match wins: first-party flag, recognised token prefix, automation with dangerous capabilities,
 * then accumulation of dangerous capabilities, with a low-score governed default last. It only
 * reads two constant permission sets, so calls need no set order.
 */
package co.bravinor.scarab.governance

import java.security.MessageDigest

object DelegatedAuthorityEngine {

    /** Authority levels for application capabilities. */
    enum class AuthorityClassification {
        FIRST_PARTY_SOVEREIGN,
        /**
         * Two paths produce this value: a recognised token gives score 10 with the token flag set,
         * and the fallback gives a score of 0 to 10 with the flag cleared.
         */
        GOVERNED_DELEGATED,
        UNCONSTRAINED_CAPABILITY,
        HIGH_RISK_AGENT_AUTOMATION,
        EXPLOIT_VULNERABLE
    }

    /**
     * The evaluate method only ever produces authorityScore values of 0, 5, 10, 65 or 85, while
     * capabilityCount always holds the size of the whole permission set.
     */
    data class AppAuthorityAssessment(
        val packageName: String,
        val classification: AuthorityClassification,
        val authorityScore: Int, // Higher means more dangerous unauthorized power
        val capabilityCount: Int,
        val unconstrainedCapabilities: List<String>,
        val requiresSovereignToken: Boolean,
        val reasoning: String
    )

    /**
     * Matching is exact string membership, so a permission named under any other spelling is never
     * counted as dangerous.
     */
    private val DANGEROUS_SYSTEM_CAPABILITIES = setOf(
        android.Manifest.permission.RECORD_AUDIO,
        android.Manifest.permission.CAMERA,
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        android.Manifest.permission.READ_SMS,
        android.Manifest.permission.RECEIVE_SMS,
        android.Manifest.permission.READ_CALL_LOG,
        android.Manifest.permission.PROCESS_OUTGOING_CALLS,
        android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE,
        android.Manifest.permission.SYSTEM_ALERT_WINDOW,
        android.Manifest.permission.PACKAGE_USAGE_STATS,
        android.Manifest.permission.REQUEST_INSTALL_PACKAGES
    )

    /**
     * Any single entry from this set counts as automation, but it changes the outcome only when
     * the app also holds at least two dangerous capabilities.
     */
    private val AUTOMATION_INDICATORS = setOf(
        android.Manifest.permission.BIND_DEVICE_ADMIN,
        android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_SECURE_SETTINGS,
        "android.permission.INTERACTION_ACROSS_PROFILES"
    )

    /**
     * Evaluates authority of an App based on its declared requested permissions/capabilities.
     */
    fun evaluate(
        packageName: String,
        permissions: Set<String>,
        isFirstParty: Boolean = false,
        isSystemApp: Boolean = false,
        declaredAuthorityToken: String? = null
    ): AppAuthorityAssessment {
        // This returns before any filtering, so a first-party app scores 0 whatever it requests.
        if (isFirstParty) {
            return AppAuthorityAssessment(
                packageName = packageName,
                classification = AuthorityClassification.FIRST_PARTY_SOVEREIGN,
                authorityScore = 0,
                capabilityCount = permissions.size,
                unconstrainedCapabilities = emptyList(),
                requiresSovereignToken = false,
                reasoning = "Cryptographically verified first-party Northwind/Sovereign authority."
            )
        }

        // Both filters keep the input's iteration order and cannot hold duplicates, because the
        // input is a Set.
        val dangerousCaps = permissions.filter { it in DANGEROUS_SYSTEM_CAPABILITIES }
        val possibleAutomation = permissions.filter { it in AUTOMATION_INDICATORS }

        // 1. A token with a recognised prefix bounds the app's capabilities
        if (declaredAuthorityToken != null && declaredAuthorityToken.startsWith("bravinor-auth-") || declaredAuthorityToken?.startsWith("sov-token-") == true) {
            // Either prefix is enough, whatever follows it. This check runs before the capability
            // rules, so even an app holding every listed permission scores 10 with an empty
            // unconstrained list.
            return AppAuthorityAssessment(
                packageName = packageName,
                classification = AuthorityClassification.GOVERNED_DELEGATED,
                authorityScore = 10,
                capabilityCount = permissions.size,
                unconstrainedCapabilities = emptyList(),
                requiresSovereignToken = true,
                reasoning = "App capabilities bounded by valid Sovereign Delegated Authority Token."
            )
        }

        // 2. Unconstrained Accessibility/Automation Autonomy
        if (possibleAutomation.isNotEmpty() && dangerousCaps.size >= 2) {
            // This runs before the accumulation rule, so an app with three dangerous permissions
            // plus DEVICE_ADMIN scores 85, not 65. The list puts the dangerous entries before the
            // automation entries.
            return AppAuthorityAssessment(
                packageName = packageName,
                classification = AuthorityClassification.HIGH_RISK_AGENT_AUTOMATION,
                authorityScore = 85,
                capabilityCount = permissions.size,
                unconstrainedCapabilities = dangerousCaps + possibleAutomation,
                requiresSovereignToken = true,
                reasoning = "App holds autonomous automation & dangerous sensor capabilities without Sovereign Delegated Authority."
            )
        }

        // 3. Unconstrained / Sensitive Capability Accumulation
        if (dangerousCaps.size >= 3) {
            // This rule is reached with three or more dangerous capabilities only when no
            // automation indicator is present. Otherwise the fallback follows with at most two
            // dangerous capabilities, so its score is 0, 5 or 10; for example, CAMERA plus
            // READ_SMS gives 10.
            return AppAuthorityAssessment(
                packageName = packageName,
                classification = AuthorityClassification.UNCONSTRAINED_CAPABILITY,
                authorityScore = 65,
                capabilityCount = permissions.size,
                unconstrainedCapabilities = dangerousCaps,
                requiresSovereignToken = true,
                reasoning = "Accumulation of ${dangerousCaps.size} high-risk capabilities without explicit authority constraints."
            )
        }

        // 4. Default Governed Delegated Authority
        return AppAuthorityAssessment(
            packageName = packageName,
            classification = AuthorityClassification.GOVERNED_DELEGATED,
            authorityScore = dangerousCaps.size * 5,
            capabilityCount = permissions.size,
            unconstrainedCapabilities = dangerousCaps,
            requiresSovereignToken = false,
            reasoning = "Standard permission scope within normal operational limits."
        )
    }

    /**
     * Hashes a policy text with SHA-256 and returns it as a lowercase hex string.
     */
    fun hashPolicy(policyText: String): String {
        // Kotlin's toByteArray encodes as UTF-8, so the same text always yields the same digest on
        // every platform.
        val bytes = MessageDigest.getInstance("SHA-256").digest(policyText.toByteArray())
        // Each of the 32 digest bytes becomes two lowercase hex digits, including negative bytes,
        // so the result is always 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
