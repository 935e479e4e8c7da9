package com.zennotia.mobile.activity.fragment;

import java.util.Map;

import com.google.gson.reflect.TypeToken;

/**
 * Binds TypeToken's type argument to Map<String, Object> in a named subclass.
 */
class ObjectMapTypeToken extends TypeToken<Map<String, Object>> {
}
