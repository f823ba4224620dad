// Stand-in for React Native's ReadableMap: a map that JavaScript hands to native code.
package com.facebook.react.bridge

interface ReadableMap {
    fun hasKey(name: String): Boolean
    fun getString(name: String): String?
    fun keySetIterator(): ReadableMapKeySetIterator
}

interface ReadableMapKeySetIterator {
    fun hasNextKey(): Boolean
    fun nextKey(): String
}
