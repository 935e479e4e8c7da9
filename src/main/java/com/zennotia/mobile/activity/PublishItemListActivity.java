/*
 * Subclass that adds no members, so it runs SellItemListActivity3 unchanged under its own activity
 * class.
 */
package com.zennotia.mobile.activity;

public class PublishItemListActivity extends SellItemListActivity3 {}
