package com.nornevik.util

import org.json.JSONObject

/**
 * A convenience function for [JSONObject] that returns null if a JSON key does not exist.
 * @param name The key to attempt to retrieve.
 * @return The value associated with [name].
 */
fun JSONObject.getNullableString(name: String): String? {
    // A key that is present but holds JSON null also yields null, instead of the text "null" that
    // getString would return.
    return if (has(name) && !isNull(name)) {
        getString(name)
    } else {
        null
    }
}


/**
 * Converts any byte array into a readable hex string.
 * @return A String representation of the byte array.
 */
fun ByteArray.toHex(): String =
    joinToString("") { "%02x".format(it) }
