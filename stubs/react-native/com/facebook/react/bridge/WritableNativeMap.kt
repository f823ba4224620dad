// Stand-in for React Native's WritableNativeMap: a map that native code hands to JavaScript,
// kept here in insertion order on the JVM.
package com.facebook.react.bridge

class WritableNativeMap : ReadableMap {
    private val entries = LinkedHashMap<String, Any?>()

    fun putInt(key: String, value: Int) { entries[key] = value }
    fun putString(key: String, value: String?) { entries[key] = value }
    fun putBoolean(key: String, value: Boolean) { entries[key] = value }
    fun putNull(key: String) { entries[key] = null }

    override fun hasKey(name: String): Boolean = entries.containsKey(name)
    override fun getString(name: String): String? = entries[name] as String?

    override fun keySetIterator(): ReadableMapKeySetIterator {
        val keys = entries.keys.toList().iterator()
        return object : ReadableMapKeySetIterator {
            override fun hasNextKey() = keys.hasNext()
            override fun nextKey() = keys.next()
        }
    }

    override fun toString(): String = entries.toString()
}
