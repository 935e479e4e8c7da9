package com.zennotia.mobile.activity;

/**
 * Sell item detail opened as a recommended item: the same screen as SellItemDetailActivity3,
 * whose title then reads "推薦物件 - " followed by the item name.
 */
public class SellItemDetailActivity3Ext extends SellItemDetailActivity3 {
}
