/*
 * Opens, creates and upgrades the app's SQLite database through ORMLite and hands out typed DAOs
 * for its tables. On a fresh install onCreate builds the whole current schema: the base class's
 * tables first, then the entity tables, then two FTS3 virtual tables. On an existing install,
 * buildUpgradeInformation turns raw version numbers into app version numbers and a step count, and
 * onAppDatabaseUpgrade maps each app version from 2 to 16 to a DatabaseUpgradeCommand and passes
 * them all to the shared executor. Every DAO getter goes through the static getDatabaseHelper,
 * which takes the process-wide helper from OpenHelperManager; closeDatabase releases it.
 */
package com.milador.musicplayalong.common.appmodel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.milador.lib.model.database.MiladorDatabaseUpgradingExecutor;
import com.milador.lib.model.database.MiladorErrorTable;
import com.milador.lib.model.database.DataSyncDatabaseHelper;
import com.milador.lib.model.database.DataSyncTaskTable;
import com.milador.lib.model.database.DatabaseUpgradeCommand;
import com.milador.lib.model.database.DatabaseUpgradeInfo;
import com.milador.musicplayalong.analytic.Trace;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.common.appmodel.entity3.ApiUpdateTime;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorNotification;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.CategoryProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.DownloadingProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.FavoriteProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ListProductCacheTable;
import com.milador.musicplayalong.common.appmodel.entity3.MissionLog;
import com.milador.musicplayalong.common.appmodel.entity3.MusicFiles;
import com.milador.musicplayalong.common.appmodel.entity3.MusicMp3V3;
import com.milador.musicplayalong.common.appmodel.entity3.MusicScore;
import com.milador.musicplayalong.common.appmodel.entity3.MusicScoreMappingV3;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appmodel.entity3.PlayerInstrumentTable;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.PoplarKeyword;
import com.milador.musicplayalong.common.appmodel.entity3.ProductCategory;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.ReceiveProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.Reward;
import com.milador.musicplayalong.common.appmodel.entity3.SearchResultTableV3;
import com.milador.musicplayalong.common.appmodel.entity3.SharedPlaylistProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialBanner;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialSection;
import com.milador.musicplayalong.common.appmodel.entity3.TestCategory;
import com.milador.musicplayalong.common.appmodel.entity3.TestLevel;
import com.milador.musicplayalong.common.appmodel.entity3.UserInstrumentTable;
import com.milador.musicplayalong.common.appmodel.entity3.UserInterest;
import com.milador.musicplayalong.common.appmodel.entity3.UserProductTable;
import com.milador.musicplayalong.entity.DownloadEntity;
import com.milador.musicplayalong.entity.ProductEntity;
import com.milador.musicplayalong.entity.UserProductEntity;
import com.milador.musicplayalong.filedownload.DownloadThreadInfo;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

public class GartetorDBHelper extends DataSyncDatabaseHelper {

    /**
     * Database file name handed to the superclass by the public constructor.
     */
    private static final String DB_NAME = "GartetorDatabase";
    /**
     * Application context stored by the public constructor; every DAO getter passes it to
     * getDatabaseHelper, so a helper built through the private constructor alone would leave it
     * null.
     */
    private Context appCtx;

    /**
     * Context-only constructor, the form OpenHelperManager.getHelper uses to create the helper; it
     * passes the combined VERSION constant, not APP_DB_VERSION, to the superclass.
     */
    public GartetorDBHelper(Context context) {
        this(context, DB_NAME, VERSION);
        // Keeps the application context instead of the caller's context, so the long-lived helper
        // never holds an Activity.
        appCtx = context.getApplicationContext();
    }

    /**
     * Forwards name and version unchanged; it is private, so the public constructor is the only
     * way in and appCtx always gets set.
     */
    private GartetorDBHelper(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, databaseVersion);

    }

    /**
     * Called only when the database file does not exist yet. It builds the full current schema in
     * one pass, so no upgrade command runs for a fresh install. The base class's onCreate runs
     * before any app table is created.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        super.onCreate(db, connectionSource);

        // Any table added to the schema has to appear twice: here for new installs and in an
        // upgrade command for existing ones. For example, TestCategory and TestLevel are created
        // here and also by the version 4 command.
        try {
            TableUtils.createTable(connectionSource, CreditTransactionStatus.class);
            TableUtils.createTable(connectionSource, GartetorUser.class);
            TableUtils.createTable(connectionSource, Reward.class);
            TableUtils.createTable(connectionSource, ApiUpdateTime.class);
            TableUtils.createTable(connectionSource, MusicStore.class);
            TableUtils.createTable(connectionSource, UserInstrumentTable.class);
            TableUtils.createTable(connectionSource, PlayerInstrumentTable.class);
            TableUtils.createTable(connectionSource, UserInterest.class);
            TableUtils.createTable(connectionSource, SpecialProductTable.class);
            TableUtils.createTable(connectionSource, SpecialSection.class);
            TableUtils.createTable(connectionSource, ListProductCacheTable.class);
            TableUtils.createTable(connectionSource, ProductV3.class);
            TableUtils.createTable(connectionSource, MusicScore.class);
            TableUtils.createTable(connectionSource, SpecialBanner.class);
            TableUtils.createTable(connectionSource, FavoriteProductTable.class);
            TableUtils.createTable(connectionSource, CategoryProductTable.class);
            TableUtils.createTable(connectionSource, UserProductTable.class);
            TableUtils.createTable(connectionSource, ReceiveProductTable.class);
            TableUtils.createTable(connectionSource, ProductCategory.class);
            TableUtils.createTable(connectionSource, PoplarKeyword.class);
            TableUtils.createTable(connectionSource, DownloadingProductTable.class);
            TableUtils.createTable(connectionSource, MusicFiles.class);

            // The tables from MusicMp3V3 through UserProductEntity are created in the same try
            // block, so they are skipped if an earlier createTable throws.
            TableUtils.createTable(connectionSource, MusicMp3V3.class);
            TableUtils.createTable(connectionSource, MusicScoreMappingV3.class);
            TableUtils.createTable(connectionSource, SearchResultTableV3.class);
            TableUtils.createTable(connectionSource, GartetorNotification.class);
            TableUtils.createTable(connectionSource, Playlist.class);
            TableUtils.createTable(connectionSource, PlaylistProductTable.class);
            TableUtils.createTable(connectionSource, SharedPlaylistProductTable.class);
            TableUtils.createTable(connectionSource, MissionLog.class);
            TableUtils.createTable(connectionSource, Trace.class);
            TableUtils.createTable(connectionSource, TestCategory.class);
            TableUtils.createTable(connectionSource, TestLevel.class);
            TableUtils.createTable(connectionSource, DownloadThreadInfo.class);
            TableUtils.createTable(connectionSource, DownloadEntity.class);
            TableUtils.createTable(connectionSource, ProductEntity.class);
            TableUtils.createTable(connectionSource, UserProductEntity.class);

            // The two search tables are FTS3 virtual tables written as raw SQL; each has a single
            // VARCHAR column that is also named in a UNIQUE clause. No upgrade command creates
            // them, so they come only from this path.
            db.execSQL("CREATE VIRTUAL TABLE " + "searched_keywords" + " USING fts3 (" + "srch_keyword"
                    + " VARCHAR " + " ,UNIQUE(" + "srch_keyword" + ")); ");

            db.execSQL("CREATE VIRTUAL TABLE " + "search_suggestions" + " USING fts3 ("
                    + "srch_suggestion" + " VARCHAR " + " ,UNIQUE(" + "srch_suggestion" + ")); ");

        } catch (SQLException e) {
            // Only java.sql.SQLException from TableUtils is caught: it is printed, and the
            // remaining tables are not created. execSQL throws Android's unchecked SQLException,
            // which is not caught here and leaves onCreate.
            e.printStackTrace();
        }
    }

    /**
     * Builds the version span for onAppDatabaseUpgrade from app versions rather than raw ones;
     * parseToAppDatabaseVersion comes from the base class.
     */
    @Override
    protected DatabaseUpgradeInfo buildUpgradeInformation(int baseVersion, int oldVersion, int newVersion) {
        int oldAppDatabaseVersion = parseToAppDatabaseVersion(oldVersion);
        int newAppDatabaseVersion = parseToAppDatabaseVersion(newVersion);

        DatabaseUpgradeInfo info = new DatabaseUpgradeInfo();
        info.setOldVersion(oldAppDatabaseVersion);
        info.setNewVersion(newAppDatabaseVersion);
        // The step count is a plain difference: app versions 12 to 16 give 4. An equal or lower
        // new version gives zero or less, which onAppDatabaseUpgrade treats as "nothing to do".
        info.setUpgradeVerCount(newAppDatabaseVersion - oldAppDatabaseVersion);

        return info;
    }

    /**
     * Registers the schema change for every app version and lets the executor run the ones that
     * apply. A new version needs a new command under the next key here, plus the same change in
     * onCreate.
     */
    @Override
    protected void onAppDatabaseUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion,
                                        DatabaseUpgradeInfo upgradeInfo) {
        // A null info, no version increase or a non-positive step count skips the upgrade
        // completely, so a downgrade or a same-version open changes nothing.
        if (upgradeInfo != null && upgradeInfo.getNewVersion() > upgradeInfo.getOldVersion()
                && upgradeInfo.getUpgradeVerCount() > 0) {
            // Keys are app version numbers; each command holds the changes labelled with that
            // version in the comments below. Keys 2 to 16 run without gaps.
            Map<Integer, DatabaseUpgradeCommand> allUpgradeCommand = new Hashtable<Integer, DatabaseUpgradeCommand>();

            // Upgrade Version2資料庫升版指令
            DatabaseUpgradeCommand v2Command = new DatabaseUpgradeCommand();
            // A column added with no DEFAULT reads as NULL on rows that existed before the
            // upgrade.
            v2Command.addSQL("ALTER TABLE downloading_product ADD COLUMN dl_modify_date BIGINT; ");
            allUpgradeCommand.put(new Integer(2), v2Command);

            // Upgrade Version3資料庫升版指令
            DatabaseUpgradeCommand v3Command = new DatabaseUpgradeCommand();
            // The trace columns are added to the existing user and product tables. The INTEGER
            // columns carry DEFAULT 0, so existing rows read 0 instead of NULL.
            v3Command.addSQL("ALTER TABLE user ADD COLUMN trace_user_id VARCHAR; ");
            v3Command.addSQL("ALTER TABLE user ADD COLUMN trace_country VARCHAR; ");
            v3Command.addSQL("ALTER TABLE user ADD COLUMN trace_user_instrument VARCHAR; ");
            v3Command.addSQL("ALTER TABLE user ADD COLUMN trace_login_type VARCHAR; ");
            v3Command.addSQL("ALTER TABLE user ADD COLUMN trace_category VARCHAR; ");
            v3Command.addSQL("ALTER TABLE user ADD COLUMN trace_credits INTEGER DEFAULT 0; ");
            v3Command.addSQL("ALTER TABLE user ADD COLUMN trace_single_count INTEGER DEFAULT 0; ");
            v3Command.addSQL("ALTER TABLE user ADD COLUMN trace_packaged_count INTEGER DEFAULT 0; ");
            v3Command.addSQL("ALTER TABLE product ADD COLUMN trace_product_id VARCHAR; ");
            v3Command.addSQL("ALTER TABLE product ADD COLUMN trace_product_type VARCHAR; ");
            v3Command.addSQL("ALTER TABLE product ADD COLUMN trace_product_title VARCHAR; ");
            v3Command.addSQL("ALTER TABLE product ADD COLUMN trace_product_credit INTEGER DEFAULT 0; ");
            v3Command.addSQL("ALTER TABLE product ADD COLUMN trace_solo_instrument VARCHAR; ");
            v3Command.addSQL("ALTER TABLE product ADD COLUMN trace_genre VARCHAR; ");
            allUpgradeCommand.put(new Integer(3), v3Command);

            // Upgrade Version4資料庫升版指令
            DatabaseUpgradeCommand v4Command = new DatabaseUpgradeCommand();
            // addTable creates tables from entity classes, the same classes onCreate passes to
            // TableUtils, so upgraded and fresh databases get the same definitions.
            v4Command.addTable(TestCategory.class);
            v4Command.addTable(TestLevel.class);
            allUpgradeCommand.put(new Integer(4), v4Command);

            // Upgrade Version5資料庫升版指令
            DatabaseUpgradeCommand v5Command = new DatabaseUpgradeCommand();
            // Stored as TEXT, like the other later columns holding JSON or device data, so the
            // column type does not limit the size of the value.
            v5Command.addSQL("ALTER TABLE product ADD COLUMN prod_exam_lv_json TEXT; ");
            allUpgradeCommand.put(new Integer(5), v5Command);

            // Upgrade Version6資料庫升版指令
            DatabaseUpgradeCommand v6Command = new DatabaseUpgradeCommand();
            v6Command.addSQL("ALTER TABLE user ADD COLUMN login_devices_data TEXT; ");
            allUpgradeCommand.put(new Integer(6), v6Command);

            // Upgrade Version7資料庫升版指令
            DatabaseUpgradeCommand v7Command = new DatabaseUpgradeCommand();
            v7Command.addSQL("ALTER TABLE user ADD COLUMN member_binding_data TEXT; ");
            v7Command.addSQL("ALTER TABLE user ADD COLUMN is_invite TEXT; ");
            allUpgradeCommand.put(new Integer(7), v7Command);

            // Upgrade Version8資料庫升版指令
            DatabaseUpgradeCommand v8Command = new DatabaseUpgradeCommand();
            v8Command.addSQL("ALTER TABLE product ADD COLUMN prod_cate_tag_json TEXT; ");
            v8Command.addSQL("ALTER TABLE product ADD COLUMN prod_users VARCHAR; ");
            allUpgradeCommand.put(new Integer(8), v8Command);

            // Upgrade Version9資料庫升版指令
            DatabaseUpgradeCommand v9Command = new DatabaseUpgradeCommand();
            v9Command.addSQL("ALTER TABLE special_banner ADD COLUMN spec_banner_no TEXT; ");
            allUpgradeCommand.put(new Integer(9), v9Command);

            // Upgrade Version10資料庫升版指令
            DatabaseUpgradeCommand v10Command = new DatabaseUpgradeCommand();
            // Version 10 both creates two tables and widens product. The order in which the
            // executor runs addTable and addSQL entries within one command depends on
            // DatabaseUpgradeCommand.
            v10Command.addTable(SpecialSection.class);
            v10Command.addTable(ListProductCacheTable.class);
            v10Command.addSQL("ALTER TABLE product ADD COLUMN prod_sub_title VARCHAR; ");
            v10Command.addSQL("ALTER TABLE product ADD COLUMN prod_purchase_date VARCHAR; ");
            v10Command.addSQL("ALTER TABLE product ADD COLUMN prod_usr_subscribed VARCHAR; ");
            v10Command.addSQL("ALTER TABLE product ADD COLUMN prod_subscribe_expire VARCHAR; ");
            allUpgradeCommand.put(new Integer(10), v10Command);

            // Upgrade Version11資料庫升版指令
            DatabaseUpgradeCommand v11Command = new DatabaseUpgradeCommand();
            // Drops the gartetor_message table by name if it is present, then creates the
            // GartetorNotification table. IF EXISTS keeps the drop from failing on databases that
            // never had that table.
            v11Command.addSQL("DROP TABLE IF EXISTS 'gartetor_message' ");
            v11Command.addTable(GartetorNotification.class);
            allUpgradeCommand.put(new Integer(11), v11Command);

            // Upgrade Version12資料庫升版指令
            DatabaseUpgradeCommand v12Command = new DatabaseUpgradeCommand();
            v12Command.addSQL("ALTER TABLE user ADD COLUMN is_vip VARCHAR; ");
            v12Command.addSQL("ALTER TABLE user ADD COLUMN vip_expire_date VARCHAR; ");
            v12Command.addSQL("ALTER TABLE product ADD COLUMN prod_vip_product VARCHAR; ");
            // Version 12 changes three tables at once: user, product and credit_trans_status.
            v12Command.addSQL("ALTER TABLE credit_trans_status ADD COLUMN vip_subscription_no VARCHAR; ");
            allUpgradeCommand.put(new Integer(12), v12Command);

            // Upgrade Version13資料庫升版指令
            DatabaseUpgradeCommand v13Command = new DatabaseUpgradeCommand();
            v13Command.addSQL("ALTER TABLE credit_trans_status ADD COLUMN extra_id VARCHAR; ");
            allUpgradeCommand.put(new Integer(13), v13Command);

            // Upgrade Version14資料庫升版指令
            DatabaseUpgradeCommand v14Command = new DatabaseUpgradeCommand();
            // DEFAULT 0 gives rows downloaded before this version a value of 0 in the new flag.
            v14Command.addSQL("ALTER TABLE music_files ADD COLUMN mf_canDownloadMusic INTEGER DEFAULT 0; ");
            allUpgradeCommand.put(new Integer(14), v14Command);

            // Upgrade Version15資料庫升版指令
            DatabaseUpgradeCommand v15Command = new DatabaseUpgradeCommand();
            // Adds the DownloadThreadInfo table (also created in onCreate) and a progress column
            // on downloading_product.
            v15Command.addTable(DownloadThreadInfo.class);
            v15Command.addSQL("ALTER TABLE downloading_product ADD COLUMN dl_download_progress BIGINT; ");
            allUpgradeCommand.put(new Integer(15), v15Command);

            // Upgrade Version16資料庫升版指令
            DatabaseUpgradeCommand v16Command = new DatabaseUpgradeCommand();
            // Each of the three entity tables is dropped and then re-created from its current
            // class. Any rows it held before version 16 are discarded, and the new table matches
            // the entity exactly whatever its earlier shape was.
            v16Command.addSQL("DROP TABLE IF EXISTS 'download_entity' ");
            v16Command.addTable(DownloadEntity.class);
            v16Command.addSQL("DROP TABLE IF EXISTS 'product_entity' ");
            v16Command.addTable(ProductEntity.class);
            v16Command.addSQL("DROP TABLE IF EXISTS 'user_product_entity' ");
            v16Command.addTable(UserProductEntity.class);
            allUpgradeCommand.put(new Integer(16), v16Command);

            // The executor gets the start version and step count, not the target version. For
            // example, upgrading from app version 13 to 16 passes 13 and 3, a span that covers
            // keys 14, 15 and 16.
            MiladorDatabaseUpgradingExecutor.obtain().executeUpgrading(db, connectionSource, allUpgradeCommand,
                    upgradeInfo.getOldVersion(), upgradeInfo.getUpgradeVerCount());
        }
    }

    /**
     * Each getter fetches the DAO from the helper returned by getDatabaseHelper(appCtx), not from
     * this instance directly. RuntimeExceptionDao rethrows database errors as unchecked
     * exceptions, so callers have no checked SQLException to handle.
     */
    @Override
    public RuntimeExceptionDao<DataSyncTaskTable, Integer> getDataSyncTaskDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(DataSyncTaskTable.class);
    }

    /**
     * The second type argument is the type of the entity's id field and must match it. Most tables
     * here use String ids; DataSyncTaskTable, MiladorErrorTable, MissionLog, Trace and Reward use
     * Integer.
     */
    public RuntimeExceptionDao<GartetorNotification, String> getNotificationDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(GartetorNotification.class);
    }

    public RuntimeExceptionDao<DownloadingProductTable, String> getDownloadingProductDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(DownloadingProductTable.class);
    }

    /**
     * MiladorErrorTable is not in this class's onCreate list.
     */
    public RuntimeExceptionDao<MiladorErrorTable, Integer> getErrorDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(MiladorErrorTable.class);
    }

    public RuntimeExceptionDao<MissionLog, Integer> getMissionLogDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(MissionLog.class);
    }

    public RuntimeExceptionDao<UserProductTable, String> getUserProductDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(UserProductTable.class);
    }

    public RuntimeExceptionDao<Trace, Integer> getTraceDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(Trace.class);
    }

    public RuntimeExceptionDao<Playlist, String> getPlaylistDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(Playlist.class);
    }

    public RuntimeExceptionDao<PlaylistProductTable, String> getPlaylistProductDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(PlaylistProductTable.class);
    }

    public RuntimeExceptionDao<FavoriteProductTable, String> getfavoriteProductDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(FavoriteProductTable.class);
    }

    public RuntimeExceptionDao<GartetorUser, String> getUserDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(GartetorUser.class);
    }

    public RuntimeExceptionDao<Reward, Integer> getRewardDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(Reward.class);
    }

    public RuntimeExceptionDao<MusicStore, String> getMusicStoreDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(MusicStore.class);
    }

    public RuntimeExceptionDao<MusicScore, String> getMusicScoreDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(MusicScore.class);
    }

    public RuntimeExceptionDao<UserInstrumentTable, String> getUserInstrumentDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(UserInstrumentTable.class);
    }

    public RuntimeExceptionDao<PlayerInstrumentTable, String> getPlayerInstrumentDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(PlayerInstrumentTable.class);
    }

    public RuntimeExceptionDao<UserInterest, String> getUserInterestDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(UserInterest.class);
    }

    public RuntimeExceptionDao<ProductV3, String> getProductDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(ProductV3.class);
    }

    public RuntimeExceptionDao<ProductCategory, String> getProductCategoryDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(ProductCategory.class);
    }

    public RuntimeExceptionDao<MusicFiles, String> getMusicFilesDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(MusicFiles.class);
    }
    
    /**
     * DAO for the table the version 15 command and onCreate both create.
     */
    public RuntimeExceptionDao<DownloadThreadInfo, String> getDownloadThreadInfoDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(DownloadThreadInfo.class);
    }
    
    /**
     * These three DAOs serve the tables that the version 16 command drops and rebuilds, so their
     * rows do not survive that upgrade.
     */
    public RuntimeExceptionDao<DownloadEntity, String> getDownloadEntityDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(DownloadEntity.class);
    }
    
    public RuntimeExceptionDao<ProductEntity, String> getProductEntityDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(ProductEntity.class);
    }
    
    public RuntimeExceptionDao<UserProductEntity, String> getUserProductEntityDao() {
        return getDatabaseHelper(appCtx).getRuntimeExceptionDao(UserProductEntity.class);
    }
    
    /**
     * <p>Description: get database helper
     * 
     * @param context the context
     * @return GartetorDBHelper
     */
    public static final GartetorDBHelper getDatabaseHelper(Context context) {
        // The context must be non-null, since getApplicationContext is called on it. Using the
        // application context keys the shared helper to the process rather than to one screen.
        Context ctx = context.getApplicationContext();
        // OpenHelperManager keeps a single helper of this class and counts each getHelper call,
        // including the ones every DAO getter above makes.
        return OpenHelperManager.getHelper(ctx, GartetorDBHelper.class);
    }
    
    /**
     * <p>Description: close database
     */
    public static final void closeDatabase() {
        // releaseHelper lowers OpenHelperManager's usage count; the helper is closed only when the
        // count reaches zero.
        OpenHelperManager.releaseHelper();
    }

    /**
     * Equals 16, the highest key registered in onAppDatabaseUpgrade.
     */
    private static final int APP_DB_VERSION = 16;
    /**
     * The version actually passed to SQLiteOpenHelper by the public constructor; raising it is
     * what makes Android call the upgrade path on existing installs.
     */
    private static final int VERSION = 10016;
}
