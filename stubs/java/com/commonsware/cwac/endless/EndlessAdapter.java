/*
 * Small replacement for cwac-endless's EndlessAdapter, in the form the app's subclasses use: it
 * wraps a list adapter and, while appending is on, shows a pending row after the wrapped rows.
 * getView asks checkForNeededAppend(position, wrapped count) for each row it hands out (by
 * default only the pending row asks for more); when it says yes and no load is running,
 * cacheInBackground runs on a background thread, then on the main thread appendCachedData runs
 * and the list is refreshed. Appending stops when cacheInBackground returns false (or onException
 * says so) until restartAppending is called.
 */
package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class EndlessAdapter extends BaseAdapter {

    private static final String TAG = "EndlessAdapter";

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "EndlessAdapter");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Context mContext;
    private final ListAdapter mWrapped;
    private final int mPendingResource;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private View mPendingView;
    private boolean mKeepOnAppending = true;
    private boolean mLoading;
    private boolean mRestartedWhileLoading;

    /** pendingResource is the layout of the pending row, or -1 when getPendingView builds it. */
    public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
        mContext = context;
        mWrapped = wrapped;
        mPendingResource = pendingResource;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /** Runs off the main thread; returns whether more may follow. */
    protected abstract boolean cacheInBackground() throws Exception;

    /** Runs on the main thread after cacheInBackground, to add what it fetched. */
    protected abstract void appendCachedData();

    protected View getPendingView(ViewGroup parent) {
        if (mPendingResource != -1) {
            return LayoutInflater.from(parent.getContext()).inflate(mPendingResource, parent, false);
        }
        return new ProgressBar(parent.getContext());
    }

    /** Called on the main thread when cacheInBackground threw; returns whether to keep appending. */
    protected boolean onException(View pendingView, Exception e) {
        Log.e(TAG, "loading more rows failed", e);
        return false;
    }

    /** Whether showing the row at position, of count wrapped rows, should load more. */
    public boolean checkForNeededAppend(int position, int count) {
        return position >= count;
    }

    public void restartAppending() {
        mKeepOnAppending = true;
        if (mLoading) {
            mRestartedWhileLoading = true;
        }
        notifyDataSetChanged();
    }

    public ListAdapter getWrappedAdapter() {
        return mWrapped;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
    }

    private boolean isPendingRow(int position) {
        return position >= mWrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return isPendingRow(position) ? null : mWrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPendingRow(position) ? -1 : mWrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mWrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isPendingRow(position) ? mWrapped.getViewTypeCount() : mWrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPendingRow(position) && mWrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int count = mWrapped.getCount();
        if (checkForNeededAppend(position, count) && mKeepOnAppending && !mLoading) {
            startLoading();
        }
        if (position < count) {
            return mWrapped.getView(position, convertView, parent);
        }
        if (convertView != null) {
            return convertView;
        }
        if (mPendingView == null) {
            mPendingView = getPendingView(parent);
        }
        return mPendingView;
    }

    private void startLoading() {
        mLoading = true;
        mRestartedWhileLoading = false;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean more = false;
                Exception failure = null;
                try {
                    more = cacheInBackground();
                } catch (Exception e) {
                    failure = e;
                }
                final boolean moreToLoad = more;
                final Exception exception = failure;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishLoading(moreToLoad, exception);
                    }
                });
            }
        });
    }

    private void finishLoading(boolean moreToLoad, Exception exception) {
        boolean keepOnAppending;
        if (exception != null) {
            keepOnAppending = onException(mPendingView, exception);
        } else {
            appendCachedData();
            keepOnAppending = moreToLoad;
        }
        mLoading = false;
        mKeepOnAppending = keepOnAppending || mRestartedWhileLoading;
        notifyDataSetChanged();
    }
}
