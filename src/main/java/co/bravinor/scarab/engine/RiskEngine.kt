/*
 * Scores each installed app against combo rules and threat-intelligence lists, then folds all
 * findings into one device posture score and band. appFlags derives per-app booleans that Flags
 * exposes under the same string names rules use, so evaluateApp can test each rule's flag lists.
 * evaluateApp emits combo findings, raising severity for sideloaded or hidden apps, plus
 * signing-certificate and package-name matches. scanDevice runs evaluateApp over every app,
 * subtracts a fixed cost per severity from 100, and picks the band from that score and the count
 * of critical findings.
 */
package co.bravinor.scarab.engine

import co.bravinor.scarab.osint.OsintThreatIntelligence

/**
 * Evaluates installed apps against the rule set and turns the findings into a
 * posture score and band.
 */
object RiskEngine {

    /**
     * Ordered lowest to highest; bump moves along this list by index.
     */
    private val SEV_ORDER = listOf("info", "low", "medium", "high", "critical")
    /**
     * Points subtracted from the starting posture of 100 per finding; info costs nothing.
     */
    private val SEV_COST = mapOf("critical" to 25, "high" to 15, "medium" to 8, "low" to 3, "info" to 0)

    /**
     * Raises a severity by steps, capped at critical: bump("high") gives critical, and
     * bump("critical") stays critical.
     */
    private fun bump(sev: String, steps: Int = 1): String =
        SEV_ORDER[minOf(SEV_ORDER.size - 1, SEV_ORDER.indexOf(sev) + steps)]

    private fun appFlags(app: AppRecord, rules: Rules): Flags {
        // Any install source outside the trusted set counts as sideloaded.
        val sideloaded = app.installSource !in rules.trustedInstallSources
        // A null certificate digest yields false; the digest is upper-cased because Rules.parse
        // also upper-cases the stored set.
        val firstParty =
            app.signingCertSha256?.uppercase()?.let { it in rules.firstPartySigningCerts } == true
        return Flags(app.hiddenFromLauncher, app.accessibilityServiceEnabled, sideloaded, app.isDeviceAdmin, firstParty)
    }

    fun evaluateApp(app: AppRecord, rules: Rules): List<Finding> {
        val perms = app.permissions
        val flags = appFlags(app, rules)
        val out = mutableListOf<Finding>()

        for (rule in rules.comboRules) {
            // A rule matches only if the app requests every allOf permission, at least one anyOf
            // permission when that list is non-empty, and all its flag conditions hold.
            if (!perms.containsAll(rule.allOf)) continue
            if (rule.anyOf.isNotEmpty() && rule.anyOf.none { it in perms }) continue
            // Flags.get returns false for unknown names, so an unknown name in flagsTrue always
            // rejects the rule and one in flagsFalse never does.
            if (rule.flagsTrue.any { !flags[it] }) continue
            if (rule.flagsFalse.any { flags[it] }) continue

            var severity = rule.severity
            val boosted = mutableListOf<String>()
            // Boosts stack one step each, so a medium rule on a hidden, sideloaded,
            // non-first-party app becomes critical; a boost is skipped when the rule already
            // requires that flag, so one condition is not counted twice, and first-party apps get
            // no sideload boost.
            if (flags.sideloaded && !flags.firstParty && "sideloaded" !in rule.flagsTrue) {
                severity = bump(severity); boosted += "sideloaded (not from a trusted store)"
            }
            if (flags.hiddenFromLauncher && "hidden_from_launcher" !in rule.flagsTrue) {
                severity = bump(severity); boosted += "hidden from the app drawer"
            }

            // For fingerprint.aggressive the category, title and detail are replaced here, so the
            // JSON text for that rule id is never shown.
            out += Finding(
                pkg = app.pkg, label = app.label,
                ruleId = rule.id, severity = severity,
                category = if (rule.id == "fingerprint.aggressive") "permission_capability" else rule.category,
                title = if (rule.id == "fingerprint.aggressive") "App inventory and phone-state access" else rule.name,
                detail = if (rule.id == "fingerprint.aggressive") {
                    "This app declares permissions to see installed apps, read phone state and access the internet. This scan checks requested permissions, not which runtime permissions are granted. These capabilities can support device fingerprinting, but this scan has not observed profiling, polling, data transmission or spyware. Communications, security and app-management features can legitimately need them. Check that these permissions fit the app's features and privacy information. This permission combination alone is not a reason to remove the app or revoke permissions; doing so can break communications or security features. Investigate unexpected behaviour or other findings separately."
                } else {
                    rule.detail
                },
                aggravators = boosted,
            )
        }

        // Known stalkerware signing certificate.
        if (OsintThreatIntelligence.matchSigningCert(
                app.signingCertSha256,
                rules.knownStalkerwareSigningCerts,
            )
        ) {
            // Added as critical whatever the combo rules matched, so on its own it costs 25 points
            // and lifts the band to at least AT RISK.
            out += Finding(
                pkg = app.pkg,
                label = app.label,
                ruleId = "stalkerware.known_cert",
                severity = "critical",
                category = "stalkerware",
                title = "Known stalkerware signing certificate",
                detail = "The signing certificate SHA-256 of this APK matches a documented commercial stalkerware / spyware vendor key (Coalition Against Stalkerware / Amnesty Tech MVT). If someone with physical access may have installed it, removing it can alert them — preserve evidence and seek safety advice first.",
                aggravators = listOf("matched known stalkerware signing certificate"),
            )
        }

        // Known public package name; reported only as an informational finding.
        val historicalPackage = OsintThreatIntelligence.matchPackage(
            app.pkg,
            extraPackages = rules.knownStalkerwarePackages,
        )
        if (historicalPackage != null) {
            // Info severity costs 0 in scanDevice, so this finding never lowers the posture score.
            out += Finding(
                pkg = app.pkg,
                label = app.label,
                ruleId = "osint.historical_package",
                severity = "info",
                category = "public_reference",
                title = "Historical public indicator: verify identity",
                detail = historicalPackage.description,
                aggravators = emptyList(),
            )
        }

        // Empty when no rule or list matches the app.
        return out
    }

    fun scanDevice(apps: List<AppRecord>, rules: Rules): ScanResult {
        // Findings keep app order, then the order they were added within each app.
        val findings = apps.flatMap { evaluateApp(it, rules) }
        var posture = 100
        // A severity missing from SEV_COST costs 0. Example: two high and one medium findings give
        // 100 - 15 - 15 - 8 = 62.
        for (f in findings) posture -= SEV_COST[f.severity] ?: 0
        // Clamped so a long list of findings cannot push the score below 0.
        posture = maxOf(0, posture)

        // Thresholds are inclusive: 90 is SECURE and 62 is AT RISK.
        val floor = when {
            posture >= 90 -> "SECURE"
            posture >= 70 -> "MONITOR"
            posture >= 40 -> "AT RISK"
            else -> "CRITICAL"
        }
        // One critical finding alone leaves the score at 75, which the floor alone would read as
        // MONITOR.
        val critCount = findings.count { it.severity == "critical" }
        // A single critical finding raises a SECURE or MONITOR band to AT RISK;
        // two or more make the band CRITICAL.
        val band = when {
            critCount >= 2 -> "CRITICAL"
            critCount == 1 && (floor == "SECURE" || floor == "MONITOR") -> "AT RISK"
            else -> floor
        }

        // The sort is stable, so equal severities keep scan order; info and unrecognised
        // severities tie at 0 and sort last.
        val sorted = findings.sortedByDescending { SEV_COST[it.severity] ?: 0 }
        return ScanResult(apps.size, posture, band, sorted)
    }

    /**
     * Per-app booleans built by appFlags and read by rule flag name through get.
     */
    private class Flags(
        val hiddenFromLauncher: Boolean,
        val accessibilityServiceEnabled: Boolean,
        val sideloaded: Boolean,
        val isDeviceAdmin: Boolean,
        val firstParty: Boolean,
    ) {
        operator fun get(name: String): Boolean = when (name) {
            "hidden_from_launcher" -> hiddenFromLauncher
            "accessibility_service_enabled" -> accessibilityServiceEnabled
            "sideloaded" -> sideloaded
            "is_device_admin" -> isDeviceAdmin
            "first_party" -> firstParty
            else -> false
        }
    }
}
