/*
 * Builds in-memory lists of map cities and map areas from the CityCenter and ZipcodeCenter tables,
 * naming each entry through RegionLookup, and keeps them for later calls. getCities and getAreas
 * query only while their list is empty, so clearCities and clearAreas are how a reload is forced.
 * findCityByName and findRootCity both search the list returned by getCities. The lists are
 * synchronized wrappers and are returned directly to callers.
 */
package com.zennotia.mobile.manager;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.zennotia.mobile.data.CityCenter;
import com.zennotia.mobile.data.MapAreaItem;
import com.zennotia.mobile.data.MapCityItem;
import com.zennotia.mobile.data.ZipcodeCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import region.RegionLookup;
import org.apache.commons.lang3.StringUtils;

public class MapRegionCache extends DbManagerBase
{
    public final Logger log = LoggerFactory.getLogger(MapRegionCache.class);

    public List<MapCityItem> cities = Collections.synchronizedList(new ArrayList<MapCityItem>());

    public List<MapAreaItem> areas = Collections.synchronizedList(new ArrayList<MapAreaItem>());

    public MapRegionCache(Context context)
    {
        super(context);
    }

    public void clearCities()
    {
        this.cities.clear();
    }

    public void clearAreas()
    {
        this.areas.clear();
    }

    public List<MapAreaItem> getAreas()
    {
        try
        {
            // Rows added before an exception stay in the list, and because the list is then
            // non-empty, later calls do not query again.
            if(areas.isEmpty())
            {
                Dao<ZipcodeCenter, Long> dao = getDbHelper().getDao(ZipcodeCenter.class);
                RegionLookup convertUtil = new RegionLookup();

                for (ZipcodeCenter zipcodeCenter : dao.queryForAll())
                {
                    String zipcode = zipcodeCenter.getZipcode();
                    // Index 0 of the lookup result is used as the city title and index 1 as the
                    // area title.
                    String[] cityAreaTitles = convertUtil.getZipcodeInfo(zipcode);
                    String mapCityTitle = cityAreaTitles[0];
                    String mapAreaTitle = cityAreaTitles[1];

                    MapAreaItem area = new MapAreaItem();

                    // Zipcodes whose lookup gives an empty title or the literal text "null" are
                    // left out of the list.
                    if(StringUtils.isEmpty(mapCityTitle) || StringUtils.isEmpty(mapAreaTitle)
                            || "null".equals(mapCityTitle) || "null".equals(mapAreaTitle))
                    {
                        continue;
                    }

                    area.setMapCityTitle(mapCityTitle);
                    area.setMapTitle(mapAreaTitle);
                    area.setLat(zipcodeCenter.getLat());
                    area.setLng(zipcodeCenter.getLng());
                    area.setZipcode(zipcode);

                    areas.add(area);
                }
            }
        }
        catch (Exception e)
        {
            // 啥都不用做，回傳目前有的就好了
        }

        return areas;
    }

    public MapCityItem findCityByName(String cityName)
    {
        List<MapCityItem> cities = this.getCities();

        for(MapCityItem city : cities)
        {
            // Compares against getCity, which getCities fills with the city id string, not with
            // the title from RegionLookup.
            if(city.getCity().equals(cityName))
            {
                return city;
            }
        }

        return null;
    }

    public List<MapCityItem> getCities()
    {
        try
        {
            if(this.cities.isEmpty())
            {
                Dao<CityCenter, Long> dao = getDbHelper().getDao(CityCenter.class);
                RegionLookup convertUtil = new RegionLookup();

                for(CityCenter cityCenter : dao.queryForAll())
                {
                    String cityId = cityCenter.getCityId();

                    MapCityItem city = new MapCityItem();
                    // cityId must parse as an integer; a non-numeric id throws and ends the load
                    // with only the cities read so far.
                    city.setMapTitle(convertUtil.getCityName(Integer.valueOf(cityId)));
                    city.setLat(cityCenter.getLat());
                    city.setLng(cityCenter.getLng());
                    city.setCity(cityId);

                    cities.add(city);
                }
            }
        }
        catch (Exception e)
        {
            // 啥都不用做，回傳目前有的就好了
        }
        return this.cities;
    }

    public MapCityItem findRootCity()
    {
        List<MapCityItem> cities = this.getCities();

        for(MapCityItem city : cities)
        {
            // The root entry is the one whose id is "0"; the method returns null if the table has
            // none.
            if(city.getCity().equals("0"))
            {
                return city;
            }
        }

        return null;
    }
}
