/*
 * Launches MainActivity through DeviceStandIn on two installed apps and checks the rendered report
 * for the app count, the posture line and Sync's findings.
 */
package co.bravinor.scarab.ui

import co.bravinor.scarab.stubs.DeviceStandIn
import org.json.JSONArray
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun reportShowsPostureBandAndFindings() {
        val context = RuntimeEnvironment.getApplication()
        // Notes is a store install with a launcher entry and only INTERNET. Sync comes from the
        // package installer, has no launcher entry and has an enabled accessibility service, so it
        // is both sideloaded and hidden.
        DeviceStandIn.install(
            context,
            JSONArray(
                """[
                {"package": "com.example.notes", "label": "Notes", "permissions": ["android.permission.INTERNET"],
                 "installer": "com.android.vending", "launcher": true},
                {"package": "com.example.sync", "label": "Sync", "permissions": ["android.permission.CAMERA"],
                 "installer": "com.google.android.packageinstaller", "launcher": false, "accessibility": true}
                ]""",
            ),
        )
        val report = DeviceStandIn.launchAndAwaitReport(context)

        // The two apps and SCARAB itself; two critical findings for Sync.
        for (line in listOf(
            "device scan · 3 apps",
            "CAPABILITY POSTURE  50/100  CRITICAL",
            "[CRITICAL] Sync — Sideloaded app with an enabled accessibility service  [hidden from the app drawer]",
            "[CRITICAL] Sync — Hidden app with surveillance permissions  [sideloaded (not from a trusted store)]",
        )) {
            // Each expected line only has to appear somewhere in the report, and the full report
            // is the failure message.
            assertTrue(report, line in report)
        }
    }
}
