// Stand-in for React Native's ReactMethod annotation: marks the methods that JavaScript may call.
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
