/*
 * Keeps a local table of notification logs through an ORMLite DAO and derives unread counts, badge
 * counts, notification tags and message ids from it. Logs enter through insertNotifLog or
 * insertFromJson. Rows of message type 9 pass through insertUniqueNotifLog, which drops a row
 * whose rmsgMsgId and rmsgMsgGrpId pair is already stored, checking under the shared static lock.
 * The readers count or list only rows with status 0. cancelNotifications works on a background
 * thread: it reads notify tags from the log, cancels those system notifications, deletes the rows
 * and then sends the badge broadcasts. Data access errors are caught and logged, and methods with
 * a result then return 0, null, an empty map or list, or a zero-filled BadgeCounts.
 */
package com.zennotia.mobile.manager;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.zennotia.mobile.data.NotifLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

@SuppressLint("DefaultLocale")
public class InfoManager extends DbManagerBase {

    public static final Logger logger = LoggerFactory.getLogger(InfoManager.class);
    /**
     * Guards the count-then-create sequence in insertUniqueNotifLog, so two callers holding this
     * lock cannot both see a count of 0 and insert the same message pair.
     */
    public static final Object lock = new Object();

    /**
     * Unread counts per badge group, filled column by column from the single row that
     * getBadgeCounts reads; every field stays 0 when that query fails.
     */
    public static class BadgeCounts {
        public int rmsgMsg;
        public int advCusts;
        public int recomItem;
        public int recomNewItem;
        public int recomPriceCut;
        public int searchSubscribe;
        public int quot;

        public int getAdvCusts() {
            return advCusts;
        }

        /**
         * Collapses the recommendation and search counts into a 0/1 flag: with recomItem 0,
         * recomNewItem 2, recomPriceCut 0 and searchSubscribe 0 the total is 2, so the result is
         * 1; it is 0 only when all four are 0 or the sums are not positive.
         */
        public int getRecomFlag() {
            if (getRecomTotal() > 0 || searchSubscribe > 0)
                return 1;
            else
                return 0;
        }

        public int getQuot() {
            return quot;
        }

        public int getRecomItem() {
            return recomItem;
        }

        /**
         * Sums the three recommendation counters but not searchSubscribe, which getRecomFlag
         * checks separately.
         */
        public int getRecomTotal() {
            return recomItem + recomNewItem + recomPriceCut;
        }

        public int getRecomNewItem() {
            return recomNewItem;
        }

        public int getRecomPriceCut() {
            return recomPriceCut;
        }

        public int getRmsgMsg() {
            return rmsgMsg;
        }

        public int getSearchSubscribe() {
            return searchSubscribe;
        }

        @Override
        public String toString() {
            // Builds the text by reflection, so every field, including any added later, shows up
            // without changing this method.
            return new ReflectionToStringBuilder(this).toString();
        }
    }

    public InfoManager(Context context) {
        super(context);
    }

    /**
     * Sends message type 9 through the duplicate check and stores every other type directly.
     * Returns what create reports, or 0 on any error; a null message type unboxes to a
     * NullPointerException, which also ends in the catch and returns 0.
     */
    public int insertNotifLog(NotifLog notifLog) {
        try {
            if (notifLog.getMessageType().intValue() == 9) {
                return insertUniqueNotifLog(notifLog);
            } else {
                Dao<NotifLog, Integer> notiflogDao = getDbHelper().getDao(NotifLog.class);
                return notiflogDao.create(notifLog);
            }
        } catch (Exception e) { 
            logger.warn(e.getMessage());
            return 0;
        }
    }

    /**
     * Stores the log only if no row has the same rmsgMsgId and rmsgMsgGrpId, whatever its status
     * or message type. Returns the create result, or 0 for a dropped duplicate or an error, so
     * callers cannot tell those two cases apart.
     */
    public int insertUniqueNotifLog(NotifLog notifLog) { 
        try {
            Dao<NotifLog, Integer> notiflogDao = getDbHelper().getDao(NotifLog.class);

            int res;
            synchronized (lock) {
                // The count and the create must stay inside the same synchronized block; split
                // apart, two threads could both count 0 and insert the pair twice.
                long count = notiflogDao.countOf(notiflogDao.queryBuilder().setCountOf(true)
                        .where().eq("rmsgMsgId", notifLog.getRmsgMsgId()).and()
                        .eq("rmsgMsgGrpId", notifLog.getRmsgMsgGrpId()).prepare());
                
                if (count <= 0) {
                    res = notiflogDao.create(notifLog);
                } else { 
                    logger.debug(String.format("duplicate log of rmsg by msgId: %s, msgGrpId: %s, drop",
                            notifLog.getRmsgMsgId(), notifLog.getRmsgMsgGrpId()));
                    res = 0;
                }
            }

            return res;
        } catch (Exception e) { 
            logger.warn(e.getMessage());
            return 0;
        }
    }

    /**
     * Builds a type 9 log from a JSON message carrying createTime, chatroomId and msgId and stores
     * it through the duplicate check. A missing key makes Gson's get return null, and the
     * resulting exception is logged with nothing stored.
     */
    public void insertFromJson(String jsonData) {

        DateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The time text is read as GMT+8 wall time, so 12:00:00 in the string becomes the instant
        // 04:00:00 UTC, whatever the device's own time zone.
        gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        try {
            JsonObject jsonObj = new JsonParser().parse(jsonData).getAsJsonObject();
            NotifLog notif = new NotifLog(Integer.valueOf(9),
                    Long.valueOf(gmtFormat.parse(jsonObj.get("createTime").getAsString()).getTime()));

            // New logs start at status 0, the status that every unread query in this class counts.
            notif.setStatus(0);
            notif.setRmsgMsgGrpId(jsonObj.get("chatroomId").getAsLong());
            notif.setRmsgMsgId(jsonObj.get("msgId").getAsLong());
            insertUniqueNotifLog(notif);

        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
    }

    /**
     * Sends the badge intent first and the view-state intent second, both through the application
     * context, so a short-lived caller context is not used for the broadcasts.
     */
    public final void sendBadgeBroadcasts() {
        try {
            Context context = getContext().getApplicationContext();
            Intent intent = new Intent("com.zennotia.mobile.service.brdcst.badge");
            context.sendBroadcast(intent);
            intent = new Intent("com.zennotia.mobile.service.brdcst.viewstate");
            context.sendBroadcast(intent);
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
    }

    /**
     * Each cancel method below passes fixed message type ids to cancelNotifications; chat uses two
     * types, search uses two, and the others one each.
     */
    public void cancelChatNotifications() {
        cancelNotifications(6, 7);
    }

    public void cancelAdvNotifications() {
        cancelNotifications(22);
    }

    public void cancelRecomNotifications() {
        cancelNotifications(15);
    }

    public void cancelRecomNewNotifications() {
        cancelNotifications(16);
    }

    public void cancelRecomPriceCutNotifications() {
        cancelNotifications(17);
    }

    /**
     * Deletes, on a new thread, the type 9 rows of one message id across all groups and statuses;
     * the caller gets no result or completion signal, and errors are only logged.
     */
    public void deleteRmsgLogsAsync(final Long msgId) {
        new Thread(new Runnable() { 
            @Override
            public void run() {
                try {
                    Dao<NotifLog, Integer> notiflogDao = getDbHelper().getDao(NotifLog.class);
                    DeleteBuilder<NotifLog, Integer> deleteBuilder = notiflogDao.deleteBuilder();

                    deleteBuilder.where().eq("messageType", 9).and()
                            .eq("rmsgMsgId", msgId);
                    deleteBuilder.delete();
                } catch (Exception e) {
                    logger.warn("", e);
                }
            }
        }).start();
    }

    /**
     * Deletes on the caller's thread the type 9 rows of one group, whatever their status, unlike
     * deleteRmsgLogsAsync, which filters by message id on a new thread.
     */
    public void deleteRmsgGrpLogs(final Long rmsgGrpId) {
        try {
            Dao<NotifLog, Integer> notiflogDao = getDbHelper().getDao(NotifLog.class);
            DeleteBuilder<NotifLog, Integer> deleteBuilder = notiflogDao.deleteBuilder();

            deleteBuilder.where().eq("messageType", 9).and()
                    .eq("rmsgMsgGrpId", rmsgGrpId);
            deleteBuilder.delete();
        } catch (Exception e) {
            logger.warn("", e);
        }
    }

    public void cancelSearchNotifications() {
        cancelNotifications(31, 32);
    }

    /**
     * Cancels the shown notifications of the given message types, removes their logs
     * and refreshes the badges, all on a background thread.
     */
    public void cancelNotifications(final Object... types) {    
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {  
                    NotificationManager notifyMgr = (NotificationManager) getContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // Each element must be an Integer; any other object throws ClassCastException
                    // into the outer catch, and then nothing is deleted and no broadcast is sent.
                    for (Object t : types) {
                        int typeId = (Integer) t;   
                        // The tags must be read before the delete below, because getNotifyTags
                        // reads them from the very rows that delete removes.
                        Map<Integer, String> tagMap = getNotifyTags(typeId);
                        for ( Integer notifyId : tagMap.keySet() ) {
                            String tag = tagMap.get(notifyId);
                            try {
                                // cancel both the tagged and the untagged notification with this id
                                notifyMgr.cancel(tag, notifyId.intValue()); 
                                notifyMgr.cancel(null, notifyId.intValue()); 
                            } catch (Exception e) { 
                                logger.error(String.format("==>e.getMessage(): %s", e.getMessage()));
                            }
                        }
                    } 

                    Dao<NotifLog, Integer> notiflogDao = getDbHelper().getDao(NotifLog.class);
                    DeleteBuilder<NotifLog, Integer> deleteBuilder = notiflogDao.deleteBuilder();

                    // Unlike the tag lookup, which reads only status 0 rows, this delete removes
                    // rows of these types at every status.
                    deleteBuilder.where().in("messageType", types);
                    deleteBuilder.delete();

                    sendBadgeBroadcasts();
                    
                } catch (Exception e) { 
                    logger.error(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Counts status 0 rows over nine message types: 9, 6, 7, 15, 16, 17, 31, 32 and 22. The long
     * count is narrowed to int, and any error gives 0.
     */
    public int countUnread() {
        try {
            Dao<NotifLog, Integer> logDao = getDbHelper().getDao(NotifLog.class);
            long res = logDao.countOf(logDao.queryBuilder().setCountOf(true)
                    .where().eq("status", Integer.valueOf(0)).and().in("messageType",
                            Integer.valueOf(9), Integer.valueOf(6), Integer.valueOf(7),
                            Integer.valueOf(15), Integer.valueOf(16), Integer.valueOf(17),
                            Integer.valueOf(31), Integer.valueOf(32),
                            Integer.valueOf(22)).prepare());
            return (int) res;
        } catch (Exception e) {
            logger.warn(e.getMessage());
            return 0;
        }
    }

    public BadgeCounts getBadgeCounts() {         
        try {
            Dao<NotifLog, Integer> logDao = getDbHelper().getDao(NotifLog.class);
            // one row holding the unread count of every badge group
            String sql = "select"
                    + " (select count(*) from notiflog where messageType = ? and status = ?) rmsg_msg,"
                    + " (select count(*) from notiflog where messageType in (?,?) and status = ?) adv_custs,"
                    + " (select count(*) from notiflog where messageType = ? and status = ?) recom_item, "
                    + " (select count(*) from notiflog where messageType = ? and status = ?) recom_new_item, "
                    + " (select count(*) from notiflog where messageType = ? and status = ?) recom_price_cut, "
                    + " (select count(*) from notiflog where messageType in (?,?) and status = ?) search_subscribe, "
                    + " (select count(*) from notiflog where messageType = ? and status = ?) quot";
            // The mapper matches columns by alias rather than by position, so reordering the
            // subqueries does not shift the fields, and an alias it does not know is ignored. Each
            // count arrives as text and is parsed with Integer.valueOf.
            GenericRawResults<BadgeCounts> res = logDao.queryRaw(sql, new RawRowMapper<BadgeCounts>() {
                @Override
                public BadgeCounts mapRow(String[] columnNames, String[] resultColumns) {
                    BadgeCounts r = new BadgeCounts();
                    for (int i = 0; i < columnNames.length; i++) {
                        String columnName = columnNames[i];
                        Integer value = Integer.valueOf(resultColumns[i]);
                        if (columnName.equals("rmsg_msg")) {
                            r.rmsgMsg = value;
                        } else if (columnName.equals("adv_custs")) {
                            r.advCusts = value;
                        } else if (columnName.equals("recom_item")) {
                            r.recomItem = value;
                        } else if (columnName.equals("recom_new_item")) {
                            r.recomNewItem = value;
                        } else if (columnName.equals("recom_price_cut")) {
                            r.recomPriceCut = value;
                        } else if (columnName.equals("search_subscribe")) {
                            r.searchSubscribe = value;
                        } else if (columnName.equals("quot")) { 
                            r.quot = value;
                        }
                    }
                    return r;
                }
            }, String.valueOf(9),
                    String.valueOf(0),
                    String.valueOf(6),
                    String.valueOf(7),
                    String.valueOf(0),
                    String.valueOf(15),
                    String.valueOf(0),
                    String.valueOf(16),
                    String.valueOf(0),
                    String.valueOf(17),
                    String.valueOf(0),
                    String.valueOf(31),
                    String.valueOf(32),
                    String.valueOf(0),
                    String.valueOf(22),
                    String.valueOf(0));
            // The query always yields exactly one row, so the first result is the whole answer; on
            // an error the catch returns a BadgeCounts with every field 0.
            return res.getFirstResult();
        } catch (Exception e) {
            logger.warn(e.getMessage());
            return new BadgeCounts();
        }
    }

    /**
     * Returns the message type of the newest unread log among types 15, 16, 17, 31 and 32, or null
     * when there is no such row or on error. Ordering puts a null createdAt last by treating it as
     * 0, and equal times fall back to the higher id.
     */
    public Integer getLatestMessageType() {
        try {
            Dao<NotifLog, Integer> notiflogDao = getDbHelper().getDao(NotifLog.class);
            String query = "select messageType from notiflog where status = ?"
                    + " and messageType in (?,?,?,?,?)"
                    + " order by coalesce(createdAt, 0) desc, id desc limit 1";
            GenericRawResults<Integer> res = notiflogDao.queryRaw(query,
                    new RawRowMapper<Integer>() {
                @Override
                public Integer mapRow(String[] columnNames, String[] resultColumns) {
                    return Integer.valueOf(resultColumns[0]);
                }
            }, String.valueOf(0), String.valueOf(15),
                    String.valueOf(16),
                    String.valueOf(17),
                    String.valueOf(31),
                    String.valueOf(32));
            return res.getFirstResult();
        } catch (Exception e) {           
            logger.warn(e.getMessage());
            return null;
        }
    }

    /**
     * Maps each group id to the number of distinct unread type 9 message ids in it, so repeated
     * logs of one message count once; e.g. rows (grp 4, msg 10), (4, 10), (4, 11) give 4 -> 2.
     */
    public Map<Long, Integer> getUnreadRmsgCounts() {         
        Map<Long, Integer> resMap = new LinkedHashMap<Long, Integer>();
        try {
            Dao<NotifLog, Integer> notiflogDao = getDbHelper().getDao(NotifLog.class);
            String query = "select rmsgMsgGrpId, count(distinct rmsgMsgId) num from notiflog"
                    + " where messageType = ? and status = ? group by rmsgMsgGrpId";

            GenericRawResults<Object[]> res = notiflogDao.queryRaw(query,
                    new DataType[] { DataType.LONG, DataType.INTEGER }, String.valueOf(9),
                    String.valueOf(0));

            for (Object[] row : res.getResults()) { 
                resMap.put((Long) row[0], (Integer) row[1]);
            } 
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
        return resMap;
    }

    /**
     * Maps each notify id of the unread logs of one message type to its tag. If one id has several
     * distinct tags, put overwrites, so only the last row read for that id remains.
     */
    public Map<Integer, String> getNotifyTags(int msgType) {  
        Map<Integer, String> res = new LinkedHashMap<Integer, String>();
        try {
            Dao<NotifLog, Integer> logDao = getDbHelper().getDao(NotifLog.class);
            String query = "select distinct notifyId, notifyTag from notiflog"
                    + " where messageType = ? and status = ?";

            GenericRawResults<Object[]> results = logDao.queryRaw(query,
                    new DataType[] { DataType.INTEGER, DataType.STRING }, String.valueOf(msgType),
                    String.valueOf(0));

            for (Object[] row : results.getResults()) { 
                res.put( (Integer) row[0], (String) row[1] );
            } 
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
        return res;
    }

    /**
     * Lists the distinct unread type 9 message ids of one group as the raw column text, not as
     * numbers; the list is empty when there is no match or on error.
     */
    public List<String> getRmsgMsgIds(Long rmsgMsgGrpId) {
        List<String> res = new ArrayList<String>();
        try {
            Dao<NotifLog, Integer> logDao = getDbHelper().getDao(NotifLog.class);
            String query = "select distinct rmsgMsgId from notiflog"
                    + " where messageType = ? and status = ? and rmsgMsgGrpId = ?";
            GenericRawResults<String> results = logDao.queryRaw(query, new RawRowMapper<String>() {
                @Override
                public String mapRow(String[] columnNames, String[] resultColumns) {
                    return resultColumns[0];
                }
            }, String.valueOf(9), String.valueOf(0),
                    String.valueOf(rmsgMsgGrpId));
            res.addAll(results.getResults());
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
        return res;
    }

}
