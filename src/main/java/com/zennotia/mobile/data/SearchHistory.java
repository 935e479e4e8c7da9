/*
 * Holds one saved search whose data field is a JSON object mapping keys to string lists, plus
 * static helpers that turn those lists into display text. lsMrtStaName and lsSchName look up
 * numeric ids in the app database and return a "heading/names" string, or an empty string on any
 * failure. trihis drops entries with no values under city_s, mrt_l or sch_l. poshis fills title
 * and titleid from city_s and sorts by titleid, and poshis2 does the same and then re-sorts by
 * created date, newest first. The list helpers change the passed list in place.
 */
package com.zennotia.mobile.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.zennotia.mobile.application.ZennotiaApplication;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import region.RegionLookup;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class SearchHistory implements Serializable {
    static final Logger kLog = LoggerFactory.getLogger(SearchHistory.class);

    private Long id;
    /**
     * JSON object text mapping filter keys to string lists; it is parsed anew by each static
     * helper.
     */
    private String data;
    /**
     * Parsed with the pattern yyyy/MM/dd in poshis2, so it must start in that form for date
     * ordering.
     */
    private String created;
    /**
     * title and titleid are filled by poshis and poshis2 from city_s; titleid is their sort key.
     */
    String title;
    Long titleid;

    /**
     * Example: ids ["3","7"] whose rows have stations A and B under a type titled T give "T/A B".
     * The heading comes from the first returned row only. If no row matches, the loop never runs
     * and the result is "/". Any exception is logged and yields "", including a non-numeric id or
     * a failing query.
     */
    public static String lsMrtStaName(List<String> arrstr)
    {
        String str="";

        try {
            // Ids are parsed to Long so the IN clause compares numbers; one non-numeric entry
            // throws and aborts the whole lookup.
            List<Object> args = new ArrayList<>();
            for(String i : arrstr) {
                args.add(Long.valueOf(i));
            }
            Dao<MrtOptionStation, Long> dao=ZennotiaApplication.getDatabase().getDao(MrtOptionStation.class);
            List<MrtOptionStation> lsRet=dao.query(dao.queryBuilder().where().in("sid", args.toArray()).prepare());
            List<String> lsStaName = new ArrayList<String>();
            for(MrtOptionStation i : lsRet)
            {
                // Reads lsRet.get(0) rather than i, so if that title is empty the check just
                // repeats with the same result on later rows.
                if(StringUtils.isEmpty(str))
                    str=lsRet.get(0).getMrtOptionLine().getMrtOptionType().getTitle();
                lsStaName.add(i.getStation());
            }
            str=String.format("%s/%s",str, StringUtils.join(lsStaName," "));

        }
        catch (Exception e) {
            kLog.warn(e.getMessage());
            str="";
        }
        return str;
    }

    /**
     * Same pattern as lsMrtStaName over SchoolOption ids. The heading is the first element of the
     * zipcode info of the first row, and names are joined with no separator, e.g. rows X and Y in
     * region R give "R/XY".
     */
    public static String lsSchName(List<String> arrstr)
    {
        String str="";

        try {
            List<Object> args = new ArrayList<>();
            for(String i : arrstr) {
                args.add(Long.valueOf(i));
            }
            Dao<SchoolOption, Long> dao=ZennotiaApplication.getDatabase().getDao(SchoolOption.class);
            List<SchoolOption> lsRet=dao.query(dao.queryBuilder().where().in("id", args.toArray()).prepare());
            List<String> lsStaName = new ArrayList<String>();
            RegionLookup areaNames=new RegionLookup();
            for(SchoolOption i : lsRet)
            {
                if(StringUtils.isEmpty(str))
                {
                    // A failed region lookup is only logged, so names are still returned with an
                    // empty heading, and the lookup is retried for each later row while the
                    // heading stays empty.
                    try {
                        str = areaNames.getZipcodeInfo(lsRet.get(0).getZipcode())[0];
                    }
                    catch (Exception e)
                    {
                        kLog.warn(e.getMessage());;
                    }

                }
                lsStaName.add(i.getName());
            }
            str=String.format("%s/%s",str, StringUtils.join(lsStaName,""));

        }
        catch (Exception e) {
            kLog.warn(e.getMessage());
            str="";
        }
        return str;
    }

    /**
     * Sets title and titleid from city_s, then sorts ascending by titleid. Entries without
     * city_s keep whatever titleid they had, and a null one sorts first.
     */
    public static void poshis(List<SearchHistory> listHis)
    {
        if(listHis!=null && !listHis.isEmpty()) {
            RegionLookup areaNames = new RegionLookup();
            Gson gson = new Gson();
            for (SearchHistory h : listHis) {
                // The data must be a JSON object whose values are string arrays.
                Map<String, List<String>> mapHis = gson.fromJson(h.getData(), new
                        TypeToken<HashMap<String, List<String>>>() {
                        }.getType());
                List<String> lsAreas=mapHis.get("city_s");
                if(lsAreas!=null && lsAreas.isEmpty()==false) {
                    String s = new String();
                    Long l = 0L;
                    for (String str : lsAreas) {
                        s += areaNames.getCityName(Integer.valueOf(str)) + "、";
                        // titleid is the sum of each code plus 50, e.g. ["1","3"] gives 51+53=104.
                        // The sum ignores order, so the same codes listed in another order get the
                        // same titleid.
                        l += Integer.valueOf(str) + 50;
                    }

                    // The list is non-empty, so s always ends with exactly one separator to strip.
                    h.setTitle(s.substring(0, s.length() - 1));
                    h.setTitleid(l);
                }
            }
            Collections.sort(listHis, new Comparator<SearchHistory>() {
                @Override
                public int compare(SearchHistory arg0, SearchHistory arg1) {
                    return ObjectUtils.compare(arg0.getTitleid(), arg1.getTitleid());
                }
            });
        }
    }

    /**
     * Titles entries like poshis, then sorts again by created date, newest first. Collections.sort
     * is stable, so entries on the same day keep the titleid order from the first sort.
     */
    public static void poshis2(List<SearchHistory> listHis)
    {
        if(listHis!=null && !listHis.isEmpty()) {
            RegionLookup areaNames = new RegionLookup();
            Gson gson = new Gson();
            for (SearchHistory h : listHis) {
                Map<String, List<String>> mapHis = gson.fromJson(h.getData(), new
                        TypeToken<HashMap<String, List<String>>>() {
                        }.getType());
                List<String> lsAreas=mapHis.get("city_s");
                if(lsAreas!=null && lsAreas.isEmpty()==false) {
                    String s = new String();
                    Long l = 0L;
                    for (String str : lsAreas) {
                        s += areaNames.getCityName(Integer.valueOf(str)) + "、";
                        l += Integer.valueOf(str) + 50;
                    }

                    h.setTitle(s.substring(0, s.length() - 1));
                    h.setTitleid(l);
                }
            }
            Collections.sort(listHis, new Comparator<SearchHistory>() {
                @Override
                public int compare(SearchHistory arg0, SearchHistory arg1) {
                    return ObjectUtils.compare(arg0.getTitleid(), arg1.getTitleid());
                }
            });
            Collections.sort(listHis, new Comparator<SearchHistory>() {
                @Override
                public int compare(SearchHistory arg0, SearchHistory arg1) {
                    // parse(String) reads from the start and ignores trailing text, so only the
                    // yyyy/MM/dd part decides the order.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");

                    try {
                        Date date1 = formatter.parse(arg0.getCreated());
                        Date date2 = formatter.parse(arg1.getCreated());

                        return date2.compareTo(date1);

                    } catch (ParseException e) {
                        // An unparsable date is logged and arg0 is ordered first.
                        kLog.error("",e);
                        return -1;
                    }
                }
            });
        }
    }

    /**
     * Removes in place each entry whose data has no non-empty list under any of the three keys.
     * Null or empty input returns unchanged.
     */
    public static void trihis(List<SearchHistory> listHis)
    {
        if(listHis==null || listHis.isEmpty())
            return;

        String[] arrFilters={"city_s","mrt_l","sch_l"};

        Gson gson = new Gson();

        for(Iterator<SearchHistory> it=listHis.iterator();it.hasNext();) {
            SearchHistory h=it.next();

            Map<String, List<String>> mapHis = gson.fromJson(h.getData(), new
                    TypeToken<HashMap<String, List<String>>>() {
                    }.getType());

            boolean bremove = true;
            // The bound 3 matches arrFilters; the first key with a non-empty list keeps the entry.
            for(int i=0;i<3;i++) {
                String str = arrFilters[i];
                if (mapHis.containsKey(str) && mapHis.get(str).size() > 0) {
                    bremove = false;
                    break;
                }
            }
            // Removing through the iterator avoids the ConcurrentModificationException that a
            // direct list removal during iteration would raise.
            if(bremove)
                it.remove();
        }
    }

    public String getCreated() {
        return created;
    }

    public String getData() {
        return data;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Long getTitleid() {
        return titleid;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleid(Long titleid) {
        this.titleid = titleid;
    }

    @Override
    public String toString() {
        return new ReflectionToStringBuilder(this).toString();
    }
}
