/*
 * Turns a ScanResult and its DeviceContext into one JSON object. Each finding becomes a small
 * object, selected context fields go into a nested context object, and device and scan identifiers
 * sit at the top level.
 */
package co.bravinor.scarab.report

import co.bravinor.scarab.engine.ScanResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the posture-summary payload.
 * Contains: posture grade, findings (severity + category + title +
 * detail + joined aggravators), and coarse context counts/flags.
 *
 * @return JSONObject with the posture summary
 */
object PostureSanitizer {
    fun sanitize(result: ScanResult, ctx: DeviceContext): JSONObject {
        val findings = JSONArray()
        for (f in result.findings) {
            findings.put(
                JSONObject()
                    .put("severity", f.severity)
                    .put("category", f.category)
                    .put("title", f.title)
                    .put("detail", f.detail)
                    .also { obj ->
                        if (f.aggravators.isNotEmpty()) {
                            // The key is left out entirely when a finding has no aggravators.
                            obj.put("evidence", f.aggravators.joinToString("; "))
                        }
                    }
            )
        }
        val context = JSONObject()
        // Zero counts and null values are left out, so the context object may be empty.
        if (ctx.appsScanned > 0) context.put("apps_scanned", ctx.appsScanned)
        ctx.wifiSecurity?.let { context.put("wifi_security", it) }
        ctx.establishedOutbound?.let { context.put("established_outbound", it) }
        // When an SSID was seen, only the flag false is sent, never SSID text.
        if (ctx.ssidPresent) context.put("ssid_reported", false) // explicitly: SSID never sent
        // JSONObject.put removes the key when given null, so device_name is absent when
        // deviceModel is null.
        return JSONObject()
            .put("device_id", ctx.deviceId)
            .put("device_name", ctx.deviceModel)
            .put("product", "SCARAB")
            .put("phase", ctx.phase)
            .put("agent_version", ctx.agentVersion)
            .put("scanned_at", ctx.scannedAtIso)
            .put("posture", result.posture)
            .put("band", result.band)
            .put("findings_count", findings.length())
            .put("findings", findings)
            .put("context", context)
    }
}
