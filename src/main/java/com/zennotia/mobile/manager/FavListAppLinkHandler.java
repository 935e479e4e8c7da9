/*
 * Parses favorite-list app links whose path after "/applink" is "/favorite/list/{category}",
 * accepting only the categories sell, rent, nc and community, and builds link data keyed by
 * category with the provider's login token.
 */
package com.zennotia.mobile.manager;

import com.zennotia.mobile.data.AppFunc;
import com.zennotia.mobile.data.FavListAppLinkData;
import com.zennotia.mobile.data.IAppLinkDataProvider;

import java.util.Arrays;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FavListAppLinkHandler extends AppLinkHandler<FavListAppLinkData> {
    //{a}://favorite/list/{category}
    public final Logger logger = LoggerFactory.getLogger(FavListAppLinkHandler.class);

    public String category;
    public String loginToken;

    public FavListAppLinkHandler(IAppLinkDataProvider provider){
        super(provider);
    }

    @Override
    public boolean parsePath() {
        if(!matchesPrefix("/favorite/list")){
            return false;
        }
        // After both prefixes are consumed the path is "/sell" for a sell link, and removing the
        // first slash leaves "sell"; extra segments, as in "/sell/x", fail the category check.
        category = super.getPath().replaceFirst("/","");
        List<String> validCategories = Arrays.asList("sell","rent","nc","community");
        if(!validCategories.contains(category)){
            return false;
        }
        loginToken = provider.loginToken();
        return true;
    }

    @Override
    public FavListAppLinkData createAppLinkData() {
        if(StringUtils.isEmpty(category)) return null;
        // The redirect URL is the remaining path, for example "/sell", and the key becomes
        // "favorite_list_sell".
        String redirectUrl = getPath();
        String key = String.format("favorite_list_%s", category);
        FavListAppLinkData data = new FavListAppLinkData(redirectUrl, key);
        data.setLoginToken(loginToken);
        return data;
    }

    @Override
    public AppFunc resolveFunc() {
        return AppFunc.favls;
    }

    @Override
    public String toString(){
        return ReflectionToStringBuilder.toString(this);
    }
}
