/*
 * Checks that enabling telemetry creates the telemetry.on file in the app's files directory and
 * disabling removes it, and that with a blank endpoint ship returns false and logs nothing under
 * the ScarabTelemetry tag, even while enabled.
 */
package co.bravinor.scarab.report

import co.bravinor.scarab.engine.ScanResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TelemetryClientTest {
    @Test
    fun blankEndpointShipsNothingEvenWithTheFlagOn() {
        val context = RuntimeEnvironment.getApplication()
        val flag = File(context.filesDir, "telemetry.on")
        TelemetryConfig.setEnabled(context, true)
        assertTrue(flag.exists())

        assertFalse(TelemetryClient.ship(context, ScanResult(1, 100, "SECURE", emptyList())))
        assertEquals(emptyList<ShadowLog.LogItem>(), ShadowLog.getLogsForTag("ScarabTelemetry"))

        TelemetryConfig.setEnabled(context, false)
        assertFalse(flag.exists())
    }
}
