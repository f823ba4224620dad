package com.calrodor.cirqapp

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

// The app's React Native package: the host asks it for the native modules it offers.
class BadgeApiPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(BadgeApiModule(reactContext))
}
