package co.bravinor.scarab.report

import android.content.Context
import co.bravinor.scarab.BuildConfig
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
        if (BuildConfig.SCARAB_INGEST_URL.isBlank()) return false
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

    fun ingestUrl(): String = BuildConfig.SCARAB_INGEST_URL

    fun anonKey(): String = BuildConfig.SCARAB_ANON_KEY
}
