/*
 * Checks that generate seals a dossier from four counts, the rules text, the findings and a clock
 * value: each input is hashed with SHA-256, the seal hashes them joined with '|', and the JSON
 * report repeats the same values.
 */
package co.bravinor.scarab.evidence

import co.bravinor.scarab.evidence.JudicialEvidenceDossier.Companion.computeSha256
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class JudicialEvidenceDossierTest {
    @Test
    fun generateSealsCountsRulesAndFindings() {
        val dossier = JudicialEvidenceDossier.generate(3, 1, 2, 0, "{}", listOf("b", "a"), currentTimeMs = 1500)
        // Findings are sorted and joined with newlines before hashing, so "b","a" and "a","b" give
        // the same digest.
        val findingsDigest = computeSha256("a\nb")

        // 1500 ms becomes second 1: the milliseconds are dropped from the ISO form but kept raw in
        // the seal.
        assertEquals("1970-01-01T00:00:01Z", dossier.generatedAtIso)
        assertEquals("44136fa355b3678a1146ad16f7e8649e94fb4fc21fe77e8310c060f61caaff8a", dossier.rulesDigestHex)
        assertEquals(findingsDigest, dossier.findingsDigestHex)
        assertEquals(findingsDigest, JudicialEvidenceDossier.generate(3, 1, 2, 0, "{}", listOf("a", "b"), 1500).findingsDigestHex)
        assertEquals(
            computeSha256("SCARAB_JUDICIAL_EVIDENCE|1970-01-01T00:00:01Z|1500|${dossier.rulesDigestHex}|3|1|2|0|$findingsDigest"),
            dossier.sovereignSealHex,
        )

        val report = JSONObject(dossier.rawJsonReport)
        assertEquals(dossier.dossierId, report.getString("dossier_id"))
        assertEquals(dossier.sovereignSealHex, report.getString("sovereign_seal_sha256"))
        assertEquals(dossier.rulesDigestHex, report.getString("rules_digest_sha256"))
        assertEquals(findingsDigest, report.getString("findings_digest_sha256"))
        // The report keeps the findings in the order given, unlike the digest.
        assertEquals("b", report.getJSONArray("findings").getString(0))
    }
}
