/*
 * Wraps the OrmLite helper in a process-wide singleton that the app and DataAccessHelper's
 * migrations use to read and write stations and named string variables. init must run once with a
 * Context before the plain getInstance() is used. Each query catches java.sql.SQLException and
 * hides it: lookups fall back to false, null, an empty list or the given default, and writes do
 * nothing. Station rows are matched by nid rather than by row id. Every listing query except
 * station_load_unpublished keeps only stations whose status is 1.
 */
package com.soldelia.baseradio.utils.data;

import android.content.Context;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.models.Variable;
import com.soldelia.baseradio.utils.misc.Misc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

    private static DatabaseManager instance;
    private DataAccessHelper helper;

    /**
     * Synchronized so concurrent first calls create only one instance; later calls ignore their
     * Context.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
    }

    /**
     * Does not initialize, so it returns null until init or getInstance(Context) has run.
     */
    public static DatabaseManager getInstance() { return instance; }
    public static DatabaseManager getInstance(Context context) {
        init(context);
        return instance;
    }

    private DatabaseManager(Context context) {
        // The database file name comes from a string resource looked up by name, with ".sql"
        // appended; a missing resource gives id 0, and getString then throws.
        int resource_id = context.getResources().getIdentifier("db_name", "string", context.getPackageName());
        String db_name = context.getString(resource_id) + ".sql";
        helper = new DataAccessHelper(context, db_name);
    }

    private DataAccessHelper getHelper() { return helper; }

    // Station
    public boolean station_exists(int nid) {
        try {
            // Any matching row counts; a query failure reports false, the same as a missing
            // station.
            List<Station> list = getHelper().StationDao().queryForEq("nid", nid);
            if (list.size() > 0) {
                return true;
            }
        } catch (SQLException e) {
        }
        return false;
    }

    public void station_insert(Station item) {
        try {
            getHelper().StationDao().create(item);
        } catch (SQLException e) {
        }
    }
    public void station_update(Station item) {
        try {
            getHelper().StationDao().update(item);
        } catch (SQLException e) {
        }
    }
    public void station_save(Station item) {
        // Upsert keyed by nid: copying the stored row's id onto item makes update overwrite that
        // row instead of adding a duplicate. For example, an item with nid 42 and no id, stored
        // earlier as id 7, is saved as id 7.
        Station item_exists = station_load(item.getNid());
        if (item_exists != null) {
            item.setId(item_exists.getId());
            station_update(item);
        } else {
            station_insert(item);
        }
    }
    /**
     * Returns the first row with this nid, or null when none exists or the query fails; no status
     * filter applies here, unlike the list queries.
     */
    public Station station_load(int nid) {
        try {
            List<Station> list = getHelper().StationDao().queryForEq("nid", nid);
            if (list.size() > 0) {
                return list.get(0);
            }
        } catch (SQLException e) {
        }
        return null;
    }
    public void station_delete(Station item) {
        try {
            getHelper().StationDao().delete(item);
        } catch (SQLException e) {
        }
    }
    public List<Station> station_load_all() {
        try {
            QueryBuilder<Station, Integer> qb = getHelper().StationDao().queryBuilder();
            // Published stations only, ascending by name; the DataAccessHelper migrations rewrite
            // exactly this list.
            qb.where().eq("status", 1);
            qb.orderBy("name", true);
            PreparedQuery<Station> pq = qb.prepare();
            return getHelper().StationDao().query(pq);
        } catch (SQLException e) {
            return new ArrayList<>();
        }
    }

    public List<Station> station_load_favorites() {
        try {
            QueryBuilder<Station, Integer> qb = getHelper().StationDao().queryBuilder();
            // Favorites are marked by the string "Y" in the favorite column, as
            // station_set_favorite_multiple writes it.
            qb.where().eq("status", 1).and().eq("favorite", "Y");
            qb.orderBy("name", true);
            PreparedQuery<Station> pq = qb.prepare();
            return getHelper().StationDao().query(pq);
        } catch (SQLException e) {
            return new ArrayList<>();
        }
    }


    public List<Station> station_searching(String find, String filter) {
        // The % wildcards are added before normalizing, so the whole LIKE pattern is
        // accent-stripped and lowercased: "Café" becomes "%cafe%". A match therefore needs
        // search_text to hold text normalized the same way.
        String find_w_percent = Misc.normalize_string("%" + find + "%");

        try {
            QueryBuilder<Station, Integer> qb = getHelper().StationDao().queryBuilder();
            Where<Station, Integer> w = qb.where().eq("status", 1).and().like("search_text", find_w_percent);
            // filter must be non-null. The value "all" searches every published station, and any
            // other value limits the results to favorites.
            if (!filter.equals("all")) {
                w.and().eq("favorite", "Y");
            }
            qb.orderBy("name", true);
            PreparedQuery<Station> pq = qb.prepare();
            return getHelper().StationDao().query(pq);
        } catch (SQLException e) {
            return new ArrayList<>();
        }
    }

    public List<Station> station_load_unpublished() {
        try {
            // Unpublished means status 0. No ordering is set, unlike the other list queries.
            List<Station> list = getHelper().StationDao().queryForEq("status", 0);
            return list;
        } catch (SQLException e) {
            return new ArrayList<>();
        }
    }

    public List<Station> station_load_multiple(List<Integer> nids) {
        List<Station> results = new ArrayList<>();
        // An empty nid list returns an empty list without a query; otherwise any nid that is not
        // published is left out of the result.
        if (!nids.isEmpty()) {
            try {
                QueryBuilder<Station, Integer> qb = getHelper().StationDao().queryBuilder();
                qb.where().eq("status", 1).and().in("nid", nids);
                PreparedQuery<Station> preparedQuery = qb.prepare();
                results = getHelper().StationDao().query(preparedQuery);
            } catch (SQLException e) {
            }
        }
        return results;
    }

    public List<Station> station_set_favorite_multiple(List<Integer> nids) {
        // Only the published stations among the nids are marked and returned, and each save looks
        // the station up again by nid before updating it.
        List<Station> response = station_load_multiple(nids);
        for (Station station: response) {
            station.setFavorite("Y");
            station_save(station);
        }
        return response;
    }

    public boolean station_there_are_favorites() {
        // Loads the full favorites list just to test its size.
        return (station_load_favorites().size() > 0);
    }

    // variable
    public String variable_get(String name, String default_value) {
        try {
            // Returns the value of the first row with this name, or default_value when none exists
            // or the query fails.
            List<Variable> list = getHelper().VariableDao().queryForEq("name", name);
            if (list.size() > 0) {
                return list.get(0).getValue();
            }
        } catch (SQLException e) {
        }
        return default_value;
    }

    public void variable_set(String name, String value) {
        // Starts empty so that a failed lookup falls through to inserting a new variable.
        List<Variable> list = new ArrayList<>();
        try {
            list = getHelper().VariableDao().queryForEq("name", name);
        } catch (SQLException e) {
        }
        // Only the first match is updated; with no match, a new Variable row is created from name
        // and value.
        if (list.size() > 0) {
            list.get(0).setValue(value);
            variable_update(list.get(0));
        } else {
            variable_insert(new Variable(name, value));
        }
    }

    public void variable_del(String name) {
        try {
            List<Variable> list = getHelper().VariableDao().queryForEq("name", name);
            // Removes every row with this name; a failure stops the loop and leaves the remaining
            // rows.
            for (int i=0; i<list.size(); i++) {
                getHelper().VariableDao().delete(list.get(i));
            }
        } catch (SQLException e) {
        }
    }

    public void variable_insert(Variable item) {
        try {
            getHelper().VariableDao().create(item);
        } catch (SQLException e) {
        }
    }
    public void variable_update(Variable item) {
        try {
            getHelper().VariableDao().update(item);
        } catch (SQLException e) {
        }
    }
}
