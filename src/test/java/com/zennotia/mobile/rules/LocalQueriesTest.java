/*
 * Checks two groups of local-database queries that background work depends on. SrchMgr's search
 * history keeps the three newest distinct searches of one kind and deletes the rest. InfoManager's
 * notification log deletes chat rows by message or by room, counts unread rows per room, and names
 * the newest unread notice type. Both read and write through the DatabaseHelper singleton. Some
 * writes finish on another thread, so the checks poll with AppDriver.waitFor instead of asserting
 * at once.
 */
package com.zennotia.mobile.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.data.ItemSearchHist;
import com.zennotia.mobile.data.NotifLog;
import com.zennotia.mobile.manager.InfoManager;
import com.zennotia.mobile.manager.SrchMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.DatabaseHelper;

/** The managers' queries on the local database that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocalQueriesTest {

    /**
     * JUnit builds a new instance for each test, so this is fetched once per test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        AppDriver.server();
    }

    /**
     * Counts history rows of one kind with an ORMLite count query. SQLException is rethrown
     * unchecked so the method can run inside the waitFor lambdas.
     */
    private long rows(String objind) {
        try {
            return DatabaseHelper.getInstance(app).getDao(ItemSearchHist.class).queryBuilder()
                    .where().eq("objind", objind).countOf();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Saves as the search screens do (on a thread), one at a time so each has its own time. */
    private void save(SrchMgr srch, String objind, String data) {
        // The wait needs the count to grow by exactly one. This means a repeated search is stored
        // as its own row, and saving alone deletes nothing.
        long before = rows(objind);
        srch.saveHistory(objind, data);
        assertTrue(AppDriver.waitFor(() -> rows(objind) == before + 1, 5000));
        AppDriver.settle(30);
    }

    @Test
    public void theSearchFormsHistoryKeepsItsThreeLatestDistinctSearches() {
        SrchMgr srch = new SrchMgr(app);
        String taipei = "{\"city\":[\"1\"]}";
        String taichung = "{\"city\":[\"2\"]}";
        String daan = "{\"city\":[\"1\"],\"zipcode\":[\"106\"]}";
        String rooms = "{\"room\":[\"2\"]}";
        save(srch, "R", "{\"city\":[\"2\"],\"price\":[\"10000,20000\"]}");
        save(srch, "S", taipei);
        save(srch, "S", taichung);
        save(srch, "S", taipei);
        save(srch, "S", daan);
        save(srch, "S", rooms);

        List<String> kept = new ArrayList<>();
        // Trace for the saves above, kind S from oldest to newest: taipei, taichung, taipei, daan,
        // rooms (five rows). Newest first and distinct, that gives rooms, daan, taipei, so
        // taichung and the older taipei row are the two removed.
        for (ItemSearchHist h : srch.trimHistory("S")) {
            kept.add(h.getData());
        }
        assertEquals(Arrays.asList(rooms, daan, taipei), kept);
        assertEquals("the older ones are deleted", 3, rows("S"));
        assertEquals("the other kind's history stays", 1, rows("R"));
    }

    private static NotifLog log(int type, int status, long createdAt, Long msg, Long room) {
        NotifLog log = new NotifLog(type, createdAt);
        log.setStatus(status);
        log.setRmsgMsgId(msg);
        log.setRmsgMsgGrpId(room);
        return log;
    }

    @Test
    public void theNotificationLogClearsByMessageAndRoomAndNamesTheLatestUnreadNotice() {
        InfoManager info = new InfoManager(app);
        // Chat rows: messages 1 and 2 in room 7001, message 3 in room 7002. The four notices are
        // unread types 15, 31 and 16 at times 100, 300 and 200, and type 17, read, at 400.
        info.insertNotifLog(log(9, 0, 1, 1L, 7001L));
        info.insertNotifLog(log(9, 0, 2, 2L, 7001L));
        info.insertNotifLog(log(9, 0, 3, 3L, 7002L));
        info.insertNotifLog(log(15, 0, 100, null, null));
        info.insertNotifLog(log(31, 0, 300, null, null));
        info.insertNotifLog(log(16, 0, 200, null, null));
        info.insertNotifLog(log(17, 1, 400, null, null));

        // a chat message read (ChatActivity2): its rows go; the room read: all its rows go
        info.deleteRmsgLogsAsync(1L);
        assertTrue(AppDriver.waitFor(() -> info.getRmsgMsgIds(7001L).equals(Collections.singletonList("2")), 5000));
        info.deleteRmsgGrpLogs(7001L);
        assertEquals(Collections.singletonMap(7002L, 1), info.getUnreadRmsgCounts());

        // the intel screen opens on the newest unread notice's tab; read ones don't count
        assertEquals(Integer.valueOf(31), info.getLatestMessageType());
        info.cancelSearchNotifications();
        // The clearing completes off this thread. Once it is done, type 31 no longer counts and 16
        // at time 200 is the newest unread.
        assertTrue(AppDriver.waitFor(() -> Integer.valueOf(16).equals(info.getLatestMessageType()), 5000));
        assertEquals(2, info.getBadgeCounts().getRecomTotal());
    }
}
