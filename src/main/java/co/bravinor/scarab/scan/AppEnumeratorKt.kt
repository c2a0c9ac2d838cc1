@file:JvmName("AppEnumeratorKt")

package co.bravinor.scarab.scan

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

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
