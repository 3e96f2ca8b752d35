/*
 * Stand-in for the Play services host that links phone and watch. Here both sides are this same
 * app, so the host reports one other node as connected, and a message or data item sent to it is
 * delivered, on the main looper, to every WearableListenerService this app declares with the
 * action com.google.android.gms.wearable.BIND_LISTENER (found through the PackageManager). Each
 * service ignores the paths it does not handle. The services are created once per application,
 * with their Context attached, onCreate() and a bind, as the system would run them.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class WearableHost implements NodeApi, MessageApi, DataApi {
    static final WearableHost INSTANCE = new WearableHost();

    private static final String LOCAL_NODE_ID = "local-node";
    /** A message to a node that is not linked fails with this status. */
    private static final Status TARGET_NODE_NOT_CONNECTED = new Status(4000);

    private final Node mPeer = new Node() {
        @Override
        public String getId() {
            return "peer-node";
        }

        @Override
        public String getDisplayName() {
            return "Linked device";
        }
    };
    private final AtomicInteger mRequestIds = new AtomicInteger();
    private Context mServicesContext;
    private List<WearableListenerService> mServices;

    private WearableHost() {
    }

    @Override
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        // The list holds this same single peer on every call, even if the client never connected,
        // whereas the library reports the nodes actually linked, which may be none.
        final List<Node> nodes = Collections.singletonList(mPeer);
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return nodes;
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }

    @Override
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
            final String path, final byte[] data) {
        final int requestId = mRequestIds.incrementAndGet();
        final boolean linked = mPeer.getId().equals(nodeId);
        if (linked) {
            final MessageEvent event = new MessageEvent() {
                @Override
                public int getRequestId() {
                    return requestId;
                }

                @Override
                public String getPath() {
                    return path;
                }

                @Override
                public byte[] getData() {
                    return data;
                }

                @Override
                public String getSourceNodeId() {
                    return LOCAL_NODE_ID;
                }
            };
            final Context context = client.getContext().getApplicationContext();
            new Handler(Looper.getMainLooper()).post(() -> {
                for (WearableListenerService service : services(context)) {
                    service.onMessageReceived(event);
                }
            });
        }
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public int getRequestId() {
                return requestId;
            }

            @Override
            public Status getStatus() {
                return linked ? Status.SUCCESS : TARGET_NODE_NOT_CONNECTED;
            }
        });
    }

    @Override
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        Uri uri = new Uri.Builder().scheme("wear").authority(LOCAL_NODE_ID)
                .path(request.getPath()).build();
        final DataItem item = new DataItem(uri, new DataMap(request.getDataMap()));
        final Context context = client.getContext().getApplicationContext();
        // Each put reaches onDataChanged, even when its contents equal the previous item at that
        // path, whereas the library raises a data event only when the item actually changes.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (WearableListenerService service : services(context)) {
                service.onDataChanged(new DataEventBuffer(Collections.singletonList(
                        new DataEvent(DataEvent.TYPE_CHANGED, item))));
            }
        });
        return new PendingResult<DataItemResult>(new DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }

    @Override
    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, final Asset asset) {
        return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult() {
            @Override
            public InputStream getInputStream() {
                return asset.getData() == null ? null : new ByteArrayInputStream(asset.getData());
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }

    /**
     * Services built here are kept for as long as the same application Context is passed, and are
     * never unbound or destroyed, whereas the system unbinds a listener service and destroys it
     * when it is idle.
     */
    private synchronized List<WearableListenerService> services(Context application) {
        if (mServicesContext != application) {
            mServicesContext = application;
            mServices = new ArrayList<WearableListenerService>();
            Intent intent = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION)
                    .setPackage(application.getPackageName());
            for (ResolveInfo info : application.getPackageManager().queryIntentServices(intent, 0)) {
                String name = info.serviceInfo.name;
                try {
                    WearableListenerService service = (WearableListenerService) Class
                            .forName(name, true, application.getClassLoader()).newInstance();
                    service.attachHostContext(application);
                    service.onCreate();
                    service.onBind(intent);
                    mServices.add(service);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot start listener service " + name, e);
                }
            }
        }
        return mServices;
    }
}
