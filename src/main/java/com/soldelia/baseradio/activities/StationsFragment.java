/*
 * Shows stations in a list or grid backed by StationListViewAdapter, filtered by a type and a text
 * taken from the fragment arguments (defaults all and empty). Taps are passed to an
 * OnStationPlayListener that the host sets through setOnStationPlay, with a short debounce.
 * setFilter_text changes the text and runs loadStations again, which filters the adapter and sets
 * it on the view.
 */
package com.soldelia.baseradio.activities;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.soldelia.baseradio.adapters.StationListViewAdapter;
import com.soldelia.baseradio.interfaces.OnStationPlayListener;
import com.soldelia.baseradio.models.Station;

public class StationsFragment extends Fragment implements AdapterView.OnItemClickListener {

    private View view;
    /**
     * Typed as AbsListView, so the layout can declare either a ListView or a GridView with this
     * id.
     */
    private AbsListView listview;
    private StationListViewAdapter adapter;
    /**
     * Time of the last accepted tap, in whole seconds.
     */
    private Long last_click;
    private String packageName;
    private Resources resources;
    private String filter_type, filter_text;

    private OnStationPlayListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        resources = getResources();
        packageName = getContext().getPackageName();

        view = inflater.inflate(resources.getIdentifier("fragment_stations", "layout", packageName), container, false);

        // getArguments may be null, and the NullPointerException is then caught, leaving the
        // defaults. A missing key makes getString return null, which the checks below reset.
        Bundle extras = getArguments();
        filter_type = "all";
        filter_text = "";

        try {
            filter_type = extras.getString("filter_type");
            filter_text = extras.getString("filter_text");
        } catch (NullPointerException e) {
        }

        if (filter_type == null || filter_type.equals(null))
            filter_type = "all";

        if (filter_text == null || filter_text.equals(null))
            filter_text = "";

        listview = view.findViewById(resources.getIdentifier("listview_stations", "id", packageName));

        // If the adapter cannot be built here, it is left null, and loadStations tries to build it
        // again.
        try {
            adapter = new StationListViewAdapter(getActivity());
        } catch (NullPointerException e) {
            adapter = null;
        }

        loadStations();

        // Starting at 0 means the first tap is always accepted.
        last_click = 0L;
        listview.setOnItemClickListener(this);

        return view;

    }

    /**
     * With no listener set, taps are still debounced but do nothing.
     */
    public void setOnStationPlay(OnStationPlayListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Station station = adapter.getItem(position);
        // A tap is accepted only when more than one whole second has passed; after a tap at 100 s,
        // a tap at 101 s is ignored and one at 102 s is accepted. Ignored taps do not move
        // last_click.
        Long now = System.currentTimeMillis() / 1000;
        if (now - last_click > 1) {
            if (this.listener != null) {
                this.listener.onStationPlay(station);
            }
            last_click = now;
        }
    }

    /**
     * A null text becomes empty, then the list is filtered again at once.
     */
    public void setFilter_text(String filter_text) {
        if (filter_text == null || filter_text.equals(null))
            filter_text = "";
        this.filter_text = filter_text;
        loadStations();
    }

    public void loadStations() {

        // When the fragment is not attached, getActivity is null and the method returns with
        // nothing shown.
        if (adapter == null) {
            FragmentActivity fa = getActivity();
            if (fa == null)
                return;
            try {
                adapter = new StationListViewAdapter(fa);
            } catch (NullPointerException e) {
                adapter = null;
            }
        }

        if (adapter == null)
            return;

        // Filtramos
        adapter.filter(filter_text, filter_type);

        // Aplicamos
        try {
            // Above API 10 setAdapter is called through AbsListView. On older versions, or if that
            // method is missing, the view is cast to ListView or GridView by its runtime class
            // name.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                listview.setAdapter(adapter);
            } else {
                if (view.findViewById(resources.getIdentifier("listview_stations", "id", packageName)).getClass().getName().equalsIgnoreCase("android.widget.ListView")) {
                    ((ListView) view.findViewById(resources.getIdentifier("listview_stations", "id", packageName))).setAdapter(adapter);
                } else {
                    ((GridView) view.findViewById(resources.getIdentifier("listview_stations", "id", packageName))).setAdapter(adapter);
                }
            }
        } catch (NoSuchMethodError e) {
            if (view.findViewById(resources.getIdentifier("listview_stations", "id", packageName)).getClass().getName().equalsIgnoreCase("android.widget.ListView")) {
                ((ListView) view.findViewById(resources.getIdentifier("listview_stations", "id", packageName))).setAdapter(adapter);
            } else {
                ((GridView) view.findViewById(resources.getIdentifier("listview_stations", "id", packageName))).setAdapter(adapter);
            }
        }

    }

}
