package com.elrito.bukurekeningonline.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the in-app billing helper (IabHelper, IAB v3): a plain billing stand-in with no
 * store behind it, which always answers unpaid. Setup succeeds; a purchase flow ends in a failure
 * and never a Purchase; inventory queries return mInventory, which nothing here fills; a consume
 * succeeds only for a purchase held in mInventory. The public key is stored, never read. Answers
 * reach their listeners later on the main thread, as a store's answers would.
 */
public class IabHelper {

    /** Thrown by the real helper when another billing operation is still running. */
    public static class IabAsyncInProgressException extends Exception {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info) throws IabAsyncInProgressException;
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv) throws IabAsyncInProgressException;
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    final Context mContext;
    final String mSignatureBase64;

    /** What the user owns: empty, as no purchase can be made here. */
    public final Inventory mInventory = new Inventory();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed = false;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
            }
        });
    }

    /** Ends in a failure: there is no store to buy from. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        deliver(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onIabPurchaseFinished(new IabResult(false, "Purchase failed: no store is available."), null);
                } catch (IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        deliver(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), mInventory);
                } catch (IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Removes purchase from mInventory; fails when the user does not own it (or it is null). */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        deliver(new Runnable() {
            @Override
            public void run() {
                if (purchase != null && mInventory.mPurchaseMap.values().remove(purchase)) {
                    listener.onConsumeFinished(purchase, new IabResult(true, "Successful consume."));
                } else {
                    listener.onConsumeFinished(purchase, new IabResult(false, "Item not owned."));
                }
            }
        });
    }

    /** No purchase flow waits for an activity result, so none is handled. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
            throws IabAsyncInProgressException {
        return false;
    }

    /** Stops the answers not yet delivered. */
    public void dispose() throws IabAsyncInProgressException {
        mDisposed = true;
    }

    private void deliver(final Runnable answer) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    answer.run();
                }
            }
        });
    }
}
