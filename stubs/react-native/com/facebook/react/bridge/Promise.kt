// Stand-in for React Native's Promise (com.facebook.react:react-android), whose bridge needs JNI
// libraries that do not load on the JVM. The host implements it to receive a method's answer.
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
}
