/*
 * Builds a two-page tab pager of station lists, where page 0 lists all stations and page 1 lists
 * favorites, each a StationsFragment configured by a "filter_type" argument. The constructor
 * creates both fragments up front. instantiateItem then overwrites each slot with the instance the
 * fragment manager actually attaches, so setOnStationPlay and refresh_data reach the live fragment
 * by page index.
 */
package com.soldelia.baseradio.adapters;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.soldelia.baseradio.activities.StationsFragment;
import com.soldelia.baseradio.interfaces.OnStationPlayListener;

public class StationsViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * The constructor's switch configures only indexes 0 and 1, so raising this count would create
     * extra fragments with an empty argument bundle.
     */
    private final int PAGE_COUNT = 2;
    /**
     * Titles indexed by page position; the array must hold at least PAGE_COUNT entries or
     * getPageTitle throws.
     */
    private String tab_names[];
    private StationsFragment[] fragments;
    private OnStationPlayListener listener;

    public StationsViewPagerAdapter(FragmentManager fm, String tab_names[]) {
        super(fm);
        this.tab_names = tab_names;
        this.fragments = new StationsFragment[PAGE_COUNT];
        for (int i = 0; i < PAGE_COUNT; i++) {
            Bundle bundle = new Bundle();

            switch (i) {
                // Open fragment - All stations
                case 0:
                    bundle.putString("filter_type", "all");
                    bundle.putString("filter_text", "");
                    break;
                // Open fragment - Favorite stations
                case 1:
                    bundle.putString("filter_type", "favorite");
                    bundle.putString("filter_text", "");
                    break;
            }
            this.fragments[i] = new StationsFragment();
            this.fragments[i].setArguments(bundle);
        }
    }
    @Override
    public int getCount() {
        return this.PAGE_COUNT;
    }
    @Override
    public StationsFragment getItem(int position) {
        return this.fragments[position];
    }
    @Override
    public CharSequence getPageTitle(int position) {
        return tab_names[position];
    }

    // once the activity is recreated, the fragment manager hands back the fragments it restored: those are shown
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        this.fragments[position] = (StationsFragment) super.instantiateItem(container, position);
        return this.fragments[position];
    }

    /**
     * The listener is pushed to whatever fragments the array holds now; a fragment swapped in
     * later by instantiateItem is not given it here.
     */
    public void setOnStationPlay(OnStationPlayListener listener) {
        this.listener = listener;
        for(int i = 0; i < this.fragments.length; i++) {
            this.fragments[i].setOnStationPlay(this.listener);
        }
    }

    /**
     * pos must be 0 or 1 to index the array; a null filter is turned into an empty string before
     * it reaches the fragment.
     */
    public void refresh_data(int pos, String filter_text) {
        if(filter_text == null){ filter_text = "";};
        fragments[pos].setFilter_text(filter_text);
    }
}
