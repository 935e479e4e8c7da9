/*
 * Empty marker interface, marked deprecated, that declares no members.
 */
package com.zennotia.mobile.ui;

@Deprecated()
public interface LegacyMarker {
}
