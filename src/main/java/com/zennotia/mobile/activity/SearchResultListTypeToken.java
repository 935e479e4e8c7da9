package com.zennotia.mobile.activity;

import com.zennotia.mobile.data.ItemSearchResult;

import java.util.List;
import com.google.gson.reflect.TypeToken;

/**
 * Binds TypeToken to List<ItemSearchResult>; declares nothing else.
 */
class SearchResultListTypeToken extends TypeToken<List<ItemSearchResult>> {

}
