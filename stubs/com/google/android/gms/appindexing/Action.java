// Stand-in for App Indexing (com.google.android.gms.appindexing), which is not served: actions are never recorded.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    private Action() {}

    /**
     * All arguments are ignored here; the SDK builds an action from them.
     */
    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action();
    }
}
