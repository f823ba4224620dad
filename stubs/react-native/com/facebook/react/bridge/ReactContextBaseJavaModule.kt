// Stand-in for React Native's ReactContextBaseJavaModule: a native module made on a React context.
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(context: ReactApplicationContext) : NativeModule
