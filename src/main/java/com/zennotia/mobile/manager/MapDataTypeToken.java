/*
 * Gson TypeToken subclass capturing Map<String, Object>, so that generic type is available at
 * runtime.
 */
package com.zennotia.mobile.manager;

import java.util.Map;

import com.google.gson.reflect.TypeToken;

class MapDataTypeToken extends TypeToken<Map<String, Object>>
{
}
