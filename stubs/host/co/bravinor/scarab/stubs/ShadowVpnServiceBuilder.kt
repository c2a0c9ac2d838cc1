package co.bravinor.scarab.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

/**
 * STAND-IN for the system's VPN facility, which Robolectric does not run: a shadow of
 * VpnService.Builder. It keeps the session, addresses and routes the service sets and, on
 * establish(), hands back an open descriptor, as a prepared system would; like the system it
 * gives null while VpnService.prepare still asks the user for consent.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    var session: String? = null
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    var tunnel: ParcelFileDescriptor? = null

    @Implementation
    fun setSession(session: String): VpnService.Builder = builder.also { this.session = session }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val device = File.createTempFile("scarab-tun", null).apply { deleteOnExit() }
        tunnel = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
        established += this
        return tunnel
    }

    companion object {
        /** Every builder that handed out a tunnel, oldest first. */
        val established = mutableListOf<ShadowVpnServiceBuilder>()
    }
}
