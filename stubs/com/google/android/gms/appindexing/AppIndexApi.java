// Stand-in for App Indexing (com.google.android.gms.appindexing), which is not served: start/end do nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class AppIndexApi {
    public PendingResult<Status> start(GoogleApiClient client, Action action) {
        return null;
    }

    public PendingResult<Status> end(GoogleApiClient client, Action action) {
        return null;
    }
}
