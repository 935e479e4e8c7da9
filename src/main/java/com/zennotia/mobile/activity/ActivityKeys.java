/*
 * Empty final class in the activity package; it declares no members.
 */
package com.zennotia.mobile.activity;

public final class ActivityKeys {}
