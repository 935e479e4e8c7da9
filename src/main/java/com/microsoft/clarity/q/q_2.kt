package com.microsoft.clarity.q

import org.json.JSONArray
import org.json.JSONException

internal object q_2 {
    fun a(string: String): String {
        // Backslashes go first so the ones added for quotes are not doubled again: a"b becomes
        // a\"b.
        return string
            .replace("\\", "\\\\") // Escape backslashes first
            .replace("\"", "\\\"") // Escape double quotes
            .replace("\r\n", " ") // Replace newlines with space
            .replace("\n", " ") // Replace newlines with space
    }

    @Throws(JSONException::class)
    fun a(jsonArray: JSONArray?): Set<String> {
        // Null and empty arrays both give an empty set; duplicate strings collapse.
        if (jsonArray == null || jsonArray.length() == 0) return emptySet()

        val set = mutableSetOf<String>()
        for (i in 0 until jsonArray.length()) {
            set.add(jsonArray.getString(i))
        }
        return set
    }
}
