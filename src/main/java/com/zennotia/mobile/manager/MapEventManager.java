/*
 * Keeps one MapEventData record, the first row of its table, cached in the event field.
 * isWithinEventPeriod checks the current UTC time against the event's start and end, and
 * isNotShowing checks it against a stored not-show deadline. Every reader first calls
 * ensureEventLoaded, which queries the table only while event is null. saveEvent replaces the
 * table with a single row, carrying over any previous not-show time, and updateNotShowTime writes
 * a new deadline to both the table and the cache. All times are "yyyy-MM-dd HH:mm:ss" strings
 * compared with compareTo, which orders them by time because the fields are fixed width and most
 * significant first.
 */
package com.zennotia.mobile.manager;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.zennotia.mobile.data.MapEventData;
import com.zennotia.mobile.util.DateTimeFormatUtil;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;

public class MapEventManager extends DbManagerBase
{
    public final Logger log = LoggerFactory.getLogger(MapEventManager.class);
    /**
     * Null until a load succeeds; once set it is not queried again, only replaced by saveEvent.
     */
    public MapEventData event;

    public MapEventManager(Context context)
    {
        super(context);
    }

    public final boolean ensureEventLoaded()
    {
        if(this.event == null)
        {
            // Query failures are swallowed and leave event null, so the next call tries again.
            try
            {
                Dao<MapEventData, Long> objDao = getDbHelper().getDao(MapEventData.class);
                this.event = objDao.queryBuilder().queryForFirst();
            }
            catch (Exception e)
            {
            }
        }

        return this.event != null;
    }

    public String getEventIcon()
    {
        if(!ensureEventLoaded())
        {
            return null;
        }

        return event.getIcon();
    }

    public boolean isNotShowing()
    {
        if(!ensureEventLoaded())
        {
            return false;
        }

        String notShowTime = event.getNotShowTime();
        if(StringUtils.isEmpty(notShowTime))
        {
            return false;
        }

        Date now = new Date();
        String nowStr = DateTimeFormatUtil.formatUtc("yyyy-MM-dd HH:mm:ss", now);

        // True while now is at or before the deadline. An empty deadline means false, and
        // updateNotShowTime writes an empty deadline when showing is allowed again.
        return nowStr.compareTo(notShowTime) <= 0;
    }

    public boolean isWithinEventPeriod()
    {
        if(!ensureEventLoaded())
        {
            return false;
        }

        String eventStartTimeStr = event.getStartTime();
        String eventEndTimeStr = event.getEndTime();

        Date now = new Date();
        String nowStr = DateTimeFormatUtil.formatUtc("yyyy-MM-dd HH:mm:ss", now);

        String eventStartTimeUtcStr = null;
        String eventEndTimeUtcStr = null;

        if(StringUtils.isNotEmpty(eventStartTimeStr) && StringUtils.isNotEmpty(eventEndTimeStr))
        {
            try
            {
                eventStartTimeUtcStr = DateTimeFormatUtil.convertTimeZone("yyyy-MM-dd HH:mm:ss", eventStartTimeStr);
                eventEndTimeUtcStr = DateTimeFormatUtil.convertTimeZone("yyyy-MM-dd HH:mm:ss", eventEndTimeStr);
            }
            catch (Exception e)
            {
            }
        }

        boolean isEventTime = false;
        // Both ends must be present and convert without error, otherwise the result is false; the
        // range is inclusive at both ends.
        if (eventStartTimeUtcStr != null && eventEndTimeUtcStr != null)
        {
            isEventTime = nowStr.compareTo(eventStartTimeUtcStr) >= 0 &&
                    nowStr.compareTo(eventEndTimeUtcStr) <= 0;
        }

        return isEventTime;
    }

    public void saveEvent(MapEventData eventData)
    {
        try
        {
            ensureEventLoaded();

            Dao<MapEventData, Long> objDao = getDbHelper().getDao(MapEventData.class);
            try
            {
                //保留先前的不顯示時間
                if (this.event != null)
                {
                    String previousNotShow = this.event.getNotShowTime();

                    // An empty previous value is not copied, so eventData keeps its own not-show
                    // time in that case.
                    if(StringUtils.isNotEmpty(previousNotShow))
                    {
                        eventData.setNotShowTime(previousNotShow);
                    }
                }

            }
            catch (Exception e)
            {
            }

            // All rows are deleted before the insert so the table holds only this event, which
            // keeps the unfiltered update in updateNotShowTime to this one row.
            objDao.deleteBuilder().delete();
            objDao.create(eventData);

            this.event = eventData;
        }
        catch (Exception e)
        {
        }
    }



    public void updateNotShow(boolean notShow, boolean onlyNow)
    {
        // onlyNow is passed on as hourly, with isForTest off.
        updateNotShowTime(notShow, false, onlyNow);
    }

    public void updateNotShowTime(boolean isNotShow, boolean isForTest, boolean hourly)
    {
        if(!ensureEventLoaded())
        {
            return;
        }

        // When isNotShow is false this empty string is what gets written, which clears the
        // deadline.
        String notShowTimeStr = "";
        try
        {
            String tempDateTimeStr = "";
            if(isNotShow)
            {
                Date now = new Date();
                // Without hourly the deadline is one second from now, or 10 * 1000 = 10000 seconds
                // (about 2.8 hours) when isForTest is set.
                int delaySecond = 1;
                if(isForTest)
                {
                    delaySecond = 10 * 1000;
                }
                Date delayDate = DateUtils.addSeconds(now, delaySecond);
                tempDateTimeStr = DateTimeFormatUtil.formatUtc("yyyy-MM-dd HH:mm:ss", delayDate);
            }

            notShowTimeStr = tempDateTimeStr;

            // hourly replaces that deadline with now plus 30 minutes, or 240 * 60 * 1000 =
            // 14,400,000 minutes (10,000 days) when isForTest is set.
            if(hourly)
            {
                if (isNotShow)
                {
                    Date now = new Date();
                    int delayMinute = 30;
                    if(isForTest)
                    {
                        delayMinute = 240 * 60 * 1000;
                    }
                    Date delayDate = DateUtils.addMinutes(now, delayMinute);
                    tempDateTimeStr = DateTimeFormatUtil.formatUtc("yyyy-MM-dd HH:mm:ss", delayDate);
                }
                notShowTimeStr = tempDateTimeStr;
            }

            Dao<MapEventData, Long> objDao = getDbHelper().getDao(MapEventData.class);
            // No where clause, so every row gets the new value; after saveEvent that is the single
            // cached event.
            objDao.updateBuilder().updateColumnValue("notShowTime", notShowTimeStr).update();
            this.event.setNotShowTime(notShowTimeStr);
        }
        catch (Exception e)
        {
        }
    }
}
