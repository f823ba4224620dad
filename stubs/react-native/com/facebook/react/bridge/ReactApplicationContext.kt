// Stand-in for React Native's ReactApplicationContext: the Android application context that the
// host hands to native modules. Its JavaScript side is whatever the host registers as the
// receiver of device events.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    @Volatile var deviceEventReceiver: DeviceEventManagerModule.RCTDeviceEventEmitter? = null

    fun <T> getJSModule(type: Class<T>): T =
        type.cast(deviceEventReceiver ?: throw IllegalStateException("No JavaScript side registered"))
}
