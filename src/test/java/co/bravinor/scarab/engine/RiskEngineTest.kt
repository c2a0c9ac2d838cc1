/*
 * Checks how RiskEngine turns an app's permissions, install source, launcher visibility,
 * accessibility state and signing certificate into findings under one small rule set, and how
 * scanDevice folds those findings into a posture score and band. Each test builds AppRecord values
 * with app() and checks rule ids, severities, aggravator texts and ordering; the last test checks
 * that Rules.parse rejects JSON missing a required section.
 */
package co.bravinor.scarab.engine

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RiskEngineTest {
    /**
     * Four combo rules: "all" needs both A and B, "any" needs C or D while the accessibility flag
     * is off, "a11y" has no permission list and needs only that flag on, and "hidden" needs E plus
     * the hidden flag; the modifiers make "store" the only trusted source, "ab12" first-party, and
     * "cafe" and "com.bad" known indicators.
     */
    private val rules = Rules.parse(
        """
        {"combo_rules": [
          {"id": "all", "name": "All", "category": "c", "severity": "medium", "all_of": ["A", "B"], "detail": "d"},
          {"id": "any", "name": "Any", "category": "c", "severity": "low", "any_of": ["C", "D"],
           "flags_false": ["accessibility_service_enabled"], "detail": "d"},
          {"id": "a11y", "name": "A11y", "category": "c", "severity": "high",
           "flags_true": ["accessibility_service_enabled"], "detail": "d"},
          {"id": "hidden", "name": "Hidden", "category": "c", "severity": "medium", "all_of": ["E"],
           "flags_true": ["hidden_from_launcher"], "detail": "d"}
        ],
        "modifiers": {"trusted_install_sources": ["store"], "first_party_signing_certs": ["ab12"],
          "known_stalkerware_signing_certs": ["cafe"], "known_stalkerware_packages": ["com.bad"]}}
        """,
    )

    /**
     * The package doubles as the label and the source defaults to the trusted "store", so an app
     * counts as sideloaded only when a test passes null or another source.
     */
    private fun app(
        pkg: String,
        vararg perms: String,
        source: String? = "store",
        hidden: Boolean = false,
        a11y: Boolean = false,
        cert: String? = null,
    ) = AppRecord(pkg, pkg, perms.toSet(), source, hidden, a11y, signingCertSha256 = cert)

    private fun findings(app: AppRecord) = RiskEngine.evaluateApp(app, rules)

    @Test
    fun comboRulesMatchOnAllOfAnyOfAndFlags() {
        assertEquals(emptyList<String>(), findings(app("p", "A")).map { it.ruleId })
        assertEquals(listOf("all"), findings(app("p", "A", "B")).map { it.ruleId })
        assertEquals(listOf("any"), findings(app("p", "D")).map { it.ruleId })
        // With the accessibility flag on, "any" is suppressed by its flags_false even though C is
        // held, and "a11y" matches on the flag alone.
        assertEquals(listOf("a11y"), findings(app("p", "C", a11y = true)).map { it.ruleId })
    }

    @Test
    fun boostsRaiseSeverityForEachFlagTheRuleDoesNotRequire() {
        val sideloaded = findings(app("p", "A", "B", source = null)).single()
        assertEquals("high", sideloaded.severity)
        assertEquals(listOf("sideloaded (not from a trusted store)"), sideloaded.aggravators)

        // The certificate is given in upper case yet matches the listed "ab12", and the
        // first-party signer cancels the sideload boost, so the rule keeps its own medium.
        val firstParty = findings(app("p", "A", "B", source = null, cert = "AB12")).single()
        assertEquals("medium", firstParty.severity)
        assertEquals(emptyList<String>(), firstParty.aggravators)

        // This rule requires the hidden flag, so that flag adds no boost; only the untrusted
        // source lifts medium to high.
        val hiddenRule = findings(app("p", "E", source = "elsewhere", hidden = true)).single()
        assertEquals("high", hiddenRule.severity)
        assertEquals(listOf("sideloaded (not from a trusted store)"), hiddenRule.aggravators)

        // Two boosts on a medium rule: sideloaded gives high, and hidden from the launcher then
        // gives critical.
        assertEquals("critical", findings(app("p", "A", "B", source = null, hidden = true)).single().severity)
    }

    @Test
    fun knownCertIsCriticalAndHistoricalPackageIsInfo() {
        val cert = findings(app("p", cert = "cafe")).single()
        assertEquals("stalkerware.known_cert" to "critical", cert.ruleId to cert.severity)

        val historical = findings(app("com.bad")).single()
        assertEquals("osint.historical_package" to "info", historical.ruleId to historical.severity)
        assertEquals("Historical public indicator: verify identity", historical.title)
    }

    @Test
    fun postureBandAndOrderOfFindings() {
        assertEquals("SECURE", RiskEngine.scanDevice(listOf(app("com.bad")), rules).band)

        // One low and one critical finding give 72, and two critical ones give 50; the critical
        // app is listed first although it was scanned second.
        val one = RiskEngine.scanDevice(listOf(app("low", "C"), app("crit", cert = "cafe")), rules)
        assertEquals(72, one.posture)
        assertEquals("AT RISK", one.band)
        assertEquals(listOf("crit", "low"), one.findings.map { it.pkg })

        val two = RiskEngine.scanDevice(listOf(app("x", cert = "cafe"), app("y", cert = "cafe")), rules)
        assertEquals(50 to "CRITICAL", two.posture to two.band)
    }

    @Test
    fun parseThrowsWithoutRequiredSections() {
        // Missing combo_rules, missing modifiers, and a modifiers object with no keys each make
        // parsing throw.
        for (json in listOf(
            """{"modifiers": {"trusted_install_sources": []}}""",
            """{"combo_rules": []}""",
            """{"combo_rules": [], "modifiers": {}}""",
        )) {
            assertThrows(JSONException::class.java) { Rules.parse(json) }
        }
    }
}
