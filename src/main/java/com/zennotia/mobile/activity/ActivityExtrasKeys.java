/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.zennotia.mobile.activity;

public final class ActivityExtrasKeys {}
