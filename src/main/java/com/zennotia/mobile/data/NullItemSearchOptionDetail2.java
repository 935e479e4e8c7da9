package com.zennotia.mobile.data;

/**
 * Blank cell inserted among filter options to break their grid; it is shown empty and is not
 * selectable.
 */
public class NullItemSearchOptionDetail2 extends ItemSearchOptionDetail2 {
}
