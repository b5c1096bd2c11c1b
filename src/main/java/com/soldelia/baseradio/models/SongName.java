/*
 * Holds a single song name, exposed through its only getter.
 */
package com.soldelia.baseradio.models;

public class SongName {

    private String name;

    public String getName() { return name; }
}
