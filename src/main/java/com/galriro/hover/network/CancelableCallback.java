package com.galriro.hover.network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every instance adds itself to a static list when constructed. It stays there until its request
 * completes or it is cancelled by instance, by tag or by cancelAll.
 */
public abstract class CancelableCallback<T> implements Callback<T> {
    /** Set once the callback is cancelled; subclasses read it to skip a cancelled result. */
    protected boolean isCanceled = false;
    private Object mTag = null;

    private static List<CancelableCallback> mList = new ArrayList<>();

    public CancelableCallback() {
        mList.add(this);
    }

    public CancelableCallback(Object tag) {
        this.mTag = tag;
        mList.add(this);
    }

    /**
     * A null tag cancels nothing. Matching uses tag.equals, so callbacks built without a tag are
     * never matched here.
     */
    public static void cancel(Object tag) {
        if(tag == null) {
            return;
        }
        // Entries are removed through the iterator so the list can shrink while it is being
        // walked.
        Iterator<CancelableCallback> iterator = mList.iterator();
        while (iterator.hasNext()) {
            CancelableCallback callback = iterator.next();
            if(tag.equals(callback.mTag)) {
                callback.isCanceled = true;
                iterator.remove();
            }
        }
    }

    public static void cancelAll() {
        Iterator<CancelableCallback> iterator = mList.iterator();
        while (iterator.hasNext()) {
            iterator.next().isCanceled = true;
            iterator.remove();
        }
    }

    public void cancel() {
        isCanceled = true;
        mList.remove(this);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        mList.remove(this);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        mList.remove(this);
    }
}
