/*
 * Declares an empty final class with no fields or methods.
 */
package com.zennotia.mobile.ui;

public final class ReservedMarker {}
