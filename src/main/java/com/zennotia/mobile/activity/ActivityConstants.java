/*
 * Empty final class with no fields, constants or methods.
 */
package com.zennotia.mobile.activity;

public final class ActivityConstants {}
