package com.zennotia.mobile.activity.fragment;

import java.util.Map;

import tc.a_2;

/**
 * Binds a_2's type argument to Map<String, Object> in a named subclass.
 */
class ObjectMapTypeToken extends a_2<Map<String, Object>> {
}
