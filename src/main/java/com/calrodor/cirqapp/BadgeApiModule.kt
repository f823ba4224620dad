/*
 * Connects a React Native app to a badge's own Wi-Fi access point on Android 10 and newer, and
 * sends HTTP traffic to the badge over that network. connectToBadge asks ConnectivityManager for a
 * Wi-Fi network whose SSID starts with a given prefix, and the request's callback stores the
 * granted Network in badgeNetwork. request, downloadToFile and uploadFile each start a thread that
 * blocks in waitForBadgeNetwork until that network exists or the pending attempt ends. Each then
 * binds the whole process to it, makes a plain HttpURLConnection call, and releases the binding in
 * finally. badgeNetwork, connectionInProgress and networkLock form a shared handshake, and
 * callbackGeneration lets callbacks from superseded requests ignore themselves.
 */
package com.calrodor.cirqapp

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PatternMatcher
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Results go back to JavaScript only through each method's Promise; the three HTTP methods start
 * their own threads, while connectToBadge and disconnect do their work on the calling thread.
 */
class BadgeApiModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "CIRQ_WIFI"
        /**
         * Used three ways: as the requestNetwork timeout (15000 as Int), as the waiters' limit in
         * waitForBadgeNetwork, and plus 1000 as the delay (16000 ms) of the diagnostic snapshot.
         */
        private const val NETWORK_WAIT_TIMEOUT_MS = 15000L
    }

    /**
     * Used only to post the delayed diagnostic snapshot from connectToBadge.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Callback of the latest network request, kept so the next connect or a disconnect can
     * unregister it; null when none is registered.
     */
    @Volatile private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * The Network granted by the latest request. It is set in onAvailable and cleared on
     * onUnavailable, on onLost of the same network, on disconnect, or when connectToBadge finds it
     * is no longer Wi-Fi. Fast paths read it without the lock.
     */
    @Volatile private var badgeNetwork: Network? = null

    // Monotonically grows on every new connect attempt.
    // Callbacks carry the generation they were created for; stale callbacks are ignored.
    @Volatile private var callbackGeneration = 0

    // Cross-thread synchronization for badgeNetwork availability.
    private val networkLock = Object()
    /**
     * True from the moment connectToBadge claims an attempt until a callback or a failure path
     * ends it; every change is made under networkLock, and each change to false is followed by
     * notifyAll so blocked waiters wake.
     */
    @Volatile private var connectionInProgress = false

    // Calls that hold the process binding; only the last of them to finish clears it, so a call
    // that ends first does not move the others' sockets off the badge network.
    private var processBindings = 0

    /**
     * Synchronized together with releaseProcessBinding so the count and the real binding change as
     * one step. Only successful binds are counted, so a caller must release only after a true
     * result. Example: two concurrent requests bind, so the count is 2; the first finishes and it
     * drops to 1 with the binding kept; the second finishes and it drops to 0, which unbinds.
     */
    @Synchronized
    private fun bindProcessToBadge(cm: ConnectivityManager, network: Network): Boolean =
        cm.bindProcessToNetwork(network).also { if (it) processBindings++ }

    @Synchronized
    private fun releaseProcessBinding(cm: ConnectivityManager) {
        // The prefix decrement means the unbind happens only when this caller was the last holder.
        if (--processBindings == 0) cm.bindProcessToNetwork(null)
    }

    /**
     * The module name JavaScript uses to reach these methods.
     */
    override fun getName(): String = "BadgeApi"

    /**
     * The unchecked cast throws if the service is missing or of another type, which is why callers
     * wrap this call in try.
     */
    private fun connectivityManager(): ConnectivityManager =
        reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Returns the framework WifiManager, or null if unavailable on this device/profile.
    private fun wifiManager(): WifiManager? =
        reactContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    // True when any known network carries the VPN transport.
    private fun isVpnActive(cm: ConnectivityManager): Boolean {
        return try {
            // A VPN on any known network counts, not only on the active one. A network whose
            // capabilities come back null counts as no VPN.
            cm.allNetworks.any { nw ->
                cm.getNetworkCapabilities(nw)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        } catch (e: Exception) {
            // A failed check reports no VPN, so error handling falls back to the generic error
            // codes.
            logWarn("isVpnActive() check failed: ${e.message}")
            false
        }
    }

    private fun log(message: String) {
        Log.d(TAG, message)
    }

    private fun logWarn(message: String) {
        Log.w(TAG, message)
    }

    private fun logError(message: String, throwable: Throwable? = null) {
        if (throwable != null) {
            Log.e(TAG, message, throwable)
        } else {
            Log.e(TAG, message)
        }
    }

    /**
     * Builds a one-line log summary. Only the five listed transports and the listed capabilities
     * appear, so a network with none of them logs as "transports= capabilities=". Any exception is
     * turned into an ERROR string rather than thrown.
     */
    private fun describeNetwork(cm: ConnectivityManager, network: Network): String {
        return try {
            val capabilities = cm.getNetworkCapabilities(network)
                ?: return "Network=$network capabilities=null"

            val transports = mutableListOf<String>()

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                transports += "WIFI"
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                transports += "CELLULAR"
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                transports += "ETHERNET"
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                transports += "VPN"
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))
                transports += "BLUETOOTH"

            val caps = mutableListOf<String>()

            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                caps += "INTERNET"
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                caps += "VALIDATED"
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED))
                caps += "NOT_RESTRICTED"
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                caps += "NOT_METERED"

            // LOCAL_NETWORK is tested only behind this SDK check; the other flags are tested on
            // every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_LOCAL_NETWORK)) {
                caps += "LOCAL_NETWORK"
            }

            val transportsText = transports.joinToString(",")
            val capsText = caps.joinToString(",")

            "Network=$network transports=$transportsText capabilities=$capsText"

        } catch (e: Exception) {
            "Network=$network ERROR=${e.message}"
        }
    }

    /**
     * Writes only to the log. Each section has its own try so one failing read does not skip the
     * rest, and the outer catch keeps failures from reaching the caller, which may be a network
     * callback or the main-thread handler.
     */
    private fun dumpNetworkDiagnostics() {
        try {
            val cm = connectivityManager()

            log("====================================================")
            log("NETWORK DIAGNOSTICS")
            log("====================================================")

            log("Android SDK = ${Build.VERSION.SDK_INT}")
            log("Android RELEASE = ${Build.VERSION.RELEASE}")
            log("Device = ${Build.MANUFACTURER} ${Build.MODEL}")

            // Same VPN test the HTTP error handling uses, so the log shows what those paths would
            // have seen.
            val vpnActive = isVpnActive(cm)
            log("VPN active = $vpnActive")

            val wifiManager = wifiManager()
            if (wifiManager == null) {
                logError("WifiManager = NULL")
            } else {
                try {
                    log("Wi-Fi enabled = ${wifiManager.isWifiEnabled}")
                } catch (e: Exception) {
                    logWarn("Could not read Wi-Fi state: ${e.message}")
                }

                // The STA concurrency query is made only on API 31 (S) and newer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        log("STA concurrency = ${
                            wifiManager.isStaConcurrencyForLocalOnlyConnectionsSupported
                        }")
                    } catch (e: Exception) {
                        logWarn("Could not read STA concurrency: ${e.message}")
                    }
                }
            }

            try {
                // The active (default) network is logged separately because it can differ from the
                // badge network that the request obtains.
                val activeNetwork = cm.activeNetwork

                if (activeNetwork == null) {
                    log("ACTIVE NETWORK = null")
                } else {
                    log("ACTIVE NETWORK = ${describeNetwork(cm, activeNetwork)}")
                }
            } catch (e: Exception) {
                logError("Failed to inspect active network", e)
            }

            try {
                // Every network the system knows is listed, which shows whether the badge network
                // exists alongside cellular or a VPN.
                val allNetworks = cm.allNetworks
                log("ALL NETWORKS count = ${allNetworks.size}")

                for (network in allNetworks) {
                    log("NETWORK: ${describeNetwork(cm, network)}")
                }
            } catch (e: Exception) {
                logError("Failed to inspect all networks", e)
            }

            log("====================================================")
            log("END NETWORK DIAGNOSTICS")
            log("====================================================")

        } catch (e: Exception) {
            logError("dumpNetworkDiagnostics() failed", e)
        }
    }

    // Blocks until badgeNetwork is available, connection fails, or timeout expires.
    // Must NOT be called on the main thread.
    private fun waitForBadgeNetwork(): Network? {
        // Fast path — no waiting needed.
        val existing = badgeNetwork
        // Returns at once when a network is already known. It may have been lost since, so request
        // re-checks its capabilities after this call.
        if (existing != null) return existing

        // wait and notifyAll need the same monitor. Because every notifier also takes networkLock,
        // a notify cannot slip in between the checks below and the wait.
        synchronized(networkLock) {
            // Re-check inside lock.
            if (badgeNetwork == null && connectionInProgress) {
                // The elapsed time is measured from here, once per call.
                val startedAt = System.currentTimeMillis()
                // The loop re-checks after every wakeup, so a spurious wakeup or a notify that did
                // not change the state goes back to waiting. The elapsed test runs only between
                // waits and each wait lasts up to the full timeout. So a wakeup at 6000 ms with
                // nothing changed can stretch the total to about 21000 ms before the loop ends.
                while (badgeNetwork == null && connectionInProgress &&
                    System.currentTimeMillis() - startedAt < NETWORK_WAIT_TIMEOUT_MS) {
                    try {
                        // Woken early by notifyAll from any path that sets badgeNetwork or clears
                        // connectionInProgress.
                        networkLock.wait(NETWORK_WAIT_TIMEOUT_MS)
                    } catch (e: InterruptedException) {
                        // Restores the interrupt flag and stops waiting; the current badgeNetwork,
                        // possibly null, is still returned.
                        Thread.currentThread().interrupt()
                        break
                    }
                }
            }
            // Null when no attempt was running, when the attempt failed, or when the wait ran out.
            return badgeNetwork
        }
    }

    // Reads only; never throws; never blocks.
    @ReactMethod
    fun checkVpnActive(promise: Promise) {
        try {
            // isVpnActive already catches its own errors; the catch below covers
            // connectivityManager() failing.
            promise.resolve(isVpnActive(connectivityManager()))
        } catch (e: Exception) {
            logWarn("checkVpnActive() failed: ${e.message}")
            // Resolves false instead of rejecting, so JavaScript always receives a boolean.
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun connectToBadge(ssidPrefix: String, passphrase: String, promise: Promise) {
        log("====================================================")
        log("connectToBadge()")
        log("SSID prefix = '$ssidPrefix'")
        log("====================================================")

        // WifiNetworkSpecifier, used below, exists only from API 29 (Q).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            promise.reject(
                "UNSUPPORTED",
                "CIRQ Wi-Fi requires Android 10 or newer."
            )
            return
        }

        val cm = try {
            connectivityManager()
        } catch (e: Exception) {
            promise.reject("CONNECT_ERROR", e.message ?: "ConnectivityManager unavailable")
            return
        }

        // If we already have a Wi-Fi network, verify it's still alive before returning.
        val existing = badgeNetwork
        // A previously granted network is reused if it still reports Wi-Fi transport. The SSID
        // prefix and passphrase of this call are not compared with it.
        if (existing != null) {
            val caps = cm.getNetworkCapabilities(existing)
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                log("Android already has a suitable Wi-Fi network.")
                log("Using recovered network: $existing")
                promise.resolve("connected")
                return
            }
            // A network that lost Wi-Fi transport or has no capabilities is dropped, so a fresh
            // request follows.
            badgeNetwork = null
        }

        // Request a new network.
        synchronized(networkLock) {
            // A second caller joins the running attempt instead of starting one. Its own prefix
            // and passphrase are ignored.
            if (connectionInProgress) {
                log("Connection already in progress.")
                // Wait for the pending attempt and report its outcome to this caller.
                Thread {
                    // Returns as soon as the first attempt sets badgeNetwork or clears
                    // connectionInProgress, or after the wait limit.
                    val net = waitForBadgeNetwork()
                    if (net != null) {
                        log("Existing connection finished: $net")
                        promise.resolve("connected")
                    } else {
                        promise.reject("UNAVAILABLE", "CIRQ Wi-Fi connection did not become available.")
                    }
                }.start()
                return
            }
            // Claiming the attempt under the lock keeps two concurrent calls from both getting
            // past the check above.
            connectionInProgress = true
        }

        // Bumping the generation before the old callback is unregistered makes any late event from
        // it fail its generation check. The captured generation ties the new callback to this
        // attempt.
        callbackGeneration++
        val generation = callbackGeneration

        // Unregistering the previous callback also withdraws its network request.
        networkCallback?.let {
            try {
                cm.unregisterNetworkCallback(it)
            } catch (e: Throwable) {
                logWarn("Could not unregister old callback: ${e.message}")
            }
        }

        networkCallback = null
        badgeNetwork = null

        // PATTERN_PREFIX matches any SSID that starts with ssidPrefix; for example, "AB" matches
        // "AB12" but not "XAB". The builder throws on input it rejects, and the catch turns that
        // into SPECIFIER_ERROR.
        val wifiSpecifier = try {
            WifiNetworkSpecifier.Builder()
                .setSsidPattern(
                    PatternMatcher(
                        ssidPrefix,
                        PatternMatcher.PATTERN_PREFIX
                    )
                )
                .setWpa2Passphrase(passphrase)
                .build()
        } catch (e: Exception) {
            // Every early failure releases the claim and notifies. Without this,
            // connectionInProgress would stay true, and every later connectToBadge would only wait
            // for an attempt that never ends.
            synchronized(networkLock) {
                connectionInProgress = false
                networkLock.notifyAll()
            }
            promise.reject("SPECIFIER_ERROR", e.message ?: "Failed to create Wi-Fi specifier")
            return
        }

        val request = try {
            // NetworkRequest.Builder includes the INTERNET capability by default. Removing it lets
            // an access point without internet access satisfy the request.
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(wifiSpecifier)
                .build()
        } catch (e: Exception) {
            synchronized(networkLock) {
                connectionInProgress = false
                networkLock.notifyAll()
            }
            promise.reject("REQUEST_BUILD_ERROR", e.message ?: "Failed to build NetworkRequest")
            return
        }

        // Local to this attempt and captured by the callback, so only the first of onAvailable or
        // onUnavailable settles the promise.
        var promiseSettled = false

        val callback = object : ConnectivityManager.NetworkCallback() {

            override fun onAvailable(network: Network) {
                log("====================================================")
                log("CIRQ onAvailable()")
                log("network=$network")
                log("generation=$generation")
                log("currentGeneration=$callbackGeneration")
                log("====================================================")

                // Events for a superseded attempt (a newer connect or a disconnect has run) are
                // ignored entirely.
                if (generation != callbackGeneration) return

                // After the promise is settled, later onAvailable calls for this request leave
                // badgeNetwork unchanged.
                if (promiseSettled) return

                // Set before notifyAll below, so woken waiters see the network when they re-check.
                badgeNetwork = network
                log("badgeNetwork saved successfully.")
                log("Network details: ${describeNetwork(cm, network)}")

                synchronized(networkLock) {
                    connectionInProgress = false
                    networkLock.notifyAll()
                }

                if (!promiseSettled) {
                    promiseSettled = true
                    promise.resolve("connected")
                }
            }

            // Reached when the request cannot be met within the timeout passed to requestNetwork.
            override fun onUnavailable() {
                log("====================================================")
                log("CIRQ onUnavailable()")
                log("====================================================")

                if (generation != callbackGeneration) return
                if (promiseSettled) return
                promiseSettled = true

                badgeNetwork = null

                synchronized(networkLock) {
                    connectionInProgress = false
                    networkLock.notifyAll()
                }

                // Diagnostics are logged before the rejection, while the failure state is still
                // current.
                dumpNetworkDiagnostics()

                promise.reject("UNAVAILABLE", "CIRQ Badge Wi-Fi network was not found.")
            }

            // The callback stays registered after a loss. badgeNetwork is cleared only if it is
            // the lost network, but the in-progress flag is ended either way so waiters stop.
            override fun onLost(network: Network) {
                log("CIRQ onLost(): network=$network")

                if (generation != callbackGeneration) return

                if (badgeNetwork == network) {
                    badgeNetwork = null
                    log("badgeNetwork cleared.")
                }

                synchronized(networkLock) {
                    connectionInProgress = false
                    networkLock.notifyAll()
                }
            }

            // Only logged; badgeNetwork stays set until onLost.
            override fun onLosing(network: Network, maxMsToLive: Int) {
                log("onLosing(): network=$network maxMsToLive=$maxMsToLive")
            }

            // Only logged; interface and address changes do not affect stored state.
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                val interfaceName = linkProperties.interfaceName
                val addresses = linkProperties.linkAddresses

                log(
                    "onLinkPropertiesChanged(): " +
                    "network=$network " +
                    "interface=$interfaceName " +
                    "addresses=$addresses"
                )
            }

            // Only logged. The generation check just suppresses the extra log line for superseded
            // callbacks.
            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities
            ) {
                log("onCapabilitiesChanged(): network=$network capabilities=$capabilities")

                if (generation != callbackGeneration) return

                if (network == badgeNetwork) {
                    log("badgeNetwork refreshed = $network")
                }
            }
        }

        // Stored before requestNetwork so that a disconnect or the next connect can unregister it.
        networkCallback = callback

        try {
            log("Calling requestNetwork()...")
            // The timeout form of requestNetwork delivers onUnavailable when it expires, which is
            // what settles a failed attempt.
            cm.requestNetwork(request, callback, NETWORK_WAIT_TIMEOUT_MS.toInt())
            log("requestNetwork() returned successfully.")
        } catch (e: Exception) {
            // After this rejection, execution still reaches the delayed snapshot below, which will
            // log diagnostics because badgeNetwork stays null.
            networkCallback = null
            badgeNetwork = null
            synchronized(networkLock) {
                connectionInProgress = false
                networkLock.notifyAll()
            }
            promise.reject("CONNECT_ERROR", e.message ?: "Failed to request CIRQ Wi-Fi")
        }

        // Diagnostic snapshot only — does NOT reject the promise.
        // The connectivity manager handles expiry.
        mainHandler.postDelayed({
            // Runs on the main thread 16000 ms later. It dumps diagnostics only if this attempt is
            // still the current generation and no network was obtained.
            if (generation == callbackGeneration && badgeNetwork == null) {
                // Integer division: 15000 / 1000 logs as 15.
                log("${NETWORK_WAIT_TIMEOUT_MS/1000}-second diagnostic snapshot: badgeNetwork == null")
                dumpNetworkDiagnostics()
            }
        }, NETWORK_WAIT_TIMEOUT_MS + 1000L)
    }

    @ReactMethod
    fun disconnect(promise: Promise) {
        log("disconnect()")
        // Makes every callback of the current attempt ignore later events.
        callbackGeneration++

        val cm = connectivityManager()
        networkCallback?.let {
            try {
                cm.unregisterNetworkCallback(it)
            } catch (e: Throwable) {
                logWarn("Failed to unregister callback: ${e.message}")
            }
        }

        // Cleared even if unregistering failed, so the next connect starts fresh.
        networkCallback = null
        badgeNetwork = null

        // Wakes any thread blocked in waitForBadgeNetwork, which then returns null.
        synchronized(networkLock) {
            connectionInProgress = false
            networkLock.notifyAll()
        }
        try {
            // Clears the process binding directly, without going through processBindings.
            cm.bindProcessToNetwork(null)
        } catch (e: Throwable) {
            logWarn("Could not clear process network binding: ${e.message}")
        }

        // Resolves true even when unregistering or unbinding failed, since those failures are only
        // logged.
        promise.resolve(true)
    }

    @ReactMethod
    fun isConnected(promise: Promise) {
        // Snapshot read once, so a concurrent clear cannot make it null between the check and the
        // use.
        val net = badgeNetwork
        if (net == null) {
            log("isConnected = FALSE: badgeNetwork == null")
            promise.resolve(false)
            return
        }
        try {
            val cm = connectivityManager()
            val caps = cm.getNetworkCapabilities(net)
            if (caps == null) {
                promise.resolve(false)
                return
            }
            // Only Wi-Fi transport is checked, not the SSID.
            val isWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            log("isConnected network=$net WIFI=$isWifi")
            promise.resolve(isWifi)
        } catch (e: Exception) {
            logError("isConnected() failed", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun startBleForegroundService(promise: Promise) {
        try {
            val intent = Intent(reactContext, BleForegroundService::class.java)
            // From API 26, startForegroundService is the call that lets a service start as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.startForegroundService(intent)
            } else {
                reactContext.startService(intent)
            }
            promise.resolve(true)
        } catch (e: Exception) {
            logError("startBleForegroundService() failed", e)
            promise.reject("BLE_FOREGROUND_SERVICE_ERROR", e.message ?: "Failed to start BleForegroundService")
        }
    }

    @ReactMethod
    fun stopBleForegroundService(promise: Promise) {
        try {
            // Resolves true whether or not the service was running.
            reactContext.stopService(Intent(reactContext, BleForegroundService::class.java))
            promise.resolve(true)
        } catch (e: Exception) {
            logError("stopBleForegroundService() failed", e)
            promise.reject("BLE_FOREGROUND_SERVICE_ERROR", e.message ?: "Failed to stop BleForegroundService")
        }
    }

    @ReactMethod
    fun request(
        urlString: String,
        method: String,
        body: String?,
        promise: Promise
    ) {
        log("request(): $method $urlString")

        // The blocking wait and the network I/O run on this new thread, not on the caller's
        // thread.
        Thread {
            val cm = try {
                connectivityManager()
            } catch (e: Exception) {
                promise.reject("BADGE_FETCH_ERROR", e.message ?: "ConnectivityManager unavailable")
                return@Thread
            }

            // Blocks up to the wait limit when a connect is still pending; returns at once
            // otherwise.
            val network = waitForBadgeNetwork()

            if (network == null) {
                logError("request(): CIRQ network unavailable")
                promise.reject("BADGE_NOT_CONNECTED", "CIRQ Badge is not connected")
                return@Thread
            }

            log("request(): using Network=$network")

            // Validate network is still alive before binding.
            try {
                val caps = cm.getNetworkCapabilities(network)
                // Re-checked because the network returned above may already have been lost.
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    promise.reject("BADGE_NOT_CONNECTED", "CIRQ network is no longer available")
                    return@Thread
                }
            } catch (e: Exception) {
                promise.reject("BADGE_FETCH_ERROR", e.message ?: "Failed to inspect CIRQ network")
                return@Thread
            }

            // Tracks whether this call holds a counted binding, so finally releases only what was
            // taken.
            var processNetworkChanged = false
            var httpConnection: HttpURLConnection? = null

            try {
                log("Binding process to CIRQ network=$network")

                // Binding routes every new socket in the whole process through the badge network,
                // not just this thread's. So the binding must be released in finally, and
                // processNetworkChanged is set only after the bind returned true.
                val bound = bindProcessToBadge(cm, network)

                if (!bound) {
                    // The catch below recognizes a bind failure by this exact message text, and
                    // downloadToFile and uploadFile match the same text.
                    throw IOException("bindProcessToNetwork() returned false")
                }

                processNetworkChanged = true

                log("Process successfully bound to CIRQ network.")

                // A malformed URL throws here and is reported through the catch below.
                val url = URL(urlString)

                log("Opening ordinary HttpURLConnection...")

                httpConnection =
                    url.openConnection() as HttpURLConnection

                // Uppercasing turns "post" into "POST". HttpURLConnection throws ProtocolException
                // for methods outside its fixed set, such as PATCH.
                httpConnection.requestMethod = method.uppercase()
                httpConnection.connectTimeout = 5_000
                httpConnection.readTimeout = 10_000
                httpConnection.useCaches = false

                // Asks the server to close the socket after the response, so no kept-alive
                // connection is reused once this call's binding is released.
                httpConnection.setRequestProperty("Connection", "close")
                httpConnection.setRequestProperty("Content-Type", "application/json")

                // A body is sent only when it is non-empty and the method is not GET; a null or
                // empty body sends nothing.
                if (!body.isNullOrEmpty() && method.uppercase() != "GET") {
                    httpConnection.doOutput = true

                    httpConnection.outputStream.use { stream ->
                        stream.write(body.toByteArray(Charsets.UTF_8))
                        stream.flush()
                    }
                }

                log("Waiting for HTTP response...")

                // Reading the status sends the request and waits for the reply, within the 5000 ms
                // connect and 10000 ms read limits.
                val responseCode = httpConnection.responseCode
                log("HTTP status=$responseCode")

                // Status 400 and above is read from errorStream, which can be null and then gives
                // "". HTTP errors still resolve: a 404 resolves as status 404 with its body, so
                // JavaScript must check status.
                val responseStream = if (responseCode >= 400) {
                    httpConnection.errorStream
                } else {
                    httpConnection.inputStream
                }

                val responseText =
                    responseStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

                log("Response length=${responseText.length}")

                val result = WritableNativeMap()

                result.putInt("status", responseCode)
                result.putString("body", responseText)

                promise.resolve(result)

            } catch (e: Exception) {
                logError("BADGE HTTP REQUEST FAILED", e)

                // A bind failure is recognized only by the message text thrown above.
                val bindFailed =
                    e.message?.contains("bindProcessToNetwork() returned false") == true

                val vpnActive = isVpnActive(cm)

                // Any failure while a VPN is up is reported as VPN_BLOCKING, including errors that
                // came from the badge itself.
                val vpnBlock = bindFailed || vpnActive

                if (vpnBlock) {
                    logWarn("Request blocked (bindRejected=$bindFailed, vpnActive=$vpnActive). bindProcessToNetwork() cannot bypass a VPN unless the VPN app itself called allowBypass(), or the VPN is currently reconnecting/in lockdown.")
                    promise.reject(
                        "VPN_BLOCKING",
                        "Активен VPN, который перехватывает трафик и не позволяет приложению обращаться к локальной сети эмблемы. Отключите VPN или добавьте приложение в исключения (Split tunneling / Bypass) в настройках VPN."
                    )
                } else {
                    promise.reject("BADGE_FETCH_ERROR", e.message ?: "Badge request failed")
                }

            } finally {
                // The connection is closed before the binding is released.
                httpConnection?.disconnect()

                if (processNetworkChanged) {
                    try {
                        releaseProcessBinding(cm)
                        log("Process network binding cleared.")
                    } catch (e: Throwable) {
                        logWarn(
                            "Failed to clear process network binding: ${e.message}"
                        )
                    }
                }
            }

        }.start()
    }
    @ReactMethod
    fun downloadToFile(urlString: String, destPath: String, promise: Promise) {
        log("downloadToFile(): $urlString -> $destPath")
        Thread {
            val cm = try {
                connectivityManager()
            } catch (e: Exception) {
                promise.reject("BADGE_FETCH_ERROR", e.message ?: "ConnectivityManager unavailable")
                return@Thread
            }
            // Unlike request, the returned network's capabilities are not re-checked before
            // binding.
            val network = waitForBadgeNetwork()
            if (network == null) {
                promise.reject("BADGE_NOT_CONNECTED", "CIRQ Badge is not connected")
                return@Thread
            }
            var connection: HttpURLConnection? = null
            var bound = false
            try {
                // bound stays false if this call throws, so finally does not release a binding
                // that was never counted.
                bound = bindProcessToBadge(cm, network)
                if (!bound) throw IOException("bindProcessToNetwork() returned false")
                connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 5_000
                    readTimeout = 15_000
                    useCaches = false
                }
                val responseCode = connection.responseCode
                // Only 2xx responses are saved. For example, 404 rejects with "HTTP 404" and
                // writes no file.
                if (responseCode in 200..299) {
                    val destFile = File(destPath)
                    // Missing parent folders are created; an existing file at destPath is
                    // overwritten, because FileOutputStream truncates it.
                    destFile.parentFile?.mkdirs()
                    connection.inputStream.use { input ->
                        destFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                    log("downloadToFile(): saved ${destFile.length()} bytes to $destPath")
                    promise.resolve(destPath)
                } else {
                    promise.reject("BADGE_FETCH_ERROR", "HTTP $responseCode")
                }
            } catch (e: Exception) {
                logError("downloadToFile() FAILED", e)
                val bindRejected = e.message?.contains("bindProcessToNetwork() returned false") == true
                val vpnActive = isVpnActive(cm)
                val vpnBlock = bindRejected || vpnActive
                if (vpnBlock) {
                    // Same VPN classification as request, with a shorter message.
                    promise.reject("VPN_BLOCKING", "Активен VPN, который перехватывает трафик и не позволяет приложению обращаться к локальной сети эмблемы.")
                } else {
                    promise.reject("BADGE_FETCH_ERROR", e.message ?: "Download failed")
                }
            } finally {
                connection?.disconnect()
                if (bound) {
                    try { releaseProcessBinding(cm) } catch (e: Throwable) {
                        logWarn("Failed to clear process network binding after downloadToFile(): ${e.message}")
                    }
                }
            }
        }.start()
    }

    private fun toLocalFilePath(uriString: String): String {
        return if (uriString.startsWith("file://")) {
            android.net.Uri.parse(uriString).path ?: uriString.removePrefix("file://")
        } else uriString
    }

    /**
     * The event name carries the upload id, so JavaScript listens for "BadgeUpload_" plus that id.
     * The value is a fraction from 0.0 to 1.0, and failures are only logged so the upload keeps
     * going.
     */
    private fun emitProgress(uploadId: String, progress: Double) {
        try {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("BadgeUpload_$uploadId", progress)
        } catch (e: Throwable) {
            logWarn("Failed to emit upload progress: ${e.message}")
        }
    }

    // Diagnostic helper: expose full network and Wi-Fi layer state for inspection.
    // This method returns diagnostic data; it does not affect VPN handling in any way.
    @ReactMethod
    fun getDiagnostics(promise: Promise) {
        // Each field is read separately; only a failure outside the inner try blocks rejects the
        // whole call.
        try {
            val cm = connectivityManager()
            val wm = wifiManager()
            val map = WritableNativeMap()

            map.putInt("androidSdk", Build.VERSION.SDK_INT)
            map.putString("androidRelease", Build.VERSION.RELEASE)
            map.putString("manufacturer", Build.MANUFACTURER)
            map.putString("model", Build.MODEL)

            // Check VPN presence as part of diagnostics
            map.putBoolean("vpnActive", isVpnActive(cm))

            // WifiManager base info
            map.putBoolean("wifiManagerAvailable", wm != null)
            if (wm != null) {
                try {
                    map.putBoolean("wifiEnabled", wm.isWifiEnabled)
                } catch (e: Exception) { map.putBoolean("wifiEnabled", false) }
                // STA concurrency can only be queried on API 31+; reported as null below that.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    // Reported as null rather than false below API 31, so "unknown" stays distinct
                    // from "unsupported".
                    map.putNull("staConcurrencySupported")
                } else {
                    try {
                        map.putBoolean("staConcurrencySupported",
                            wm.isStaConcurrencyForLocalOnlyConnectionsSupported)
                    } catch (e: Exception) { map.putNull("staConcurrencySupported") }
                }
            }

            // Badge network state
            val net = badgeNetwork
            // badgeNetwork and badgeIsWifi are present only when a network is stored.
            map.putBoolean("badgeNetworkExists", net != null)
            if (net != null) {
                val caps = cm.getNetworkCapabilities(net)
                map.putString("badgeNetwork", net.toString())
                map.putString("badgeCapabilities", caps?.toString())
                map.putBoolean("badgeIsWifi", caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true)
            }

            // Active network state
            val active = cm.activeNetwork
            map.putString("activeNetwork", active?.toString())
            if (active != null) {
                val caps = cm.getNetworkCapabilities(active)
                map.putString("activeCapabilities", caps?.toString())
            }

            // Process binding state
            try {
                // Shows the current process binding, which may belong to an in-flight request,
                // download or upload.
                val bound = cm.boundNetworkForProcess
                map.putString("processBoundNetwork", bound?.toString())
            } catch (e: Exception) { map.putNull("processBoundNetwork") }

            log("getDiagnostics() = $map")
            promise.resolve(map)
        } catch (e: Exception) {
            logError("getDiagnostics() failed", e)
            promise.reject("DIAGNOSTICS_ERROR", e.message ?: "Diagnostics failed")
        }
    }

    @ReactMethod
    fun uploadFile(
        urlString: String,
        fileUri: String,
        filename: String,
        mimeType: String,
        extraFields: ReadableMap,
        uploadId: String,
        thumbnailUri: String?,
        thumbnailFilename: String?,
        promise: Promise
    ) {
        log("uploadFile(): $urlString")

        // Same thread, wait and bind sequence as request, but without the capability re-check.
        Thread {
            val cm = try {
                connectivityManager()
            } catch (e: Exception) {
                promise.reject("UPLOAD_ERROR", e.message ?: "ConnectivityManager unavailable")
                return@Thread
            }

            val network = waitForBadgeNetwork()
            if (network == null) {
                promise.reject("BADGE_NOT_CONNECTED", "CIRQ Badge is not connected")
                return@Thread
            }

            var connection: HttpURLConnection? = null
            var outputStream: java.io.OutputStream? = null
            var bound = false

            try {
                log("Binding process to CIRQ network=$network for upload")
                bound = bindProcessToBadge(cm, network)
                if (!bound) throw IOException("bindProcessToNetwork() returned false")
                log("Process successfully bound for upload.")

                // The boundary is made from the current time in milliseconds and is reused in
                // every part delimiter below.
                val boundary = "CIRQBoundary${System.currentTimeMillis()}"
                connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10_000
                    readTimeout = 180_000
                    useCaches = false
                    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    // Chunked mode streams the body in 64 KiB chunks without knowing its total
                    // length, so the file is not buffered in memory.
                    setChunkedStreamingMode(64 * 1024)
                }

                // Kept in a var so finally can close it after a mid-write failure; it is set to
                // null once it closes normally.
                outputStream = connection.outputStream
                val out = outputStream

                // The "_fileField" entry only names the file part (default "file") and is not sent
                // as a field.
                val fileFieldName = when {
                    extraFields.hasKey("_fileField") -> extraFields.getString("_fileField") ?: "file"
                    else -> "file"
                }

                val fieldsIterator = extraFields.keySetIterator()
                while (fieldsIterator.hasNextKey()) {
                    val key = fieldsIterator.nextKey()
                    if (key == "_fileField") continue
                    // Entries whose string value is null are skipped.
                    val value = extraFields.getString(key) ?: continue
                    // Each text field is written as a delimiter line, a Content-Disposition
                    // header, a blank line, then the raw value and CRLF. Kotlin's toByteArray uses
                    // UTF-8.
                    out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$key\"\r\n\r\n$value\r\n".toByteArray())
                }

                // This header ends with the blank line. The CRLF that ends the file data is
                // written at the start of the next delimiter, below.
                out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$fileFieldName\"; filename=\"$filename\"\r\nContent-Type: $mimeType\r\n\r\n".toByteArray())

                val inputStream = if (fileUri.startsWith("content://")) {
                    reactContext.contentResolver.openInputStream(android.net.Uri.parse(fileUri))
                        ?: throw IOException("Cannot open URI: $fileUri")
                } else {
                    java.io.FileInputStream(toLocalFilePath(fileUri))
                }

                // -1 means the size is unknown, which turns progress events off.
                val fileSize: Long = try {
                    if (fileUri.startsWith("content://")) {
                        reactContext.contentResolver.openAssetFileDescriptor(
                            android.net.Uri.parse(fileUri), "r"
                        )?.use { it.length } ?: -1L
                    } else {
                        java.io.File(toLocalFilePath(fileUri)).length()
                    }
                } catch (e: Exception) { -1L }

                var totalBytesWritten = 0L
                var lastReportedProgress = -1
                val bufferSize = 64 * 1024

                inputStream.use { input ->
                    val buffer = ByteArray(bufferSize)
                    var bytesRead: Int
                    // read may return fewer bytes than the buffer size; only bytesRead bytes are
                    // written.
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        out.write(buffer, 0, bytesRead)
                        totalBytesWritten += bytesRead
                        if (fileSize > 0) {
                            // Example: fileSize 1000000 and 196608 bytes written gives 19 percent,
                            // and the event value is 0.196608. Events go out only when the whole
                            // percent changes, so there are at most one per percent.
                            val progressPercent = (totalBytesWritten * 100 / fileSize).toInt()
                            if (progressPercent != lastReportedProgress) {
                                emitProgress(uploadId, totalBytesWritten.toDouble() / fileSize.toDouble())
                                lastReportedProgress = progressPercent
                            }
                        }
                    }
                }

                // Optional extra file part: thumbnail (only sent when uri is provided).
                if (!thumbnailUri.isNullOrEmpty()) {
                    // The thumbnail part always gets Content-Type image/jpeg, and "thumbnail.jpg"
                    // when no filename is given. Its leading CRLF ends the file data.
                    out.write("\r\n--$boundary\r\nContent-Disposition: form-data; name=\"thumbnail\"; filename=\"${thumbnailFilename ?: "thumbnail.jpg"}\"\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray())
                    val thumbStream = if (thumbnailUri.startsWith("content://")) {
                        reactContext.contentResolver.openInputStream(android.net.Uri.parse(thumbnailUri))
                            ?: throw IOException("Cannot open thumbnail URI: $thumbnailUri")
                    } else {
                        java.io.FileInputStream(toLocalFilePath(thumbnailUri))
                    }
                    thumbStream.use { it.copyTo(out) }
                }

                // The closing delimiter carries the trailing "--" and ends the multipart body.
                out.write("\r\n--$boundary--\r\n".toByteArray())
                out.flush()
                // The output is closed before reading the response, which finishes the chunked
                // body.
                out.close()
                // Cleared so finally does not close the stream a second time.
                outputStream = null

                log("Waiting for upload response...")
                val responseCode = connection.responseCode
                log("Upload HTTP status=$responseCode")

                // As in request, HTTP error statuses resolve with their body rather than reject.
                val responseText = (if (responseCode < 400) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

                val result = WritableNativeMap()
                result.putInt("status", responseCode)
                result.putString("body", responseText)
                promise.resolve(result)

            } catch (e: Exception) {
                logError("UPLOAD FAILED", e)
                val bindRejected = e.message?.contains("bindProcessToNetwork() returned false") == true
                val vpnActive = isVpnActive(cm)
                val vpnBlock = bindRejected || vpnActive
                if (vpnBlock) {
                    logWarn("Upload blocked (bindRejected=$bindRejected, vpnActive=$vpnActive).")
                    promise.reject("VPN_BLOCKING", "Активен VPN, который перехватывает трафик и не позволяет приложению обращаться к локальной сети эмблемы. Отключите VPN или добавьте приложение в исключения (Split tunneling / Bypass) в настройках VPN.")
                } else {
                    promise.reject("UPLOAD_ERROR", e.message ?: "Upload failed")
                }
            } finally {
                // runCatching keeps a close failure from replacing the exception being handled or
                // skipping the cleanup below.
                runCatching { outputStream?.close() }
                connection?.disconnect()
                if (bound) {
                    try { releaseProcessBinding(cm); log("Process network binding cleared after upload.") }
                    catch (e: Throwable) { logWarn("Failed to clear process binding after upload: ${e.message}") }
                }
            }
        }.start()
    }
}
