/*
 * Opens and maintains the app's local SQLite database through OrmLite. getInstance hands out one
 * shared helper and forces the file open, which makes SQLiteOpenHelper run onCreate for a new file
 * or onUpgrade for an older one. onCreate builds the current table set and seeds three Config
 * rows. onUpgrade walks an existing file forward through blocks keyed on oldVersion being below a
 * target, so a device several versions behind runs every later block in ascending order, and each
 * block relies on the tables and columns earlier blocks left behind. Any SQLException escaping
 * either callback is rethrown unchecked and propagates out of the call that opened the database.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zennotia.mobile.data.AgentReservation;
import com.zennotia.mobile.data.Blockade;
import com.zennotia.mobile.data.CityCenter;
import com.zennotia.mobile.data.Config;
import com.zennotia.mobile.data.ErrLog;
import com.zennotia.mobile.data.FavoriteSimpleItem;
import com.zennotia.mobile.data.ItemImage;
import com.zennotia.mobile.data.ItemSearchHist;
import com.zennotia.mobile.data.ItemSearchOption;
import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.data.ItemSearchOptionDetail;
import com.zennotia.mobile.data.ItemSearchOptionDetail2;
import com.zennotia.mobile.data.MapEventData;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.Member2;
import com.zennotia.mobile.data.MemberWaitLogin;
import com.zennotia.mobile.data.MrtOptionLine;
import com.zennotia.mobile.data.MrtOptionStation;
import com.zennotia.mobile.data.MrtOptionType;
import com.zennotia.mobile.data.MyReservation;
import com.zennotia.mobile.data.NotifLog;
import com.zennotia.mobile.data.SchoolOption;
import com.zennotia.mobile.data.SchoolOptionType;
import com.zennotia.mobile.data.Silent;
import com.zennotia.mobile.data.ZipcodeCenter;
import com.zennotia.mobile.im.ChatItem;
import com.zennotia.mobile.data.ChatMessage;
import com.zennotia.mobile.im.ChatRoom;
import com.zennotia.mobile.sticker.ChatStickerDisabled;
import com.zennotia.mobile.sticker.ChatStickerItem;
import com.zennotia.mobile.sticker.ChatStickerType;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import app.browser.StringCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database helper class used to create the database table and handle Database version update
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    public static final Logger LOG = LoggerFactory.getLogger(DatabaseHelper.class);

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion. A new step therefore needs a matching "oldVersion < N" block at the end of
     * onUpgrade, and any table it creates must also be created in onCreate, because fresh installs
     * run only onCreate.
     */
    private static final int DATABASE_VERSION = 22;

    private static final String DATABASE_NAME = "zennotia.db";

    /**
     * Shared helper returned by getInstance. After closeDatabase the object is kept, so a later
     * getInstance reuses it and calls getWritableDatabase on it instead of constructing a new
     * helper.
     */
    public static DatabaseHelper instance;
    public static final Object LOCK = new Object();

    /**
     * The first check runs without the lock, so an already open helper is returned without
     * locking. The check is repeated under LOCK so two threads can't both construct a helper. A
     * null instance is built from the given context, and in both the null and the not-open case
     * getWritableDatabase is called before returning.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null || !instance.isOpen()) {
            synchronized (LOCK) {
                if (instance == null || !instance.isOpen()) {
                    synchronized (LOCK) {
                        if (instance == null) {
                            instance = new DatabaseHelper(context);
                        }
                        // Opening here means onCreate or onUpgrade has finished before any caller
                        // receives the helper.
                        instance.getWritableDatabase();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * The context given to the constructor, kept unchanged.
     */
    public Context appContext;

    public DatabaseHelper(Context context) {
        // A null cursor factory selects the default one. Passing DATABASE_VERSION is what makes
        // the framework compare versions and pick onCreate or onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context;
    }

    /**
     * Closes only when open, and logs any exception at debug level without rethrowing it, so
     * callers never see a close failure.
     */
    public void closeDatabase() {
        if (isOpen()) {
            try {
                close();
            }catch(Exception e) {
                LOG.debug(e.getMessage());
            }
        }
    }

    /**
     * Seeds dataVersion as "0" and both search codes as empty strings. callBatchTasks runs the
     * three creates as a single batch. Any failure, such as the Config table missing, is logged
     * and swallowed, so onCreate still completes.
     */
    public void initDefaultConfig() {
        try {
            final Dao<Config, String> configDao = getDao(Config.class);
            configDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    configDao.create(new Config("dataVersion", "0"));
                    configDao.create(new Config("sellSearchCode", ""));
                    configDao.create(new Config("rentSearchCode", ""));
                    return null;
                }
            });
        } catch(Exception ex) {
            LOG.error("init db error: ", ex);
        }
    }

    /**
     * Runs only when no database file exists yet, building the latest schema directly with no
     * upgrade steps applied. None of the tables dropped at upgrade steps 14, 16 and 18 are created
     * here. initDefaultConfig must come after the Config table exists.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Config.class);
            TableUtils.createTable(connectionSource, Member.class);
            TableUtils.createTable(connectionSource, MemberWaitLogin.class);
            TableUtils.createTable(connectionSource, ItemSearchOptionDetail.class);
            TableUtils.createTable(connectionSource, ItemSearchOption.class);
            TableUtils.createTable(connectionSource, CityCenter.class);
            TableUtils.createTable(connectionSource, ZipcodeCenter.class);
            TableUtils.createTable(connectionSource, MapEventData.class);
            TableUtils.createTable(connectionSource, NotifLog.class);
            TableUtils.createTable(connectionSource, ErrLog.class);
            TableUtils.createTable(connectionSource, ItemSearchOptionDetail2.class);
            TableUtils.createTable(connectionSource, ItemSearchOption2.class);
            TableUtils.createTable(connectionSource, ItemSearchHist.class);
            initDefaultConfig();
        } catch (SQLException ex) {
            // onCreate cannot declare SQLException, so it is wrapped in a RuntimeException and the
            // open fails.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Only oldVersion is read. For example, an oldVersion of 19 runs blocks 20, 21 and 22,
     * creating MemberWaitLogin, CityCenter with ZipcodeCenter, and MapEventData. An oldVersion of
     * 1 runs every block, including tables that later blocks drop again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
        try {
            if (oldVersion < 2) {
                Dao<FavoriteSimpleItem, String> fdao = getDao(FavoriteSimpleItem.class);
                // DEFAULT 0 gives every existing favorite an addTime of 0 rather than NULL.
                fdao.executeRaw("ALTER TABLE `FavoriteSimpleItem` ADD COLUMN addTime BIGINT DEFAULT 0;");
            }

            if (oldVersion < 3) {
                Dao<NotifLog, String> ndao = getDao(NotifLog.class);
                // Existing rows get a createdAt of 0. The table is addressed as NotificationLog,
                // which step 15 later copies into notiflog and drops.
                ndao.executeRaw("ALTER TABLE 'NotificationLog' ADD COLUMN createdAt BIGINT DEFAULT 0;");

                Dao<ChatRoom, String> crdao = getDao(ChatRoom.class);
                // Rows are read into memory first because the rename, create and drop sequence
                // below discards all table data. Each saved room is re-inserted only when no row
                // with its thread exists yet, since thread is now the primary key. For example,
                // two saved rooms sharing thread "a" yield one row, because the second finds a
                // count of 1.
                List<ChatRoom> list = crdao.queryForAll();
                crdao.executeRaw("ALTER TABLE `chatroom` RENAME TO `tmp_table_name`;");
                // The rebuilt table makes thread the PRIMARY KEY and keeps id as a plain integer
                // column.
                crdao.executeRaw("CREATE TABLE `chatroom` (  `avatar` VARCHAR, `createdAt` VARCHAR, `from` VARCHAR, `nameOfFrom` VARCHAR, `thread` VARCHAR PRIMARY KEY, `to` VARCHAR, `updatedAt` VARCHAR, `id` Integer );");
                crdao.executeRaw("DROP TABLE `tmp_table_name`;");

                for(ChatRoom crm : list) {
                    try {
                        if (crdao.queryBuilder().setCountOf(true).where().eq("thread", crm.getThread()).countOf() == 0) {
                            crdao.create(crm);
                        }
                    }catch(SQLException except) {
                        // A failure on one room is printed and skipped, so the remaining rooms are
                        // still restored.
                        except.printStackTrace();
                    }
                }

                Dao<ChatMessage, String> mdao = getDao(ChatMessage.class);
                // sendedAt has no default, so every existing message holds NULL, and the isNull
                // query below selects exactly those rows for backfilling.
                mdao.executeRaw("ALTER TABLE `ChatMessage` ADD COLUMN sendedAt BIGINT;");
                mdao.executeRaw("ALTER TABLE `ChatMessage` ADD COLUMN messageType VARCHAR DEFAULT null;");
                List<ChatMessage> mlist = mdao.queryBuilder().where().isNull("sendedAt").query();
                // getTimeInMillis returns epoch milliseconds whatever the zone, so each message's
                // sendedAt becomes the millisecond value of its createdAt.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                UpdateBuilder<ChatMessage, String> mbuilder = mdao.updateBuilder();
                for(ChatMessage msg : mlist) {
                    cal.setTime(msg.getCreatedAt());
                    mbuilder.where().eq("id", msg.getId());
                    mbuilder.updateColumnValue("sendedAt", cal.getTimeInMillis());
                    mbuilder.update();
                    // reset clears both the where clause and the update column list, so the next
                    // iteration updates only the next message's id.
                    mbuilder.reset();
                }

                getDao(Config.class);

                // These sticker tables exist only between this step and step 14, which drops them.
                TableUtils.createTable(connectionSource, ChatStickerItem.class);
                TableUtils.createTable(connectionSource, ChatStickerType.class);
                TableUtils.createTable(connectionSource, ChatStickerDisabled.class);
            }

            // Repeats step 3's chatroom rebuild. A device at version 3 runs only this pass; a
            // device below 3 runs both, and the second pass re-reads rows already in the new
            // layout and keeps the same thread de-duplication.
            if (oldVersion < 4) {
                Dao<ChatRoom, String> crdao = getDao(ChatRoom.class);
                List<ChatRoom> list = crdao.queryForAll();

                crdao.executeRaw("ALTER TABLE `chatroom` RENAME TO `tmp_table_name`;");
                crdao.executeRaw("CREATE TABLE `chatroom` (  `avatar` VARCHAR, `createdAt` VARCHAR, `from` VARCHAR, `nameOfFrom` VARCHAR, `thread` VARCHAR PRIMARY KEY, `to` VARCHAR, `updatedAt` VARCHAR, `id` Integer );");
                crdao.executeRaw("DROP TABLE `tmp_table_name`;");

                for(ChatRoom crm : list) {
                    try {
                        if (crdao.queryBuilder().setCountOf(true).where().eq("thread", crm.getThread()).countOf() == 0) {
                            crdao.create(crm);
                        }
                    }catch(SQLException except) {
                        except.printStackTrace();
                    }
                }
            }

            if (oldVersion < 5) {
                getDao(Config.class);
            }

            if (oldVersion < 6) {
                Dao<NotifLog, String> ndao = getDao(NotifLog.class);

                // Nullable column, so existing rows read NULL for objnum.
                ndao.executeRaw("ALTER TABLE `NotificationLog` ADD COLUMN `objnum` INTEGER DEFAULT null;");
            }

            if (oldVersion < 7) {
                //add href and ts columns
                Dao<NotifLog, String> ndao = getDao(NotifLog.class);

                ndao.executeRaw("ALTER TABLE `NotificationLog` ADD COLUMN `href` VARCHAR DEFAULT null;");
                // Both new columns default to NULL on existing rows.
                ndao.executeRaw("ALTER TABLE `NotificationLog` ADD COLUMN `ts` DATE DEFAULT null;");

                //add index
                ndao.executeRaw("CREATE INDEX IF NOT EXISTS notificationlog_messagetype_idx ON NotificationLog(messageType)");
                ndao.executeRaw("CREATE INDEX IF NOT EXISTS notificationlog_status_idx ON NotificationLog(status)");
                // The composite index serves filters on messageType and status together. IF NOT
                // EXISTS keeps each statement from failing when an index of that name is already
                // present.
                ndao.executeRaw("CREATE INDEX IF NOT EXISTS notificationlog_messagetype_status_idx ON NotificationLog(messageType,status)");
                ndao.executeRaw("CREATE INDEX IF NOT EXISTS notificationlog_xmppid_idx ON NotificationLog(xmppId)");
            }

            if (oldVersion < 8) {
                Dao<NotifLog, String> ndao = getDao(NotifLog.class);

                // Step 15 later copies msgId and chatroomId into notiflog's rmsgMsgId and
                // rmsgMsgGrpId.
                ndao.executeRaw("ALTER TABLE `NotificationLog` ADD COLUMN `msgId` INTEGER DEFAULT null;");
                ndao.executeRaw("ALTER TABLE `NotificationLog` ADD COLUMN `chatroomId` INTEGER DEFAULT null;");
                ndao.executeRaw("ALTER TABLE `NotificationLog` ADD COLUMN `from` VARCHAR DEFAULT null;");

                ndao.executeRaw("CREATE INDEX IF NOT EXISTS notificationlog_msgid_idx ON NotificationLog(msgId)");
                ndao.executeRaw("CREATE INDEX IF NOT EXISTS notificationlog_chatroomid_idx ON NotificationLog(chatroomId)");
                // from is an SQL keyword, so the column is quoted with backticks here and in the
                // ALTER above.
                ndao.executeRaw("CREATE INDEX IF NOT EXISTS notificationlog_from_idx ON NotificationLog(`from`)");
            }

            if (oldVersion < 9) {
                // MRT and school tables exist only until step 14 drops them.
                TableUtils.createTable(connectionSource, MrtOptionType.class);
                TableUtils.createTable(connectionSource, MrtOptionLine.class);
                TableUtils.createTable(connectionSource, MrtOptionStation.class);
                TableUtils.createTable(connectionSource, SchoolOption.class);
                TableUtils.createTable(connectionSource, SchoolOptionType.class);
            }

            if (oldVersion < 10) {
                TableUtils.createTable(connectionSource, ErrLog.class);
            }

            if (oldVersion < 11) {
                Dao<Member, String> mdao = getDao(Member.class);
                // Twelve Member columns are added, each defaulting to 0, so an existing member
                // reads zero for these flags and counts. Step 14 copies them into the rebuilt
                // member table.
                mdao.executeRaw("ALTER TABLE 'Member' ADD COLUMN `parentUid` INTEGER DEFAULT 0;");
                mdao.executeRaw("ALTER TABLE 'Member' ADD COLUMN `parentIdent` INTEGER DEFAULT 0;");
                mdao.executeRaw("ALTER TABLE 'Member' ADD COLUMN `isMainMember` INTEGER DEFAULT 0;");
                mdao.executeRaw("ALTER TABLE 'Member' ADD COLUMN `isLack` INTEGER DEFAULT 0;");
                mdao.executeRaw("ALTER TABLE 'Member' ADD COLUMN `hasSmsVer` INTEGER DEFAULT 0;");
                mdao.executeRaw("ALTER TABLE 'Member' ADD COLUMN `sitnum` INTEGER DEFAULT 0;");
                mdao.executeRaw("ALTER TABLE 'Member' ADD COLUMN `ritnum` INTEGER DEFAULT 0;");
                mdao.executeRaw("ALTER TABLE 'Member' ADD COLUMN `hasEmaVer` INTEGER DEFAULT 0;");
                mdao.executeRaw("ALTER TABLE 'Member' ADD COLUMN `hasSalVer` INTEGER DEFAULT 0;");
                mdao.executeRaw("ALTER TABLE 'Member' ADD COLUMN `hasAgtVer` INTEGER DEFAULT 0;");
                mdao.executeRaw("ALTER TABLE 'Member' ADD COLUMN `isPrtdphone` INTEGER DEFAULT 0;");
                mdao.executeRaw("ALTER TABLE 'Member' ADD COLUMN `hidePhone` INTEGER DEFAULT 0;");

                // ItemImage is dropped again at step 14.
                TableUtils.createTable(connectionSource, ItemImage.class);
            }

            if (oldVersion < 12) {
                Dao<NotifLog, String> ndao = getDao(NotifLog.class);
                ndao.executeRaw("ALTER TABLE `NotificationLog` ADD COLUMN `messageId` VARCHAR DEFAULT null;");

                ndao.executeRaw("CREATE INDEX IF NOT EXISTS notificationlog_messageid_idx ON NotificationLog(messageId);");
            }

            if (oldVersion < 13) {
                // The same three search tables onCreate builds. A device below 14 then renames
                // them to lowercase in step 14.
                TableUtils.createTable(connectionSource, ItemSearchOptionDetail2.class);
                TableUtils.createTable(connectionSource, ItemSearchOption2.class);
                TableUtils.createTable(connectionSource, ItemSearchHist.class);
            }

            if (oldVersion < 14) {
                // Step 14 issues raw SQL through the framework database. regIdent is added first
                // because the INSERT ... SELECT at the end of this step reads it from member_.
                database.execSQL("ALTER TABLE 'Member' ADD COLUMN `regIdent` VARCHAR DEFAULT null;");

                // ignoreErrors is true, so a table that was never created on this device does not
                // fail the step.
                TableUtils.dropTable(connectionSource, MyReservation.class, true);
                TableUtils.dropTable(connectionSource, AgentReservation.class, true);
                TableUtils.dropTable(connectionSource, ChatMessage.class, true);
                TableUtils.dropTable(connectionSource, ChatRoom.class, true);
                TableUtils.dropTable(connectionSource, ChatItem.class, true);
                TableUtils.dropTable(connectionSource, Silent.class, true);
                TableUtils.dropTable(connectionSource, Blockade.class, true);
                TableUtils.dropTable(connectionSource, ChatStickerItem.class, true);
                TableUtils.dropTable(connectionSource, ChatStickerType.class, true);
                TableUtils.dropTable(connectionSource, ChatStickerDisabled.class, true);
                TableUtils.dropTable(connectionSource, MrtOptionType.class, true);
                TableUtils.dropTable(connectionSource, MrtOptionLine.class, true);
                TableUtils.dropTable(connectionSource, MrtOptionStation.class, true);
                TableUtils.dropTable(connectionSource, SchoolOption.class, true);
                TableUtils.dropTable(connectionSource, SchoolOptionType.class, true);
                TableUtils.dropTable(connectionSource, ItemImage.class, true);

                // Each table reaches its lowercase name through a temporary name in two renames,
                // because SQLite treats names differing only in case as the same table.
                database.execSQL("ALTER TABLE ItemSearchOptionDetail2 RENAME TO itemsearchoptiondetail2_");
                database.execSQL("ALTER TABLE itemsearchoptiondetail2_ RENAME TO itemsearchoptiondetail2");

                database.execSQL("ALTER TABLE ItemSearchOption2 RENAME TO itemsearchoption2_");
                database.execSQL("ALTER TABLE itemsearchoption2_ RENAME TO itemsearchoption2");

                database.execSQL("ALTER TABLE ItemSearchHist RENAME TO itemsearchhist_");
                database.execSQL("ALTER TABLE itemsearchhist_ RENAME TO itemsearchhist");

                database.execSQL("ALTER TABLE FavoriteSimpleItem RENAME TO FavoriteSimpleItem_");
                database.execSQL("ALTER TABLE FavoriteSimpleItem_ RENAME TO favoritesimpleitem");

                database.execSQL("ALTER TABLE ItemSearchOptionDetail RENAME TO itemsearchoptiondetail_");
                database.execSQL("ALTER TABLE itemsearchoptiondetail_ RENAME TO itemsearchoptiondetail");

                database.execSQL("ALTER TABLE ItemSearchOption RENAME TO itemsearchoption_");
                database.execSQL("ALTER TABLE itemsearchoption_ RENAME TO itemsearchoption");

                try {
                    // If this rename throws, the ErrLog table is created instead. Each failure is
                    // only logged as a warning, so the rest of step 14 still runs.
                    database.execSQL("ALTER TABLE networkerrorlog RENAME TO errlog");
                } catch(Exception e) {
                    LOG.warn(e.getMessage());
                    try {
                        TableUtils.createTable(connectionSource, ErrLog.class);
                    } catch(Exception ex) {
                        LOG.warn(ex.getMessage());
                    }
                }

                // From here on, inserting a Config row with an existing key fails on this unique
                // index.
                database.execSQL("CREATE UNIQUE INDEX `config_key_idx` ON `config` ( `key` )");
                database.execSQL("CREATE INDEX IF NOT EXISTS `notificationlog_messageValue_idx` ON `notificationlog` ( `messageValue` );");


                // The cast fixes getDao's generic return type so the delete builder is typed. The
                // listed keys are removed, and keys not present are simply not matched.
                DeleteBuilder<Config, String> configDelete = ((Dao<Config, String>) getDao(Config.class)).deleteBuilder();
                configDelete.where().in("key"
                        , "xmppId"
                        , "xmppServerURL"
                        , "xmppPassword"
                        , "serverUrl"
                        , "appVersion"
                        , "deviceId"
                        , "firstLaunchTime"
                        , "launchTimes"
                        , "firstHist"
                        , "firstTime2"
                        , "syncFavor"
                        );
                configDelete.delete();

                // The old member table is moved aside so createTable(Member2) can build the table
                // the INSERT below writes into, named member.
                database.execSQL("ALTER TABLE member RENAME TO member_");
                // An index keeps its name when its table is renamed, so this drop frees the name
                // before the new table is created.
                database.execSQL("DROP INDEX IF EXISTS member_email_idx");

                TableUtils.createTable(connectionSource, Member2.class);

                // Copies every member row column by column from member_ into the new table,
                // pairing each source column with the target at the same position.
                database.execSQL("INSERT INTO member(`addr`, `area`, `branch`, `branchAddr`, `city` , `companyName` , `email` , `encPass`, `fullname` , `franchiseName` , `franchiseType`  , `hasAgtVer` , `hasEmaVer` , `hasSalVer` , `hasSmsVer` , `hidePhone` , `uid` , `ident` , `isLack`  , `isMainMember`  , `isPrtdphone`, `nick`, `parentIdent`, `parentUid`, `sex`, `status`, `tel1`, `tel2`, `zipcode`, `regIdent`) select `addr`, `area`, `branch`, `branchAddr`, `city` , `companyName` , `email` , `encPass`, `fillname` , `franchiseName` , `franchiseType`  , `hasAgtVer` , `hasEmaVer` , `hasSalVer` , `hasSmsVer` , `hidePhone` , `uid` , `ident` , `isLack`  , `isMainMember`  , `isPrtdphone`, `nick`, `parentIdent`, `parentUid`, `sex`, `status`, `tel1`, `tel2`, `zipcode`, `regIdent` from member_");
                // Dropped only after the copy, so a failed insert stops the step with the old data
                // still in member_.
                database.execSQL("DROP TABLE member_");
            }

            if (oldVersion < 15) {
                // Only rows with messageType 9 and status 0, or with messageType 2, are carried
                // into notiflog; msgId becomes rmsgMsgId and chatroomId becomes rmsgMsgGrpId. For
                // example, a type 9 row with status 1 is lost when notificationlog is dropped on
                // the next line.
                TableUtils.createTable(connectionSource, NotifLog.class);
                database.execSQL("insert into notiflog(`message`, `messageType`, `messageValue`, `messageId` , `status` , `createdAt`, `rmsgMsgId`, `rmsgMsgGrpId`) select `message`, `messageType`, `messageValue`, `messageId` , `status` , `createdAt`, `msgId`, `chatroomId` from notificationlog where (`messageType`=9 and `status`=0) or `messageType`=2");
                database.execSQL("drop table notificationlog");
            }

            if (oldVersion < 16) {
                Dao<Member2, String> m2dao = getDao(Member2.class);
                // Only the first Member2 row is read and kept in memory before its table is
                // dropped, so at most one member survives this step.
                Member2 oldMember = m2dao.queryForFirst(m2dao.queryBuilder().prepare());

                TableUtils.dropTable(connectionSource, Member2.class, true);
                TableUtils.createTable(connectionSource, Member.class);
                if (oldMember != null) {
                    Dao<Member, String> m3dao = getDao(Member.class);
                    // The new Member row stores the old id plus the old member's JSON passed
                    // through StringCodec.encode. With no old member, the new table stays empty.
                    Member member = new Member(oldMember.getId(), StringCodec.encode(oldMember.toJson()));

                    if (m3dao.create(member) > 0) {
                        try {
                            // Runs one read after a successful insert. An exception there is
                            // logged at info level and does not fail the upgrade.
                            m3dao.queryForFirst(m3dao.queryBuilder().prepare());
                        } catch (Exception ex) {
                            LOG.info(String.format("fix first query error: %s", ex.getMessage()));
                        }
                    }
                }
            }

            if (oldVersion < 17) {
                Dao<FavoriteSimpleItem, String> fdao = getDao(FavoriteSimpleItem.class);
                // Devices below version 17 also run step 18, which drops this table.
                fdao.executeRaw("ALTER TABLE 'favoritesimpleitem' ADD COLUMN `fromType` VARCHAR DEFAULT null;");
            }

            if (oldVersion < 18) {
                LOG.info("delete table fav");
                // The favorites table is dropped without being recreated, and onCreate does not
                // create it either.
                TableUtils.dropTable(connectionSource, FavoriteSimpleItem.class, true);
            }

            if (oldVersion < 19) {
                LOG.info("ALTER TABLE 'NotifLog' ADD COLUMN `notifyId` INTEGER DEFAULT -1");
                // DEFAULT -1 makes existing notifications read -1 for notifyId rather than 0.
                database.execSQL("ALTER TABLE 'NotifLog' ADD COLUMN `notifyId` INTEGER DEFAULT -1;");

                LOG.info("ALTER TABLE 'NotifLog' ADD COLUMN `notifyId` INTEGER DEFAULT -1");
                // notifyTag defaults to NULL on existing rows.
                database.execSQL("ALTER TABLE 'NotifLog' ADD COLUMN `notifyTag` VARCHAR DEFAULT null;");
            }

            if (oldVersion < 20) {
                // Steps 20 to 22 create tables that onCreate also creates, so upgraded and freshly
                // installed databases end with the same set.
                TableUtils.createTable(connectionSource, MemberWaitLogin.class);
            }

            if (oldVersion < 21) {
                TableUtils.createTable(connectionSource, CityCenter.class);
                TableUtils.createTable(connectionSource, ZipcodeCenter.class);
            }

            if (oldVersion < 22) {
                TableUtils.createTable(connectionSource, MapEventData.class);
            }
        } catch (SQLException ex) {
            // Wrapped for the same reason as in onCreate. The exception propagates out of the open
            // call that triggered the upgrade.
            throw new RuntimeException(ex);
        }
    }
}
