// Example: starts the module as the app does and plays React Native, the app's JavaScript and the
// phone's side of Android from a call script. Run it with
//   mvn -B test -Dtest=BadgeApiExample -Dcalls=examples/calls.txt
// Settings: calls, badge.ssid, badge.passphrase, badge.port, badge.dir.
package com.calrodor.cirqapp

import android.app.Notification
import android.app.Service
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import badge.BadgeServer
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BadgeApiExample {
    private val ssid = System.getProperty("badge.ssid", "CIRQ-7F3A")
    private val passphrase = System.getProperty("badge.passphrase", "cirq-badge")
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val badgeNetwork = network(100, NetworkCapabilities.TRANSPORT_WIFI)
    private val vpnNetwork = network(200, NetworkCapabilities.TRANSPORT_VPN)
    private var service: ServiceController<out Service>? = null

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val context = ReactApplicationContext(app)
        context.deviceEventReceiver = DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> println("event: $name $data") }
        val module = BadgeApiPackage().createNativeModules(context).single { it.getName() == "BadgeApi" }
        println("module: ${module.getName()}")

        val port = System.getProperty("badge.port", "8765").toInt()
        BadgeServer(port, File(System.getProperty("badge.dir", "target/badge"))).use {
            for (line in File(System.getProperty("calls", "examples/calls.txt")).readLines()) {
                val text = line.trim()
                if (text.isEmpty() || text.startsWith("#")) continue
                println(text)
                when (text.substringBefore('#').trim()) {
                    "@vpn on" -> shadowOf(cm).addNetwork(vpnNetwork, null)
                    "@vpn off" -> shadowOf(cm).removeNetwork(vpnNetwork)
                    "@badge lost" -> {
                        shadowOf(cm).removeNetwork(badgeNetwork)
                        shadowOf(cm).networkCallbacks.forEach { it.onLost(badgeNetwork) }
                    }
                    else -> call(module, text.substring(0, text.lastIndexOf(')') + 1))
                }
            }
        }
    }

    private fun network(id: Int, transport: Int) = ShadowNetwork.newInstance(id).also {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(cm).setNetworkCapabilities(it, caps)
    }

    /** Calls the @ReactMethod as JavaScript would, does what Android does after it, and prints the answer. */
    private fun call(module: Any, text: String) {
        val name = text.substringBefore('(').trim()
        val json = JSONArray("[" + text.substringAfter('(').removeSuffix(")") + "]")
        val args = (0 until json.length()).map { i ->
            when (val value = json.get(i)) {
                JSONObject.NULL -> null
                is JSONObject -> WritableNativeMap().apply {
                    for (key in value.keys()) when (val field = value.get(key)) {
                        JSONObject.NULL -> putNull(key)
                        is Boolean -> putBoolean(key, field)
                        is Int -> putInt(key, field)
                        else -> putString(key, field.toString())
                    }
                }
                else -> value
            }
        }
        val method = module.javaClass.methods.find { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
            ?: return println("error: no @ReactMethod $name")
        val settled = CountDownLatch(1)
        val promise = object : Promise {
            override fun resolve(value: Any?) { println("resolve: $value"); settled.countDown() }
            override fun reject(code: String, message: String?) { println("reject: $code $message"); settled.countDown() }
        }
        val before = shadowOf(cm).networkCallbacks.toSet()
        try {
            method.invoke(module, *args.toTypedArray(), promise)
        } catch (e: Exception) {
            return println("error: ${e.cause ?: e}")
        }
        when (name) {
            "connectToBadge" -> (shadowOf(cm).networkCallbacks - before).forEach {
                if (ssid.startsWith(args[0] as String) && passphrase == args[1]) {
                    shadowOf(cm).addNetwork(badgeNetwork, null)
                    it.onAvailable(badgeNetwork)
                } else {
                    it.onUnavailable()
                }
            }
            "startBleForegroundService" -> shadowOf(app).nextStartedService?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Service>
                service = Robolectric.buildService(type, intent).create().startCommand(0, 1)
                val notification = shadowOf(service!!.get()).lastForegroundNotification
                println("service: ${type.simpleName} in the foreground, notification: " +
                    "${notification.extras.getCharSequence(Notification.EXTRA_TITLE)} / ${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
            "stopBleForegroundService" -> if (shadowOf(app).nextStoppedService != null) {
                service?.destroy()
                println("service: stopped, foreground stopped = ${service?.let { shadowOf(it.get()).isForegroundStopped }}")
            }
        }
        if (!settled.await(30, TimeUnit.SECONDS)) println("error: no answer in 30 s")
    }
}
