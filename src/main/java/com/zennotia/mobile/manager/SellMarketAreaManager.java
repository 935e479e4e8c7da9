/*
 * Drives a three-step sell-market lookup against the API. sellMarket.operate.area.list picks the
 * area with the highest count and stores its zipcode, the areas JSON and the chosen area in
 * fields. sellMarket.get.potential.buyers then fetches a buyer count for a zipcode, and
 * sellMarket.get.area.analyze fetches the analysis. analyzeArea and getPotentialBuyers run the
 * area list first when given a null zipcode and continue with the stored zipcode.
 * fetchAreaAnalysis always runs the potential-buyers step before its own request, and each step
 * reports through its callback with an error message, an alert map or the data fields.
 */
package com.zennotia.mobile.manager;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiRequest.ApiCallback;
import com.zennotia.acmn.net.ApiResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.StringUtils;

public class SellMarketAreaManager extends DbManagerBase
{
    public final Logger log = LoggerFactory.getLogger(SellMarketAreaManager.class);
    /**
     * These three are written only by a successful area-list response. Until then they are the
     * empty string and an empty map, which fetchPotentialBuyers passes on as they are.
     */
    public String zipcode = "";
    public String areasJson = "";
    public Map<String, String> selectedArea = new HashMap<String, String>();

    public SellMarketAreaManager(Context context)
    {
        super(context);
    }


    public void analyzeArea(final String zipcode, final AreaAnalysisCallback callback)
    {
        // With a null zipcode the area list chooses it, and an error or alert from that step ends
        // the chain here.
        if(zipcode == null)
        {
            fetchAreaList(new AreaListCallback()
            {
                @Override
                public void onResult(String error, Map<String, String> alert, String areasJson, Map<String, String> selectedArea)
                {
                    if(!StringUtils.isEmpty(error))
                    {
                        callback.onResult(error, alert, null, null, null, null);
                        return;
                    }

                    if(alert != null)
                    {
                        callback.onResult(error, alert, null, null, null, null);
                        return;
                    }

                    // Reads the field rather than the null parameter; fetchAreaList assigns it
                    // before invoking this callback.
                    fetchAreaAnalysis(SellMarketAreaManager.this.zipcode, callback);
                }
            });
        }
        else
        {
            fetchAreaAnalysis(zipcode, callback);
        }
    }

    public void fetchAreaAnalysis(final String zipcode, final AreaAnalysisCallback callback)
    {
        // The buyer count is fetched first with the same zipcode, and the analysis request is sent
        // from its callback even when that step failed. Any error or alert from that step is only
        // reported once the analysis response arrives.
        this.getPotentialBuyers(zipcode, new PotentialBuyersCallback()
        {
            @Override
            public void onResult(String error, Map<String, String> alert, Integer count, String areasJson, Map<String, String> selectedArea)
            {
                Map<String, Object> para = new LinkedHashMap();
                para.put("zipcode", zipcode);
                ApiRequest apiRequest = new ApiRequest(new ApiCallback(SellMarketAreaManager.this.getContext())
                {
                    public void onError(String msg)
                    {
                        if(callback != null)
                        {
                            callback.onResult(msg, null, null, null, null, null);
                        }
                    }

                    @Override
                    public void onRequestFailed(ApiResponse response)
                    {
                        // A failed analysis request reports its own message, so an earlier
                        // potential-buyers error is not passed on in that case.
                        this.onError(response.getMessage());
                    }

                    @Override
                    public void onRequestSuccess(ApiResponse response)
                    {
                        try
                        {
                            if (!StringUtils.isEmpty(error))
                            {
                                this.onError(error);
                                return;
                            }

                            if ( alert != null)
                            {
                                callback.onResult(error, alert, null, null, null, null);
                                return;
                            }

                            JsonObject jsonData = (new JsonParser()).parse(response.getJsonData()).getAsJsonObject();
                            if (!jsonData.has("result"))
                            {
                                this.onError(getContext().getString(2131952194));
                                return;
                            }

                            String resultRet = jsonData.get("result").toString();
                            // A missing, empty or "[]" result is reported as an error; otherwise
                            // the result text is handed over raw as analysisJson.
                            if (!StringUtils.isEmpty(resultRet) && !resultRet.equals("[]"))
                            {
                                if(callback != null)
                                {
                                    // Combines the buyer count, areasJson and selectedArea from
                                    // the potential-buyers step with the analysis text.
                                    callback.onResult((String)null, (Map)null, count, areasJson, selectedArea, resultRet);
                                }

                            }
                            else
                            {
                                this.onError(getContext().getString(2131952194));
                            }
                        }
                        catch(Exception e)
                        {
                            this.onError(e.getMessage());
                        }
                    }
                }, "sellMarket.get.area.analyze", para);
                apiRequest.execute(new Void[0]);
            }
        });
    }

    public void getPotentialBuyers(final String zipcode, final PotentialBuyersCallback callback)
    {
        // Same null-zipcode handling as analyzeArea, ending at fetchPotentialBuyers instead of the
        // analysis request.
        if (zipcode == null)
        {
            this.fetchAreaList(new AreaListCallback()
            {
                @Override
                public void onResult(String errMsg, Map<String, String> alert, String areasJson, Map<String, String> selectedArea)
                {
                    if(!StringUtils.isEmpty(errMsg))
                    {
                        callback.onResult(errMsg, alert, null, null, null);
                        return;
                    }
                    if (alert != null)
                    {
                        callback.onResult(errMsg, alert, null, null, null);
                        return;
                    }
                    fetchPotentialBuyers(SellMarketAreaManager.this.zipcode, callback);
                }
            });
        }
        else
        {
            this.fetchPotentialBuyers(zipcode, callback);
        }
    }



    public void fetchPotentialBuyers(final String zipcode, final PotentialBuyersCallback callback)
    {
        Map<String, Object> para = new HashMap();
        para.put("zipcode", zipcode);
        ApiRequest apiRequest = new ApiRequest(new ApiCallback(this.getContext())
        {
            public void onError(String msg)
            {
                if(callback != null)
                {
                    callback.onResult(msg, null, null, null, null);
                }
            }

            @Override
            public void onRequestFailed(ApiResponse response)
            {
                this.onError(response.getMessage());
            }

            @Override
            public void onRequestSuccess(ApiResponse response)
            {
                try
                {
                    JsonObject jsonData = (new JsonParser()).parse(response.getJsonData()).getAsJsonObject();
                    if (!jsonData.has("result"))
                    {
                        this.onError(getContext().getString(2131952194));
                        return;
                    }

                    String resultRet = jsonData.get("result").toString();
                    // -1 marks an empty or "[]" result. A non-empty result must be an object with
                    // an integer potentialBuyers, otherwise the exception goes to onError.
                    Integer potentialBuyers = -1;
                    if (!StringUtils.isEmpty(resultRet) && !resultRet.equals("[]"))
                    {
                        potentialBuyers = jsonData.getAsJsonObject("result").get("potentialBuyers").getAsInt();
                    }

                    if(callback != null)
                    {
                        // areasJson and selectedArea come from the fields, not from this response,
                        // so they reflect the last area-list call.
                        callback.onResult((String)null, (Map)null, potentialBuyers, SellMarketAreaManager.this.areasJson, SellMarketAreaManager.this.selectedArea);
                    }
                }
                catch(Exception e)
                {
                    this.onError(e.getMessage());
                }
            }
        }, "sellMarket.get.potential.buyers", para);
        apiRequest.execute(new Void[0]);
    }

    public void fetchAreaList(final AreaListCallback callback)
    {
        Map<String, Object> para = new HashMap();
        ApiRequest apiRequest = new ApiRequest(new ApiCallback(this.getContext())
        {
            public void onError(String msg)
            {
                if(callback != null)
                {
                    callback.onResult(msg, null, null, null);
                }
            }

            @Override
            public void onRequestFailed(ApiResponse response)
            {
                this.onError(response.getMessage());
            }

            @Override
            public void onRequestSuccess(ApiResponse response)
            {
                try
                {
                    JsonObject jsonData = (new JsonParser()).parse(response.getJsonData()).getAsJsonObject();
                    // The result key is required even when status is false and the alert branch is
                    // taken.
                    if (!jsonData.has("result"))
                    {
                        this.onError(getContext().getString(2131952194));
                        return;
                    }

                    String alert;
                    if (jsonData.get("status").getAsBoolean())
                    {
                        // In this branch alert holds the result JSON text, which becomes
                        // areasJson. It is parsed as a list of cities, each with city, cityId and
                        // an area list whose entries carry name, zipcode and cnt.
                        alert = jsonData.get("result").toString();
                        Gson gson = new Gson();
                        List<Map<String, Object>> areaList = (List)gson.fromJson(alert.toString(), (new TypeToken<List<Map<String, Object>>>(){}).getType());
                        SellMarketAreaManager.this.log.warn("show data: " + areaList);
                        Map<String, String> targetArea = new LinkedHashMap();
                        String targetCity = null;
                        String targetAreaName = null;
                        int cityId = -1;
                        int targetCount = -1;
                        String zipcode = null;

                        Iterator cityIterator = areaList.iterator();

                        while(cityIterator.hasNext())
                        {
                            Map<String, Object> cityObj = (Map)cityIterator.next();
                            String city = (String)cityObj.get("city");
                            // Gson maps untyped JSON numbers to Double inside Map<String, Object>,
                            // so ids and counts are cast to Double and truncated, e.g. 7.0 becomes
                            // 7.
                            int cityIdTemp = ((Double)cityObj.get("cityId")).intValue();
                            List<Map> areas = (List)cityObj.get("area");
                            Iterator areaIterator = areas.iterator();

                            while(areaIterator.hasNext())
                            {
                                Map<String, Object> areaObj = (Map)areaIterator.next();
                                String areaName = (String)areaObj.get("name");
                                String zipcodeTemp = (String)areaObj.get("zipcode");
                                int cnt = ((Double)areaObj.get("cnt")).intValue();
                                // Keeps the first area with the strictly highest cnt across all
                                // cities. For counts 3 and 7 in the first city and 7 in the
                                // second, the first city's 7 wins because a tie does not replace
                                // it. An empty list leaves every target null and cityId -1.
                                if(targetAreaName == null || cnt > targetCount)
                                {
                                    targetCity = city;
                                    targetAreaName = areaName;
                                    targetCount = cnt;
                                    cityId = cityIdTemp;
                                    zipcode = zipcodeTemp;
                                }
                            }
                        }

                        targetArea.put("city", targetCity);
                        targetArea.put("cityId", String.valueOf(cityId));
                        targetArea.put("area", targetAreaName);
                        targetArea.put("zipcode", zipcode);
                        // Fields are set before the callback so that the callbacks in analyzeArea
                        // and getPotentialBuyers can read this.zipcode.
                        SellMarketAreaManager.this.zipcode = zipcode;
                        SellMarketAreaManager.this.areasJson = alert;
                        SellMarketAreaManager.this.selectedArea = targetArea;
                        if(callback != null)
                        {
                            callback.onResult((String)null, null, alert, targetArea);
                        }
                    }
                    else
                    {
                        // When status is false the alert object is parsed into a string map and
                        // passed with a null error, which both callers treat as a stop.
                        alert = jsonData.get("alert").toString();
                        Map<String, String> alertMap = (Map)(new Gson()).fromJson(alert, (new TypeToken<Map<String, String>>(){}).getType());
                        if(callback != null)
                        {
                            callback.onResult((String)null, alertMap, null, null);
                        }
                    }
                }
                catch(Exception e)
                {
                    this.onError(e.getMessage());
                }
            }
        }, "sellMarket.operate.area.list", para);
        apiRequest.execute(new Void[0]);
    }

    /**
     * A non-empty error or a non-null alert means failure. Otherwise areasJson is the raw area
     * list and selectedArea holds city, cityId, area and zipcode.
     */
    public interface AreaListCallback
    {
        void onResult(String error, Map<String, String> alert, String areasJson, Map<String, String> selectedArea);
    }

    /**
     * analysisJson is the raw result text of the analysis request; the other data fields come from
     * the potential-buyers step.
     */
    public interface AreaAnalysisCallback
    {
        void onResult(String error, Map<String, String> alert, Integer potentialBuyers, String areasJson, Map<String, String> selectedArea, String analysisJson);
    }

    /**
     * potentialBuyers is null on error or alert and -1 when the server returned an empty result.
     */
    public interface PotentialBuyersCallback
    {
        void onResult(String error, Map<String, String> alert, Integer potentialBuyers, String areasJson, Map<String, String> selectedArea);
    }
}
