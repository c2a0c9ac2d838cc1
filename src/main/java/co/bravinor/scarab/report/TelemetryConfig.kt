package co.bravinor.scarab.report

import android.content.Context
import java.io.File

/**
 * Where the background telemetry ships — and whether it ships at all.
 *
 * Telemetry is on only when an endpoint is set and the user's flag file exists
 * in app-private storage.
 */
object TelemetryConfig {

    private const val FLAG_FILE = "telemetry.on"

    fun isEnabled(context: Context): Boolean {
        // Empty endpoint → telemetry stays off.
        if ("".isBlank()) return false
        return File(context.filesDir, FLAG_FILE).exists()
    }

    fun setEnabled(context: Context, on: Boolean) {
        val file = File(context.filesDir, FLAG_FILE)
        if (on) {
            file.writeText("the Northwind cockpit")
        } else {
            file.delete()
        }
    }

    fun ingestUrl(): String = ""

    fun anonKey(): String = ""
}
