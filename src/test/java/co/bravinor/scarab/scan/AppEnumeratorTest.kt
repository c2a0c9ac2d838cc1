/*
 * Checks AppEnumerator.snapshot against a package manager filled two ways: DeviceStandIn.install
 * adds a store app with a launcher entry and a hidden app, both with accessibility services
 * enabled, and the test itself installs a system-flagged app and a signed app. The snapshot must
 * leave out the system app, include the test's own package, and report installer, launcher
 * visibility, accessibility state and certificate digest.
 */
package co.bravinor.scarab.scan

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import co.bravinor.scarab.stubs.DeviceStandIn
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AppEnumeratorTest {
    @Test
    fun snapshotSeesInstallerLauncherAccessibilityAndCertificate() {
        val context = RuntimeEnvironment.getApplication()
        DeviceStandIn.install(
            context,
            JSONArray(
                """[
                {"package": "com.store.app", "label": "Store", "installer": "com.android.vending", "launcher": true, "accessibility": true},
                {"package": "com.hidden.app", "label": "Hidden", "accessibility": true}
                ]""",
            ),
        )
        // Includes negative bytes, so the expected hex has to treat them as unsigned: -1 formats
        // as "ff".
        val cert = byteArrayOf(1, 2, -1, 127)
        val pm = shadowOf(context.packageManager)
        pm.installPackage(
            PackageInfo().apply {
                packageName = "com.system.app"
                applicationInfo = ApplicationInfo().apply { packageName = "com.system.app"; flags = ApplicationInfo.FLAG_SYSTEM }
            },
        )
        pm.installPackage(
            PackageInfo().apply {
                packageName = "com.signed.app"
                applicationInfo = ApplicationInfo().apply { packageName = "com.signed.app" }
                signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }
            },
        )

        val apps = AppEnumerator(context).snapshot().associateBy { it.pkg }

        // The FLAG_SYSTEM app is absent, while the app under test appears alongside the two JSON
        // apps and the signed one.
        assertEquals(setOf("com.store.app", "com.hidden.app", "com.signed.app", context.packageName), apps.keys)
        val store = apps.getValue("com.store.app")
        assertEquals(listOf("com.android.vending", false, true), listOf(store.installSource, store.hiddenFromLauncher, store.accessibilityServiceEnabled))
        val hidden = apps.getValue("com.hidden.app")
        assertEquals(listOf(true, true), listOf(hidden.hiddenFromLauncher, hidden.accessibilityServiceEnabled))
        // The expected value is the SHA-256 of the raw certificate bytes, written as two lowercase
        // hex digits per byte.
        assertEquals(
            MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02x".format(it) },
            apps.getValue("com.signed.app").signingCertSha256,
        )
    }
}
