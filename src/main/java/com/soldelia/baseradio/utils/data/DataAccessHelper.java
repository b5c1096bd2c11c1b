/*
 * Opens the app's SQLite database through OrmLite, creating the station and variable tables on
 * first run and migrating older schemas up to DATABASE_VERSION. Each migration step is checked
 * against the old version only, so an install several versions behind runs every later step in
 * order. Raw SQL column changes run first, then the version 13 and 14 data rewrites, which read
 * and save stations through the DatabaseManager singleton. Data-access objects for both tables are
 * fetched lazily, cached on the helper and dropped again when it closes.
 */
package com.soldelia.baseradio.utils.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.models.Variable;
import com.soldelia.baseradio.utils.misc.Misc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DataAccessHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this makes OrmLite call onUpgrade with the stored version, so a new migration step
     * belongs in onUpgrade under an oldVersion check below the new number.
     */
    private static final int DATABASE_VERSION = 14;

    /**
     * Cached DAOs, filled on first use by the accessor methods below and reset to null by close.
     */
    private Dao<Station, Integer> StationDao;
    private Dao<Variable, String> VariableDao;


    public DataAccessHelper(Context context, String db_name) {
        super(context, db_name, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // A failure here is only printed and not rethrown, so opening the database still goes
            // ahead without that table.
            TableUtils.createTable(connectionSource, Station.class);
            TableUtils.createTable(connectionSource, Variable.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Statements are collected first and run together below; for example oldVersion 8
            // queues only the facebook and logo_webp columns and skips every earlier step.
            List<String> allSql = new ArrayList<String>();
            if (oldVersion < 6) {
                allSql.add("ALTER TABLE `Station` ADD COLUMN `last_check` INTEGER;");
            }
            // migration from 6 to 7
            if (oldVersion < 7) {
                allSql.add("ALTER TABLE `Station` ADD COLUMN `relay` VARCHAR;");
                allSql.add("UPDATE `Variable` SET `value` = '' WHERE `name` = 'last_update';");
            }
            // migration from 7 to 8
            if (oldVersion < 8) {
                // SQLite matches table names without regard to case, so `station` here is the same
                // table as `Station` above.
                allSql.add("ALTER TABLE `station` ADD COLUMN `status` INTEGER;");
                allSql.add("ALTER TABLE `station` ADD COLUMN `frequency` VARCHAR;");
                allSql.add("ALTER TABLE `station` ADD COLUMN `long_description` VARCHAR;");
                allSql.add("ALTER TABLE `station` ADD COLUMN `website` VARCHAR;");
                // Copies the old `_status` values into the new status column for rows with a
                // positive nid, then zeroes `_status` on every row.
                allSql.add("UPDATE `station` SET `status` = `_status` WHERE `nid` > 0;");
                allSql.add("UPDATE `station` SET `_status` = 0 WHERE `_status` <> 0;");
                allSql.add("UPDATE `variable` SET `value` = '' WHERE `name` = 'last_update';");
            }
            // migration from 8 to 9
            if (oldVersion < 9) {
                allSql.add("ALTER TABLE `station` ADD COLUMN `facebook` VARCHAR;");
            }
            // migration from 9 to 11
            if (oldVersion < 11) {
                allSql.add("ALTER TABLE `station` ADD COLUMN `logo_webp` VARCHAR;");
            }
            // add the new columns before the stations are read and saved through the ORM
            for (String sql: allSql) {
                database.execSQL(sql);
            }
            // store logo paths without their domain
            if (oldVersion < 13) {
                // DatabaseManager.init must already have run, because getInstance() does not
                // create the singleton; station_load_all returns only stations with status 1, so
                // unpublished rows are not rewritten.
                List<Station> all_stations = DatabaseManager.getInstance().station_load_all();
                for (Station station : all_stations) {
                    station.setLogo_webp(Misc.remove_domain(station.getLogo_webp()));
                    DatabaseManager.getInstance().station_save(station);
                }
            }
            // decode HTML entities in names and descriptions
            if (oldVersion < 14) {
                List<Station> all_stations = DatabaseManager.getInstance().station_load_all();
                for (Station station : all_stations) {
                    // Html.fromHtml turns entities such as &amp; into plain characters;
                    // refresh_search_text is called only after both fields are decoded and before
                    // the save.
                    station.setName(Html.fromHtml(station.getName()).toString());
                    station.setDescription(Html.fromHtml(station.getDescription()).toString());
                    station.refresh_search_text();
                    DatabaseManager.getInstance().station_save(station);
                }
            }
        } catch (android.database.SQLException e) {
            Log.e(DataAccessHelper.class.getName(), "exception during onUpgrade", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        // Dropping the cached DAOs makes the accessors fetch fresh ones through getDao if the
        // helper is used again.
        super.close();
        StationDao = null;
        VariableDao = null;
    }

    /**
     * Returns the cached DAO, creating it on the first call; if getDao throws, the error is
     * printed, null is returned and the next call tries again.
     */
    public Dao<Station, Integer> StationDao() {
        if(StationDao == null) {
            try {
                StationDao = getDao(Station.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return StationDao;
    }

    /**
     * Same lazy pattern as StationDao, for the Variable table with a String id type.
     */
    public Dao<Variable, String> VariableDao() {
        if(VariableDao == null) {
            try {
                VariableDao = getDao(Variable.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return VariableDao;
    }

}
