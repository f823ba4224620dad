package com.calrodor.cirqapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import badge.BadgeServer
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BadgeApiModuleTest {

    /** The host's side of a call: records how the promise was settled. */
    class Answer : Promise {
        private val settled = CountDownLatch(1)
        @Volatile var value: Any? = null
        @Volatile var code: String? = null
        @Volatile var message: String? = null

        override fun resolve(value: Any?) { this.value = value; settled.countDown() }
        override fun reject(code: String, message: String?) { this.code = code; this.message = message; settled.countDown() }

        fun await(): Answer {
            assertTrue("promise not settled", settled.await(20, TimeUnit.SECONDS))
            return this
        }
    }

    private lateinit var context: ReactApplicationContext
    private lateinit var module: BadgeApiModule
    private lateinit var cm: ConnectivityManager
    private lateinit var badge: BadgeServer
    private val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    @get:Rule val folder = TemporaryFolder()

    @Before
    fun joinModule() {
        context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        context.deviceEventReceiver = DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> events += name to data }
        module = BadgeApiPackage().createNativeModules(context).single { it.getName() == "BadgeApi" } as BadgeApiModule
        cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        badge = BadgeServer(0, folder.newFolder("badge"))
    }

    @After
    fun stopBadge() = badge.close()

    private fun url(name: String) = "http://127.0.0.1:${badge.port}/$name"

    private fun call(block: (Answer) -> Unit): Answer = Answer().also(block).await()

    private fun addNetwork(id: Int, transport: Int): Network {
        val network = ShadowNetwork.newInstance(id)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(cm).addNetwork(network, null)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        return network
    }

    /** Waits until [requests] request calls have left their finally, which the promise precedes. */
    private fun awaitBindingCleared(requests: Int) {
        val deadline = System.currentTimeMillis() + 20_000
        while (ShadowLog.getLogsForTag("CIRQ_WIFI").count { it.msg == "Process network binding cleared." } < requests) {
            assertTrue("request did not finish", System.currentTimeMillis() < deadline)
            Thread.sleep(5)
        }
    }

    private fun pendingCallback(): ConnectivityManager.NetworkCallback = shadowOf(cm).networkCallbacks.single()

    private fun connectBadge(): Network {
        val answer = Answer()
        module.connectToBadge("CIRQ", "secret123", answer)
        val network = addNetwork(100, NetworkCapabilities.TRANSPORT_WIFI)
        pendingCallback().onAvailable(network)
        assertEquals("connected", answer.await().value)
        return network
    }

    @Test
    fun theAppPackageOffersBadgeApi() {
        assertEquals("com.calrodor.cirqapp", context.packageName)
        assertEquals(listOf("BadgeApi"), BadgeApiPackage().createNativeModules(context).map { it.getName() })
    }

    @Test
    fun checkVpnActiveSeesAVpnOnAnyNetwork() {
        assertEquals(false, call { module.checkVpnActive(it) }.value)
        addNetwork(200, NetworkCapabilities.TRANSPORT_VPN)
        assertEquals(true, call { module.checkVpnActive(it) }.value)
    }

    @Test
    fun connectIsConnectedAndDisconnect() {
        assertEquals(false, call { module.isConnected(it) }.value)
        connectBadge()
        assertEquals(true, call { module.isConnected(it) }.value)

        assertEquals(true, call { module.disconnect(it) }.value)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        assertNull(cm.boundNetworkForProcess)
        assertEquals(false, call { module.isConnected(it) }.value)
    }

    @Test
    fun connectToBadgeReusesALiveNetwork() {
        connectBadge()
        val first = pendingCallback()
        assertEquals("connected", call { module.connectToBadge("CIRQ", "secret123", it) }.value)
        assertTrue(first === pendingCallback())
    }

    @Test
    fun aSecondCallerWaitsForThePendingAttempt() {
        val first = Answer()
        val second = Answer()
        module.connectToBadge("CIRQ", "secret123", first)
        module.connectToBadge("CIRQ", "secret123", second)
        pendingCallback().onAvailable(addNetwork(100, NetworkCapabilities.TRANSPORT_WIFI))
        assertEquals("connected", first.await().value)
        assertEquals("connected", second.await().value)
    }

    @Test
    fun connectToBadgeRejectsAnEmptyPrefixAndAMissingNetwork() {
        assertEquals("SPECIFIER_ERROR", call { module.connectToBadge("", "secret123", it) }.code)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())

        val answer = Answer()
        module.connectToBadge("CIRQ", "secret123", answer)
        pendingCallback().onUnavailable()
        assertEquals("UNAVAILABLE", answer.await().code)
        assertEquals(false, call { module.isConnected(it) }.value)
    }

    @Test
    fun isConnectedIsFalseAfterTheBadgeNetworkIsLost() {
        val network = connectBadge()
        pendingCallback().onLost(network)
        assertEquals(false, call { module.isConnected(it) }.value)
    }

    @Test
    fun getDiagnosticsReportsTheBadgeNetwork() {
        addNetwork(200, NetworkCapabilities.TRANSPORT_VPN)
        val network = connectBadge()
        val map = call { module.getDiagnostics(it) }.value.toString()
        assertTrue(map, map.contains("vpnActive=true"))
        assertTrue(map, map.contains("wifiManagerAvailable=true"))
        assertTrue(map, map.contains("badgeNetworkExists=true, badgeNetwork=$network"))
        assertTrue(map, map.contains("badgeIsWifi=true"))
        assertTrue(map, map.contains("processBoundNetwork=null"))
    }

    @Test
    fun bleForegroundServiceRunsInTheForegroundUntilStopped() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(true, call { module.startBleForegroundService(it) }.value)
        val started = app.nextStartedService
        assertEquals(BleForegroundService::class.java.name, started.component?.className)

        val controller = Robolectric.buildService(BleForegroundService::class.java, started).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertFalse(service.isForegroundStopped)
        assertNotNull(service.lastForegroundNotification)

        assertEquals(true, call { module.stopBleForegroundService(it) }.value)
        assertEquals(BleForegroundService::class.java.name, app.nextStoppedService.component?.className)
        controller.destroy()
        assertTrue(service.isForegroundStopped)
    }

    @Test
    fun requestResolvesStatusAndBodyForAnyStatus() {
        val network = connectBadge()
        val stored = call { module.request(url("settings.json"), "put", "{\"volume\":3}", it) }.value
        assertEquals("{status=200, body=stored settings.json 12\n}", stored.toString())
        val read = call { module.request(url("settings.json"), "GET", null, it) }.value as WritableNativeMap
        assertEquals("{\"volume\":3}", read.getString("body"))
        val missing = call { module.request(url("missing.json"), "GET", null, it) }.value
        assertEquals("{status=404, body=No file missing.json\n}", missing.toString())
        awaitBindingCleared(3)
        assertNull(cm.boundNetworkForProcess)

        // A request that finishes while a download still runs leaves the process bound for it.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { slowBadge ->
            val download = Answer()
            module.downloadToFile("http://127.0.0.1:${slowBadge.localPort}/slow.bin", File(folder.root, "slow.bin").path, download)
            slowBadge.accept().use { held ->
                assertEquals("{status=200, body={\"volume\":3}}", call { module.request(url("settings.json"), "GET", null, it) }.value.toString())
                awaitBindingCleared(4)
                assertEquals(network, cm.boundNetworkForProcess)
                held.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nok".toByteArray())
            }
            assertNotNull(download.await().value)
        }
    }

    @Test
    fun requestRejectsWithoutTheBadgeAndBehindAVpn() {
        assertEquals("BADGE_NOT_CONNECTED", call { module.request(url("a"), "GET", null, it) }.code)
        connectBadge()
        addNetwork(200, NetworkCapabilities.TRANSPORT_VPN)
        badge.close()
        assertEquals("VPN_BLOCKING", call { module.request(url("a"), "GET", null, it) }.code)
    }

    @Test
    fun downloadToFileWritesOnlyA2xxBody() {
        connectBadge()
        File(folder.root, "badge/clip.bin").writeBytes(byteArrayOf(0, 1, 2, -1))
        val dest = File(folder.root, "phone/clip.bin")
        assertEquals(dest.path, call { module.downloadToFile(url("clip.bin"), dest.path, it) }.value)
        assertTrue(byteArrayOf(0, 1, 2, -1).contentEquals(dest.readBytes()))

        val failed = call { module.downloadToFile(url("gone.bin"), dest.path, it) }
        assertEquals("BADGE_FETCH_ERROR" to "HTTP 404", failed.code to failed.message)
        assertTrue(byteArrayOf(0, 1, 2, -1).contentEquals(dest.readBytes()))
    }

    @Test
    fun uploadFileSendsFieldsFileAndThumbnailWithProgress() {
        connectBadge()
        val video = folder.newFile("video.mp4").apply { writeBytes(ByteArray(200_000) { (it * 7).toByte() }) }
        val thumb = folder.newFile("thumb.jpg").apply { writeBytes(ByteArray(1000) { (it * 3).toByte() }) }
        val fields = WritableNativeMap().apply {
            putString("_fileField", "media")
            putString("title", "Sunset")
            putNull("note")
        }
        val answer = call {
            module.uploadFile(url("upload"), "file://${video.path}", "clip.mp4", "video/mp4", fields, "7",
                thumb.path, "clip.jpg", it)
        }.value as WritableNativeMap
        assertEquals("field title=Sunset\nfile media clip.mp4 200000\nfile thumbnail clip.jpg 1000\n", answer.getString("body"))
        assertTrue(video.readBytes().contentEquals(File(folder.root, "badge/clip.mp4").readBytes()))
        assertTrue(thumb.readBytes().contentEquals(File(folder.root, "badge/clip.jpg").readBytes()))
        assertTrue(events.size > 1)
        assertTrue(events.all { it.first == "BadgeUpload_7" })
        assertEquals(1.0, events.last().second)
    }
}
