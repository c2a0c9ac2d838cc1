/*
 * Parses the rules JSON into combo rules plus the install-source, certificate and package lists
 * that RiskEngine matches against. parse requires the combo_rules array and modifiers object,
 * treats optional arrays as empty when absent, and upper-cases certificate digests to compare with
 * the upper-cased app digest; fromStream reads a whole stream and passes the text to parse.
 */
package co.bravinor.scarab.engine

import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream

/**
 * The detection rule set, parsed from the rules JSON.
 */
class Rules(
    val comboRules: List<ComboRule>,
    val trustedInstallSources: Set<String>,
    val firstPartySigningCerts: Set<String> = emptySet(),
    val knownStalkerwareSigningCerts: Set<String> = emptySet(),
    val knownStalkerwarePackages: Set<String> = emptySet(),
) {
    companion object {
        /**
         * org.json getters throw JSONException when a required key such as id, severity, detail,
         * combo_rules, modifiers or trusted_install_sources is missing.
         */
        fun parse(json: String): Rules {
            val root = JSONObject(json)

            val rulesArr = root.getJSONArray("combo_rules")
            val combos = ArrayList<ComboRule>(rulesArr.length())
            for (i in 0 until rulesArr.length()) {
                val o = rulesArr.getJSONObject(i)
                combos += ComboRule(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    category = o.getString("category"),
                    severity = o.getString("severity"),
                    allOf = o.optJSONArray("all_of").toStringList(),
                    anyOf = o.optJSONArray("any_of").toStringList(),
                    flagsTrue = o.optJSONArray("flags_true").toStringList(),
                    flagsFalse = o.optJSONArray("flags_false").toStringList(),
                    detail = o.getString("detail"),
                )
            }

            val mods = root.getJSONObject("modifiers")
            val sources = mods.getJSONArray("trusted_install_sources").toStringList().toSet()
            // Normalise to upper case so certificates compare equal to the
            // upper-cased app certificate digest.
            val firstPartyCerts = mods.optJSONArray("first_party_signing_certs")
                .toStringList().map { it.uppercase() }.toSet()
            val stalkerwareCerts = mods.optJSONArray("known_stalkerware_signing_certs")
                .toStringList().map { it.uppercase() }.toSet()
            // Package names are kept as written, with no case normalisation.
            val stalkerwarePackages = mods.optJSONArray("known_stalkerware_packages")
                .toStringList().toSet()
            return Rules(combos, sources, firstPartyCerts, stalkerwareCerts, stalkerwarePackages)
        }

        /**
         * Reads the whole stream into memory; use closes the reader even if reading fails.
         */
        fun fromStream(input: InputStream): Rules =
            parse(input.bufferedReader().use { it.readText() })
    }
}

/**
 * A null array, as optJSONArray returns for a missing key, becomes an empty list.
 */
private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { getString(it) }
}
