package com.ixvimex.support;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Base of the app's loaders: subclasses implement only loadInBackground. The last result is kept
 * and delivered again when the loader restarts; otherwise a load is started.
 */
public abstract class DataLoader<D> extends AsyncTaskLoader<D> {

    private D mData;

    public DataLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (mData != null)
            deliverResult(mData);
        if (takeContentChanged() || mData == null)
            forceLoad();
    }

    @Override
    public void deliverResult(D data) {
        mData = data;
        if (isStarted())
            super.deliverResult(data);
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        mData = null;
    }
}
