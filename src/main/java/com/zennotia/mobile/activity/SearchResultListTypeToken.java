package com.zennotia.mobile.activity;

import com.zennotia.mobile.data.ItemSearchResult;

import java.util.List;

/**
 * Binds tc.a_2 to List<ItemSearchResult>; declares nothing else.
 */
class SearchResultListTypeToken extends tc.a_2<List<ItemSearchResult>> {

}
