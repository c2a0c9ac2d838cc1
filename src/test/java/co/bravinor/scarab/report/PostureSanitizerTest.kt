/*
 * Checks the JSON payload PostureSanitizer builds from a scan result and a device context:
 * per-finding evidence, the finding count, the device name, and a context object that leaves out
 * unset fields.
 */
package co.bravinor.scarab.report

import co.bravinor.scarab.engine.Finding
import co.bravinor.scarab.engine.ScanResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class PostureSanitizerTest {
    private fun finding(vararg aggravators: String) =
        Finding("p", "P", "r", "high", "c", "Title", "Detail", aggravators.toList())

    @Test
    fun findingsCarryEvidenceOnlyWithAggravators() {
        val scan = ScanResult(2, 70, "MONITOR", listOf(finding("sideloaded", "hidden"), finding()))
        val ctx = DeviceContext("id", "Pixel", "2026-01-01T00:00:00Z", appsScanned = 2,
            wifiSecurity = "WPA3", ssidPresent = true, establishedOutbound = 4)
        val payload = PostureSanitizer.sanitize(scan, ctx)

        val findings = payload.getJSONArray("findings")
        // Aggravators are joined with "; " into one evidence string, and a finding without any
        // gets no evidence key.
        assertEquals("sideloaded; hidden", findings.getJSONObject(0).getString("evidence"))
        assertFalse(findings.getJSONObject(1).has("evidence"))
        assertEquals(2, payload.getInt("findings_count"))
        assertEquals("Pixel", payload.getString("device_name"))
        // The context is compared as text, so key names, their order and their values must all
        // match; the context id and timestamp are not part of it.
        assertEquals(
            """{"apps_scanned":2,"wifi_security":"WPA3","established_outbound":4,"ssid_reported":false}""",
            payload.getJSONObject("context").toString(),
        )
    }

    @Test
    fun emptyContextAndNullModelLeaveTheirKeysOut() {
        val payload = PostureSanitizer.sanitize(ScanResult(0, 100, "SECURE", emptyList()), DeviceContext("id", null, "t"))
        assertFalse(payload.has("device_name"))
        assertEquals(0, payload.getJSONObject("context").length())
    }
}
