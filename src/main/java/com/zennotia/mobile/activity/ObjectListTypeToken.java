package com.zennotia.mobile.activity;

import java.util.ArrayList;

import tc.a_2;

class ObjectListTypeToken extends a_2<ArrayList<Object>> {
}
