/* Stand-in for Play services wearable's MessageApi: sends a message on a path to a node. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface MessageApi {
    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path,
            byte[] data);

    interface SendMessageResult extends Result {
        int getRequestId();
    }
}
