/*
 * Recognizes app links under "/mapsearch" for the mapsearch function and accepts them only when
 * the rest of the path contains "sell". It then wraps that path in MapSearchAppLinkData.
 */
package com.zennotia.mobile.manager;

import com.zennotia.mobile.data.AppFunc;
import com.zennotia.mobile.data.IAppLinkDataProvider;
import com.zennotia.mobile.data.MapSearchAppLinkData;

import org.apache.commons.lang3.StringUtils;

public class MapSearchLinkHandler extends AppLinkHandler<MapSearchAppLinkData>
{

    public MapSearchLinkHandler(IAppLinkDataProvider data)
    {
        super(data);
    }

    public boolean sellSearch;


    private String getSearchPath()
    {
        return "/mapsearch";
    }


    @Override
    public AppFunc resolveFunc()
    {
        return AppFunc.mapsearch;
    }

    @Override
    public boolean parsePath()
    {
        if(!consumePrefix(getSearchPath(), false))
        {
            return false;
        }

        // Reset on every parse. The check is a plain substring search, so "sell" anywhere in the
        // remaining path, such as /sell or /reseller, sets it.
        sellSearch = false;
        String path = getPath();
        if(StringUtils.isNotEmpty(path))
        {
            int index = path.indexOf("sell");
            sellSearch = index != -1;
        }


        return sellSearch;
    }

    /**
     * Depends on parsePath having set sellSearch first; otherwise it returns null.
     */
    @Override
    public MapSearchAppLinkData createAppLinkData()
    {
        // 目前只支援 查賣
        if(sellSearch)
        {
            return new MapSearchAppLinkData(getPath());
        }
        return null;
    }
}
