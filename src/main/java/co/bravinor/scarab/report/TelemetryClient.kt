package co.bravinor.scarab.report

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import co.bravinor.scarab.engine.ScanResult
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Ships one assessment to the telemetry ingest endpoint configured in [TelemetryConfig].
 *
 * The data is [sanitized][PostureSanitizer] before it leaves. Every call is wrapped
 * in try/catch and fails SILENTLY: a down endpoint, a flipped telemetry switch, or a
 * malformed config must NEVER affect local scanning, the report, or the app.
 */
object TelemetryClient {

    private const val TAG = "ScarabTelemetry"

    /** Build + POST a sanitized entry. Returns true if the server answered with a 2xx status. */
    fun ship(context: Context, result: ScanResult): Boolean {
        return try {
            if (!TelemetryConfig.isEnabled(context)) return false
            val entry = PostureSanitizer.sanitize(result, deviceContext(context, result))
            val body = JSONArray().put(entry).toString().toByteArray(Charsets.UTF_8)
            val code = post(body)
            val ok = code in 200..299
            Log.i(TAG, if (ok) "shipped (HTTP $code)" else "NOT shipped (HTTP $code)")
            ok
        } catch (e: Exception) {
            // Never propagate — the assessment must be unaffected.
            Log.w(TAG, "telemetry swallowed: ${e.javaClass.simpleName}")
            false
        }
    }

    /** Who/what/when for the sanitizer — salted device id, model, timestamp and app count. */
    private fun deviceContext(context: Context, result: ScanResult): DeviceContext =
        DeviceContext(
            deviceId = saltedId(
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    .orEmpty().ifBlank { Build.FINGERPRINT }
            ),
            deviceModel = Build.MODEL,
            scannedAtIso = iso8601Now(),
            appsScanned = result.appsScanned,
        )

    /** App-salted SHA-256 of the raw id, cut to its first 24 characters. */
    private fun saltedId(raw: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(("northwind-scarab-v1:$raw").toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }.substring(0, 24)
    }

    private fun iso8601Now(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())

    /** POSTs the body to the ingest function and returns the HTTP status code. */
    private fun post(jsonBody: ByteArray): Int {
        val base = TelemetryConfig.ingestUrl().trimEnd('/')
        val conn = URL("$base/functions/v1/scarab-ingest").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 15000
        conn.readTimeout = 20000
        conn.doOutput = true
        conn.setRequestProperty("apikey", TelemetryConfig.anonKey())
        conn.setRequestProperty("Authorization", "Bearer ${TelemetryConfig.anonKey()}")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(jsonBody) }
        val code = conn.responseCode
        conn.disconnect()
        return code
    }
}
