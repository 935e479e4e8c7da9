package com.zennotia.mobile.activity;

/**
 * Rent item detail opened as a recommended item: the same screen as RentItemDetailActivity3,
 * whose title then reads "推薦物件 - " followed by the item name.
 */
public class RentItemDetailActivity3Ext extends RentItemDetailActivity3 {
}
