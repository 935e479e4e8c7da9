package com.zennotia.mobile.util;

/**
 * Declares a final class with no fields or methods of its own.
 */
public final class EmptyUtilI {
}
