/*
 * Holds one notice's text and link, readable only through getters.
 */
package com.soldelia.baseradio.models;

public class Notice {

    private String notice;
    private String link;

    public String getNotice() { return notice; }
    public String getLink() { return link; }
}
