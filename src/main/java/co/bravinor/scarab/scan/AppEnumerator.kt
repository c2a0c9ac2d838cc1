package co.bravinor.scarab.scan

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import co.bravinor.scarab.engine.AppRecord
import java.security.MessageDigest

/**
 * Gathers the device snapshot an assessment runs against.
 *
 * Nothing here contacts any server — every read is local.
 */
class AppEnumerator(private val context: Context) {

    @SuppressLint("QueryPermissionsNeeded")
    fun snapshot(): List<AppRecord> {
        val pm = context.packageManager
        val a11yEnabled = enabledAccessibilityPackages()

        return pm.installedPackagesCompat(PackageManager.GET_PERMISSIONS).mapNotNull { pkg ->
            val ai = pkg.applicationInfo ?: return@mapNotNull null
            // Skip the system partition — the audit is about user-installed surface.
            if (ai.flags and ApplicationInfo.FLAG_SYSTEM != 0) return@mapNotNull null
            AppRecord(
                pkg = pkg.packageName,
                label = pm.getApplicationLabel(ai).toString(),
                permissions = pkg.requestedPermissions?.toSet().orEmpty(),
                installSource = installSourceOf(pm, pkg.packageName),
                // Launcher-less = no home-screen presence.
                hiddenFromLauncher = pm.getLaunchIntentForPackage(pkg.packageName) == null,
                accessibilityServiceEnabled = pkg.packageName in a11yEnabled,
                isDeviceAdmin = false,
                signingCertSha256 = signingCertSha256Of(pm, pkg.packageName),
            )
        }
    }

    /** SHA-256 of the package's first signing certificate, or null if it can't be read. */
    @Suppress("DEPRECATION")
    private fun signingCertSha256Of(pm: PackageManager, pkg: String): String? = runCatching {
        val flag = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
                   else PackageManager.GET_SIGNATURES
        val info = pm.getPackageInfo(pkg, flag)
        val sig = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners?.firstOrNull()
                  else info.signatures?.firstOrNull()
        sig?.toByteArray()
            ?.let { MessageDigest.getInstance("SHA-256").digest(it) }
            ?.joinToString("") { "%02x".format(it) }
    }.getOrNull()

    @Suppress("DEPRECATION")
    private fun installSourceOf(pm: PackageManager, pkg: String): String? = try {
        if (Build.VERSION.SDK_INT >= 30) {
            pm.getInstallSourceInfo(pkg).installingPackageName
        } else {
            pm.getInstallerPackageName(pkg)
        }
    } catch (e: Exception) {
        null
    }

    /** Packages granted an accessibility service in Settings. */
    private fun enabledAccessibilityPackages(): Set<String> {
        val raw = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return emptySet()
        return raw.split(':').mapNotNull { entry ->
            entry.substringBefore('/', "").takeIf { it.isNotEmpty() }
        }.toSet()
    }
}

/**
 * Version-appropriate full package list.
 *
 * getInstalledPackages(int) is deprecated from API 33, so the deprecation is
 * centralized here.
 */
@Suppress("DEPRECATION")
internal fun PackageManager.installedPackagesCompat(
    flags: Int,
): List<PackageInfo> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getInstalledPackages(PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        getInstalledPackages(flags)
    }
