package com.zennotia.mobile.activity;

import java.util.Map;

/**
 * Binds tc.a_2 to Map<String, Object>; declares nothing else.
 */
class MapTypeToken extends tc.a_2<Map<String, Object>> {
}
