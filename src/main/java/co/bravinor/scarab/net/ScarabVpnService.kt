package co.bravinor.scarab.net

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log

/**
 * SCARAB on-device VPN tunnel.
 *
 * Establishes a VpnService tunnel on start and closes it on
 * [ACTION_STOP] or when the service is destroyed.
 */
class ScarabVpnService : VpnService() {

    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            teardown()
            return START_NOT_STICKY
        }
        establish()
        return START_STICKY
    }

    private fun establish() {
        // Repeated start commands reuse the open tunnel instead of building a second one.
        if (tunnel != null) return
        val builder = Builder()
            .setSession("SCARAB Firewall")
            // Single private tunnel address; the default route sends all traffic into the tunnel.
            .addAddress("10.111.222.1", 32)
            .addRoute("0.0.0.0", 0)
        // Builder.establish() returns null when the app has not been prepared for VPN use. On that
        // or an exception, tunnel stays null, so a later start command tries again.
        tunnel = try {
            builder.establish()
        } catch (e: Exception) {
            Log.e(TAG, "failed to establish SCARAB tunnel", e)
            null
        }
    }

    private fun teardown() {
        // A failed close is ignored so the reference is still cleared and the service still stops.
        try { tunnel?.close() } catch (_: Exception) {}
        tunnel = null
        stopSelf()
    }

    override fun onDestroy() {
        teardown()
        super.onDestroy()
    }

    companion object {
        const val ACTION_STOP = "co.bravinor.scarab.net.STOP"
        private const val TAG = "ScarabVpn"
    }
}
