/*
 * Runs ScarabVpnService under Robolectric with ShadowVpnServiceBuilder in place of
 * VpnService.Builder, so each established tunnel is recorded in the shadow's shared list. Tests
 * drive onStartCommand through one service controller and check that the tunnel is built once,
 * closed on ACTION_STOP, and retried after a start that found consent missing.
 */
package co.bravinor.scarab.net

import android.content.Intent
import co.bravinor.scarab.stubs.ShadowVpnServiceBuilder
import co.bravinor.scarab.stubs.ShadowVpnServiceBuilder.Companion.established
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class ScarabVpnServiceTest {
    private val service = Robolectric.buildService(ScarabVpnService::class.java, Intent()).create()

    /** The user has consented, as VpnService.prepare asks before the system starts the service. */
    @Before
    fun prepare() {
        // The list lives in the companion, so it outlives each test instance and has to be emptied
        // first.
        established.clear()
        ShadowVpnService.setPrepareResult(null)
    }

    @Test
    fun startEstablishesOnceAndStopClosesTheTunnel() {
        // A second start while the tunnel is up must not build another one; single() fails on zero
        // or two.
        service.startCommand(0, 1).startCommand(0, 2)
        val tunnel = established.single()
        assertEquals("SCARAB Firewall", tunnel.session)
        assertEquals(listOf("10.111.222.1/32"), tunnel.addresses)
        assertEquals(listOf("0.0.0.0/0"), tunnel.routes)

        service.withIntent(Intent(ScarabVpnService.ACTION_STOP)).startCommand(0, 3)
        assertFalse(tunnel.tunnel!!.fileDescriptor.valid())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun failedEstablishKeepsRunningAndTheNextStartRetries() {
        // A non-null prepare result means consent is still pending, so the shadow's establish
        // gives null.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        service.startCommand(0, 1)
        assertEquals(0, established.size)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)

        ShadowVpnService.setPrepareResult(null)
        service.startCommand(0, 2)
        assertEquals(1, established.size)
    }
}
