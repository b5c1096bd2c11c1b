/*
 * Robolectric tests of upgrading an older baseradio.sql database. Each test writes a station table
 * in an older layout, sets a schema version and closes the file. It then launches the app and,
 * once the list screen is up, reads the stations back through DatabaseManager. The checks cover
 * HTML entities turned into plain text, logo URLs cut down to bare paths, search text without
 * accents, kept favourites, and the final version 14.
 */
package com.soldelia.baseradio.utils.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.soldelia.baseradio.AppHost;
import com.soldelia.baseradio.activities.StationsActivity;
import com.soldelia.baseradio.models.Station;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DataAccessHelperTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    // The app's database as an older version left it: logo_webp is one of the columns from version 11 on.
    private SQLiteDatabase old_database(String logo_webp) throws Exception {
        // The helper creates host itself, so each test calls it first and the @After method has a
        // host to stop.
        host = new AppHost();
        File file = host.app.getDatabasePath("baseradio.sql");
        // The databases folder may not exist before anything has opened a database, and
        // openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // logo_webp is spliced in as a full column definition ending in a comma and space, or as
        // empty text for the layout without that column.
        old.execSQL("CREATE TABLE `station` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `nid` INTEGER NOT NULL UNIQUE, `name` VARCHAR,"
                + " `description` VARCHAR, `streaming` VARCHAR, `relay` VARCHAR, `imagen` VARCHAR, " + logo_webp + "`favorite` VARCHAR,"
                + " `frequency` VARCHAR, `long_description` VARCHAR, `website` VARCHAR, `facebook` VARCHAR, `sorter` INTEGER, `status` INTEGER,"
                + " `last_playback` INTEGER, `play_count` INTEGER, `player_type` INTEGER, `last_check` INTEGER, `search_text` VARCHAR)");
        old.execSQL("CREATE TABLE `variable` (`name` VARCHAR PRIMARY KEY, `value` VARCHAR)");
        return old;
    }

    @Test
    public void a_version_12_database_opens_at_14_with_logo_paths_without_domain_and_names_decoded() throws Exception {
        SQLiteDatabase old = old_database("`logo_webp` VARCHAR, ");
        File file = host.app.getDatabasePath("baseradio.sql");
        String columns = "INSERT INTO `station` (`nid`, `name`, `description`, `streaming`, `relay`, `imagen`, `logo_webp`, `favorite`, `status`, `search_text`) VALUES ";
        old.execSQL(columns + "(7, 'Caf&eacute; &amp; Son', 'Salsa &amp; m&aacute;s', 'http://stream.baseradio.example/live/son', '', '',"
                + " 'http://cdn.old.example/sites/default/files/public/logos/son.webp', 'Y', 1, 'caf&eacute; &amp; son salsa &amp; m&aacute;s')");
        // Rock's logo is already a bare path and must stay unchanged through the upgrade.
        old.execSQL(columns + "(8, 'Rock FM', 'Rock', 'http://stream.baseradio.example/live/rock', '', '', '/sites/default/files/public/logos/rock.webp', 'N', 1, 'rock fm rock')");
        old.setVersion(12);
        old.close();

        host.launch();
        assertTrue(host.until(() -> host.find(StationsActivity.class) != null, 10000));
        Station son = DatabaseManager.getInstance().station_load(7);
        assertEquals("Café & Son | Salsa & más | /sites/default/files/public/logos/son.webp | cafe & son salsa & mas | Y",
                son.getName() + " | " + son.getDescription() + " | " + son.getLogo_webp() + " | " + son.getSearch_text() + " | " + son.getFavorite());
        assertEquals("/sites/default/files/public/logos/rock.webp", DatabaseManager.getInstance().station_load(8).getLogo_webp());
        // After the app has upgraded the file, it is reopened read-only to read the schema version
        // it now carries.
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(14, upgraded.getVersion());
        upgraded.close();
    }

    @Test
    public void a_version_10_database_gets_its_new_columns_before_its_stations_are_rewritten() throws Exception {
        SQLiteDatabase old = old_database("");
        // Only version-10 columns are filled, and the name still carries HTML entities.
        old.execSQL("INSERT INTO `station` (`nid`, `name`, `description`, `streaming`, `favorite`, `status`)"
                + " VALUES (7, 'Caf&eacute; &amp; Son', 'Salsa', 'http://stream.baseradio.example/live/son', 'Y', 1)");
        old.setVersion(10);
        old.close();

        host.launch();
        assertTrue(host.until(() -> host.find(StationsActivity.class) != null, 10000));
        // A row from the version-10 layout comes out with its name decoded as well.
        assertEquals("Café & Son", DatabaseManager.getInstance().station_load(7).getName());
    }
}
