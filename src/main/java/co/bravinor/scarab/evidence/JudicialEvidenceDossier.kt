/*
 * Builds an immutable audit record from counts, a rules JSON string and a list of finding strings,
 * hashing each input with SHA-256 and combining the results into one seal. generate formats the
 * timestamp, hashes the rules text and the sorted findings, then hashes a pipe-joined payload of
 * timestamp, digests and counts into the seal. These values and the raw findings go into an
 * indented JSON report stored on the returned object. computeSha256 supplies every digest as
 * lowercase hex.
 */
package co.bravinor.scarab.evidence

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sealed evidence dossier of an audit run.
 * 
 * It contains the key audit counts together with SHA-256 digests of the rules
 * and findings, a SHA-256 seal over all audited values and the JSON report.
 */
data class JudicialEvidenceDossier(
    val dossierId: String = UUID.randomUUID().toString(),
    val schemaVersion: String = "bravinor.scarab.judicial.v1",
    val generatedAtIso: String,
    val generatedAtEpochMs: Long,
    val rulesDigestHex: String,
    val totalAppsAudited: Int,
    val criticalViolationsCount: Int,
    val highViolationsCount: Int,
    val unconstrainedAuthorityCount: Int,
    val findingsDigestHex: String,
    val sovereignSealHex: String,
    val rawJsonReport: String
) {
    companion object {
        /**
         * Generates the sealed Judicial Dossier.
         */
        fun generate(
            totalApps: Int,
            criticalCount: Int,
            highCount: Int,
            unconstrainedCount: Int,
            rulesJson: String,
            findingsSummary: List<String>,
            currentTimeMs: Long = System.currentTimeMillis()
        ): JudicialEvidenceDossier {
            // Formats the instant to whole seconds in UTC, so the ISO string drops milliseconds;
            // the exact millisecond value still enters the seal through currentTimeMs.
            val iso = formatIso8601(currentTimeMs)
            val rulesDigest = computeSha256(rulesJson)
            
            // Deterministic findings digest (sorting items before hashing to maintain order parity)
            val findingsDigest = computeSha256(findingsSummary.sorted().joinToString("\n"))

            // Sovereign seal: SHA-256 over the timestamp, rules digest, counts and findings digest
            val sealPayload = "SCARAB_JUDICIAL_EVIDENCE|" +
                "$iso|$currentTimeMs|$rulesDigest|$totalApps|$criticalCount|$highCount|$unconstrainedCount|$findingsDigest"
            
            // The seal covers the ISO string, epoch milliseconds, rules digest, four counts and
            // findings digest, but not the dossier id or the raw findings text; changing any
            // covered value or the field order changes the seal.
            val seal = computeSha256(sealPayload)
            // The id is created here and passed explicitly so the JSON report and the returned
            // object carry the same id; the constructor default would produce a different one.
            val dossierId = UUID.randomUUID().toString()

            // JSON report body
            val jsonObj = JSONObject().apply {
                put("dossier_id", dossierId)
                // This literal has to match the constructor's schemaVersion default, which the
                // returned object keeps.
                put("schema_version", "bravinor.scarab.judicial.v1")
                put("generated_at_iso", iso)
                put("generated_at_epoch_ms", currentTimeMs)
                put("rules_digest_sha256", rulesDigest)
                put("total_apps_audited", totalApps)
                put("critical_violations_count", criticalCount)
                put("high_violations_count", highCount)
                put("unconstrained_authority_count", unconstrainedCount)
                put("findings_digest_sha256", findingsDigest)
                put("sovereign_seal_sha256", seal)
                // Findings are written in caller order, while the digest hashes the sorted list,
                // so reordering the input changes this array but not findings_digest_sha256.
                put("findings", JSONArray(findingsSummary))
                put("status", "SEALED_VALID")
            }

            return JudicialEvidenceDossier(
                dossierId = dossierId,
                generatedAtIso = iso,
                generatedAtEpochMs = currentTimeMs,
                rulesDigestHex = rulesDigest,
                totalAppsAudited = totalApps,
                criticalViolationsCount = criticalCount,
                highViolationsCount = highCount,
                unconstrainedAuthorityCount = unconstrainedCount,
                findingsDigestHex = findingsDigest,
                sovereignSealHex = seal,
                rawJsonReport = jsonObj.toString(2)
            )
        }

        /**
         * Lowercase hex SHA-256 of the UTF-8 bytes of [data].
         */
        fun computeSha256(data: String): String {
            // getInstance returns a new digest on each call, so no state carries over between
            // hashes.
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = digest.digest(data.toByteArray(Charsets.UTF_8))
            // Each signed byte becomes two hex digits, e.g. -1 gives "ff", so 32 bytes give 64
            // characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        private fun formatIso8601(timeMs: Long): String {
            // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            // The pattern writes a literal Z rather than an offset, so the zone must be UTC for
            // that suffix to hold.
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            return sdf.format(Date(timeMs))
        }
    }
}
