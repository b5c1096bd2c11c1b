/*
 * Wraps an array of Notice objects behind a single getter.
 */
package com.soldelia.baseradio.models;

public class Notices {

    private Notice[] notices;

    public Notice[] getNotices() { return notices; }
}
