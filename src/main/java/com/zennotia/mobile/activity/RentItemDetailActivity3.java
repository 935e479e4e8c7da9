/*
 * Rental detail screen: it reuses the sell detail screen and only reports the item type code "R".
 */
package com.zennotia.mobile.activity;

public class RentItemDetailActivity3 extends SellItemDetailActivity3 {
    @Override
    public String getItemTypeCode() { return "R"; }
}
