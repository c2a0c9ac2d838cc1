/*
 * Fills Robolectric's package manager and secure settings from a JSON list of apps, then launches
 * MainActivity and polls until its output no longer starts with "Scanning" or 30 s pass. Unlike
 * apps on a device, the apps installed here carry no signing certificate, and their launcher
 * activity and accessibility service exist only as names derived from the package.
 */
package co.bravinor.scarab.stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import co.bravinor.scarab.report.TelemetryConfig
import co.bravinor.scarab.ui.MainActivity
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * STAND-IN for the phone, with Robolectric as its host. It reads a JSON list of installed apps
 * (package, label, permissions, installer, launcher, accessibility), puts them into the package
 * manager and the secure settings, starts MainActivity as the launcher does and prints the report
 * that the screen shows. The README's start command runs it:
 *   mvn -q test -Dtest=DeviceStandIn [-Dscarab.apps=FILE] [-Dscarab.telemetry=on]
 */
@RunWith(RobolectricTestRunner::class)
class DeviceStandIn {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        install(context, JSONArray(File(System.getProperty("scarab.apps") ?: "stubs/apps.json").readText()))
        if (System.getProperty("scarab.telemetry") == "on") TelemetryConfig.setEnabled(context, true)

        println(launchAndAwaitReport(context))
        if (!TelemetryConfig.isEnabled(context)) {
            println("\ntelemetry: off")
            return
        }
        val deadline = System.currentTimeMillis() + 40_000
        while (ShadowLog.getLogsForTag("ScarabTelemetry").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        ShadowLog.getLogsForTag("ScarabTelemetry").forEach { println("\ntelemetry: ${it.msg}") }
    }

    companion object {
        fun install(context: Context, apps: JSONArray) {
            val pm = shadowOf(context.packageManager)
            val accessibility = mutableListOf<String>()
            for (i in 0 until apps.length()) {
                val app = apps.getJSONObject(i)
                val pkg = app.getString("package")
                val permissions = app.optJSONArray("permissions") ?: JSONArray()
                pm.installPackage(
                    PackageInfo().apply {
                        packageName = pkg
                        requestedPermissions = Array(permissions.length()) { permissions.getString(it) }
                        applicationInfo = ApplicationInfo().apply {
                            packageName = pkg
                            nonLocalizedLabel = app.getString("label")
                        }
                    },
                )
                pm.setInstallSourceInfo(pkg, null, app.optString("installer", null))
                if (app.optBoolean("launcher")) {
                    val main = ComponentName(pkg, "$pkg.MainActivity")
                    pm.addActivityIfNotPresent(main)
                    pm.addIntentFilterForActivity(
                        main,
                        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
                    )
                }
                if (app.optBoolean("accessibility")) accessibility += "$pkg/$pkg.AccessibilityService"
            }
            Settings.Secure.putString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                accessibility.joinToString(":"),
            )
        }

        /** Starts MainActivity from the launcher and returns its report once the scan has rendered. */
        fun launchAndAwaitReport(context: Context): String {
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            val output = (root.getChildAt(2) as ScrollView).getChildAt(0) as TextView
            val deadline = System.currentTimeMillis() + 30_000
            while (output.text.startsWith("Scanning") && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            return output.text.toString()
        }
    }
}
