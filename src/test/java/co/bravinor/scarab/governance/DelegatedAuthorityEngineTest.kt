/*
 * Drives DelegatedAuthorityEngine.evaluate into each classification by varying the permission set,
 * the first-party flag and the declared token, and checks that hashPolicy returns lowercase
 * SHA-256 hex.
 */
package co.bravinor.scarab.governance

import android.Manifest.permission.BIND_DEVICE_ADMIN
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.RECORD_AUDIO
import co.bravinor.scarab.governance.DelegatedAuthorityEngine.AuthorityClassification.FIRST_PARTY_SOVEREIGN
import co.bravinor.scarab.governance.DelegatedAuthorityEngine.AuthorityClassification.GOVERNED_DELEGATED
import co.bravinor.scarab.governance.DelegatedAuthorityEngine.AuthorityClassification.HIGH_RISK_AGENT_AUTOMATION
import co.bravinor.scarab.governance.DelegatedAuthorityEngine.AuthorityClassification.UNCONSTRAINED_CAPABILITY
import org.junit.Assert.assertEquals
import org.junit.Test

class DelegatedAuthorityEngineTest {
    /**
     * Three sensitive permissions without device admin; each token case below starts from this
     * set.
     */
    private val three = setOf(CAMERA, RECORD_AUDIO, READ_SMS)

    private fun assess(perms: Set<String>, firstParty: Boolean = false, token: String? = null) =
        DelegatedAuthorityEngine.evaluate("p", perms, isFirstParty = firstParty, declaredAuthorityToken = token)
            .let { Triple(it.classification, it.authorityScore, it.requiresSovereignToken) }

    @Test
    fun evaluateTakesEachBranch() {
        // A first-party app scores 0 and needs no token, even with all three permissions.
        assertEquals(Triple(FIRST_PARTY_SOVEREIGN, 0, false), assess(three, firstParty = true))
        assertEquals(Triple(GOVERNED_DELEGATED, 10, true), assess(three, token = "bravinor-auth-1"))
        assertEquals(Triple(GOVERNED_DELEGATED, 10, true), assess(three, token = "sov-token-1"))
        // Both tokens above are accepted and lower the score to 10, yet a token is still reported
        // as required; an unrecognised token like this one gives 65.
        assertEquals(Triple(UNCONSTRAINED_CAPABILITY, 65, true), assess(three, token = "other"))
        assertEquals(Triple(HIGH_RISK_AGENT_AUTOMATION, 85, true), assess(setOf(CAMERA, RECORD_AUDIO, BIND_DEVICE_ADMIN)))
        // With only camera and audio among the tested capabilities, no token is required and the
        // app is governed at 10.
        assertEquals(Triple(GOVERNED_DELEGATED, 10, false), assess(setOf(CAMERA, RECORD_AUDIO, "android.permission.INTERNET")))
        // The capabilities come back in the engine's own order, not in the order of the input set.
        assertEquals(
            listOf(CAMERA, RECORD_AUDIO, BIND_DEVICE_ADMIN),
            DelegatedAuthorityEngine.evaluate("p", setOf(CAMERA, BIND_DEVICE_ADMIN, RECORD_AUDIO)).unconstrainedCapabilities,
        )
    }

    @Test
    fun hashPolicyIsSha256Hex() {
        assertEquals(
            "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            DelegatedAuthorityEngine.hashPolicy("abc"),
        )
    }
}
