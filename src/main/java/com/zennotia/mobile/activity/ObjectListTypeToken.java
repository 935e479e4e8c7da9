/*
 * Gson TypeToken subclass that captures the generic type ArrayList<Object> for deserialization.
 */
package com.zennotia.mobile.activity;

import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;

class ObjectListTypeToken extends TypeToken<ArrayList<Object>> {
}
