/*
 * Wraps a list of Station objects and returns the same list it holds.
 */
package com.soldelia.baseradio.models;

import java.util.ArrayList;

public class Stations {

    private ArrayList<Station> stations;

    public ArrayList<Station> getStations() { return stations; }
}
