/*
 * Builds a version-15 install by hand and checks what opening it through the app's own managers
 * leaves behind. Raw SQLiteDatabase calls create the old tables and rows, and ORMLite creates the
 * member table from Member2. The file is then stamped 15 and closed. MemberManager and InfoManager
 * read it next, which opens it through DatabaseHelper, and the test afterwards checks the schema
 * version, the surviving config and the table list. The order matters: the file must be complete
 * and closed before any manager touches DatabaseHelper.
 */
package com.zennotia.mobile.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.Member2;
import com.zennotia.mobile.manager.InfoManager;
import com.zennotia.mobile.manager.MemberManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.DatabaseHelper;

/**
 * The local database's upgrade path: an install at version 15 (the member as one column per
 * field, the notification log without its notify columns, saved favourites) opened by this version.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @Test
    public void aVersion15DatabaseKeepsItsMemberUnreadLogAndConfigAndGainsTheNewTables() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The helper is a static singleton shared with other tests in the process. Closing and
        // dropping it makes the next getInstance open the file built here, not a connection to one
        // deleted below.
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.closeDatabase();
            DatabaseHelper.instance = null;
        }
        // Removes any file a previous test left, so the old schema starts from nothing.
        app.deleteDatabase("zennotia.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("zennotia.db"), null);
        old.execSQL("CREATE TABLE `config` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `key` VARCHAR, `value` VARCHAR)");
        // The unique index on key keeps one value per key, the shape the old config table had.
        old.execSQL("CREATE UNIQUE INDEX `config_key_idx` ON `config` ( `key` )");
        old.execSQL("INSERT INTO config(`key`, `value`) VALUES ('dataVersion', '7'), ('sellSearchCode', 'abc')");
        // Member2's annotations give the member table with one column per field, as version 15
        // stored it.
        TableUtils.createTable(new AndroidConnectionSource(old), Member2.class);
        // The ident, hasSmsVer, parentIdent and isMainMember values here are what the flag checks
        // further down read after the upgrade.
        old.execSQL("INSERT INTO member(uid, email, encPass, fullname, ident, tel1, hasSmsVer, parentIdent, isMainMember)"
                + " VALUES (2001, 'hua@agent.example', 'e10adc', '華經紀', '2', '0922000222', 1, 3, 1)");
        old.execSQL("CREATE TABLE `notiflog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `message` VARCHAR,"
                + " `messageType` INTEGER, `messageValue` VARCHAR, `messageId` VARCHAR, `status` INTEGER,"
                + " `createdAt` BIGINT, `rmsgMsgId` BIGINT, `rmsgMsgGrpId` BIGINT)");
        // Three chat rows belong to room 7001: messages 11 and 12 are unread (status 0), and 13 is
        // read (status 1). That gives the rmsg badge of 2 expected below. The fourth row has
        // another type and no room.
        old.execSQL("INSERT INTO notiflog(messageType, status, rmsgMsgId, rmsgMsgGrpId) VALUES"
                + " (9, 0, 11, 7001), (9, 0, 12, 7001), (9, 1, 13, 7001), (2, 0, null, null)");
        old.execSQL("CREATE TABLE `favoritesimpleitem` (`id` BIGINT PRIMARY KEY, `objind` VARCHAR, `addTime` BIGINT)");
        old.execSQL("INSERT INTO favoritesimpleitem(id, objind, addTime) VALUES (3001, 'S', 0)");
        // Writes SQLite's user_version. This is the number the helper compares with its own, so
        // the upgrade runs from 15 up to the 22 asserted later.
        old.setVersion(15);
        old.close();

        // The member may be cached statically by an earlier test. Clearing it forces getMember to
        // read the upgraded table.
        MemberManager.cachedMember = null;
        MemberManager.memberLoaded = false;
        Member member = new MemberManager(app).getMember();
        assertNotNull("the member is carried over", member);
        assertEquals(Long.valueOf(2001), member.getId());
        assertEquals("hua@agent.example", member.getEmail());
        assertEquals("e10adc", member.getEncPass());
        assertEquals("華經紀", member.getFullname());
        assertEquals("0922000222", member.getTel1());
        // what the screens read off the member: an agent, verified, a main account under an API feed
        assertTrue(member.isSalesIdent() && member.isPublishable() && member.hasVerifiedSms());
        assertTrue(member.hasAddonIdent() && member.isApiIdents());
        assertFalse(member.isGeneric() || member.isApiIdent());

        InfoManager info = new InfoManager(app);
        assertEquals("the open chat rows stay unread", 2, info.countUnread());
        assertEquals(2, info.getBadgeCounts().getRmsgMsg());
        assertEquals(Integer.valueOf(-1), info.getNotifyTags(9).keySet().iterator().next());

        // The managers above already opened the file through this singleton, so this handle sees
        // the upgraded schema.
        SQLiteDatabase db = DatabaseHelper.getInstance(app).getReadableDatabase();
        assertEquals(22, db.getVersion());
        assertEquals("7", one(db, "SELECT value FROM config WHERE `key` = 'dataVersion'"));
        List<String> tables = new ArrayList<>();
        // lower() makes the table-name checks independent of the case each table was created with.
        try (Cursor c = db.rawQuery("SELECT lower(name) FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        assertFalse("favourites are dropped at 18", tables.contains("favoritesimpleitem"));
        for (String table : new String[] {"memberwaitlogin", "citycenter", "zipcodecenter", "mapeventdata"}) {
            assertTrue(table + " in " + tables, tables.contains(table));
        }
    }

    /**
     * Returns the first column of the first row, or null when the query finds no row. The cursor
     * is closed on both paths.
     */
    private static String one(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
