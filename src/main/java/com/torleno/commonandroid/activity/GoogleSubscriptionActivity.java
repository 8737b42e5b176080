/*
 * Drives an in-app purchase through the Play Billing library and then activates the subscription
 * via the superclass. storePurchase creates two Handlers and opens a billing connection; when
 * setup succeeds, purchaseCheckHandler triggers purchaseCheckCompleted, which shows the purchase
 * dialog. startConfirmedPurchase first searches purchase history: each record found is consumed
 * and the subscription activated, while an empty history leads to a product query and the billing
 * flow. A new purchase reported to onPurchasesUpdated is activated on a worker thread and then
 * consumed. Every successful path ends by posting to purchaseConsumeHandler, which calls
 * finishStorePurchase. billingClient, googlePurchaseClient and both Handlers are shared fields set
 * up by storePurchase and used by every later step.
 */
package com.torleno.commonandroid.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.torleno.commonandroid.util.GooglePurchaseClient;
import com.torleno.commonandroid.util.PurchaseClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscription activity that buys, restores and consumes the in-app purchase through Google Play Billing
 * and then activates the subscription.
 */
public abstract class GoogleSubscriptionActivity extends SubscriptionActivity {

    static final String LOGTAG = "GoogleSubscriptionActivity";

    /**
     * Assigned in BillingImpl.initialize, so it stays null until storePurchase has run.
     */
    BillingClient billingClient;
    /**
     * Created with the no-argument Handler constructor, so handleMessage runs on the looper of the
     * thread that called createPurchaseHandlers. Billing callbacks and worker threads use these
     * Handlers to return to that thread.
     */
    Handler purchaseCheckHandler;
    Handler purchaseConsumeHandler;
    GooglePurchaseClient googlePurchaseClient;

    @Override
    protected void storePurchase() {
        // The Handlers must exist before the connection starts, because onBillingSetupFinished
        // posts to purchaseCheckHandler and restore and purchase completion post to
        // purchaseConsumeHandler.
        createPurchaseHandlers();
        initializeBilling();
    }


    void initializeBilling() {
        // Created before the connection, so getPurchaseClient is non-null right after
        // storePurchase; its public key is set only once setup succeeds.
        googlePurchaseClient = new GooglePurchaseClient();
        googlePurchaseClient.setActivity(this);
        final BillingImpl billingUtil = new BillingImpl();
        billingUtil.initialize(this);
    }


    void createPurchaseHandlers() {
        this.purchaseCheckHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                // The message content is ignored; any message sent to this Handler means billing
                // setup succeeded.
                purchaseCheckCompleted();
            }
        };

        this.purchaseConsumeHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                finishStorePurchase();
            }
        };
    }


    @Override
    protected PurchaseClient getPurchaseClient() {
        return googlePurchaseClient;
    }


    @Override
    protected void startConfirmedPurchase() {
        // A purchase always starts from the history query, so an item that is already owned is
        // restored instead of bought again.
        purchaseHistory();
    }


    /**
     * activateSubscription runs on a new thread while the wait dialog shows. The purchase is
     * consumed only if activation returns true; otherwise the error dialog is posted to the UI
     * thread.
     */
    void backgroundActivateSubscription(final Purchase purchase) {
        showWaitDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                logi("Logi activating");
                if (activateSubscription()) {
                    logi("Logi fetching purchases activation success");
                    handlePurchase(purchase);
                } else {
                    logi("Logi fetching purchases activation error");
                    showErrorDialogUiThread();
                }

            }
        }).start();
    }


    void purchaseCheckCompleted() {

        logi("completed billing check");
        dismissWaitDialog();
        showPurchaseDialog();


    }

    public void purchaseHistory() {
        showWaitDialog();
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list) {
                // The billingResult code is not checked; a null or empty list is treated as "no
                // previous purchase" and moves on to buying.
                if (list != null && list.size() > 0 ) {
                    try {

                        // Each record is consumed on its own, so several records can each trigger
                        // a separate activation and finish message.
                        for (PurchaseHistoryRecord purchase : list) {
                            handleRestorePurchase(purchase);
                        }
                    } catch (Exception e) {
                        logi("Logi billing error on purchase history");
                    }
                } else {
                    dismissWaitDialog();
                    querySkuDetails();
                    logi("Logi billing else on purchase history");
                }
            }
        });
    }


    /**
     * Consuming the restored token frees the one-time item for a later purchase. OK activates the
     * subscription on a worker thread, then posts to purchaseConsumeHandler. ITEM_NOT_OWNED falls
     * back to a fresh purchase via querySkuDetails. Any other code shows the error dialog.
     */
    void handleRestorePurchase(PurchaseHistoryRecord purchase) {
        logi("Logi purchasetoken restore:"+purchase.getPurchaseToken());
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Restored item consumed; activate the subscription in the background
                    logi("Logi purchase token  restore success");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if(activateSubscription()) {
                                logi("Logi purchase token  restore success 1");
                                // Message.obtain takes a message from the shared pool rather than
                                // allocating a new one.
                                Message msg = Message.obtain();
                                purchaseConsumeHandler.sendMessage(msg);
                            } else {
                                showErrorDialogUiThread();
                            }
                        }
                    }).start();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                    logi("Logi purchase token restore :");
                    dismissWaitDialog();
                    querySkuDetails();
                } else {
                    logi("Logi purchase token restore error:");
                    showErrorDialogUiThread();
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }


    /**
     * Runs after activation has already succeeded, so OK only needs to post the finish message.
     * ITEM_NOT_OWNED and other codes are handled as in handleRestorePurchase.
     */
    void handlePurchase(Purchase purchase) {
        logi("Logi purchase token purchase:"+purchase.getPurchaseToken());
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener1 = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    logi("Logi purchase token purchase success:");
                    Message msg = Message.obtain();
                    purchaseConsumeHandler.sendMessage(msg);
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                    logi("Logi purchase token purchase ***:");
                     dismissWaitDialog();
                    querySkuDetails();
                } else {
                    logi("Logi purchase token purchase error:");
                    showErrorDialogUiThread();
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener1);
    }





    /**
     * Asks for details of the single item from getPurchaseItemId, using the INAPP type that the
     * history query also uses. A non-OK result shows the purchase error dialog.
     */
    public void querySkuDetails() {
        showWaitDialog();
        logi("Logi query skuDetails");
        List<String> skuList = new ArrayList<> ();
        String purchaseItemId = getPurchaseItemId();
        skuList.add(purchaseItemId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            launchBillingflow(skuDetailsList);
                        } else {
                            showPurchaseErrorDialog();
                        }

                    }
                });
    }

    /**
     * A null or empty list shows the error dialog and launches nothing. Otherwise one billing flow
     * is launched per entry. The launch result is not read here; the outcome arrives later in
     * onPurchasesUpdated.
     */
    public void launchBillingflow(List<SkuDetails> skuDetailsList) {
        dismissWaitDialog();
        logi("Logi launch billingflow");
        try{
            if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                logi("Logi launch billingflow list empty");
                showPurchaseErrorDialog();
                return;
            }
            for (SkuDetails skuDetails : skuDetailsList) {
                BillingFlowParams purchaseParams =
                        BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();

                BillingResult billingResult = billingClient.launchBillingFlow
                        (GoogleSubscriptionActivity.this, purchaseParams);
            }
        }catch(Exception e){
            logi("Logi launch billflow exception");
            showPurchaseErrorDialog();
        }
    }

    static void logi(final String msg) {
        Log.i(LOGTAG, msg);
    }


    /**
     * The connection is closed only when the client exists and is ready. Any exception is logged,
     * so super.onDestroy always runs.
     */
    @Override
    protected void onDestroy() {
        logi("ON_DESTROY");
        try {
            if(billingClient != null) {
                if (billingClient.isReady()) {
                    logi("BillingClient can only be used once -- closing connection");
                    billingClient.endConnection();
                }
            } else {
                logi("BillingClient not ready else");
            }
        } catch (Exception e) {
            logi("BillingClient not ready exception");
        }
        super.onDestroy();
    }


    /**
     * Callable from worker threads and billing callbacks: the wait dialog is dismissed on the
     * calling thread, while the error dialog is posted to the UI thread.
     */
    public void showErrorDialogUiThread() {
        dismissWaitDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPurchaseErrorDialog();
            }
        });
    }


    /**
     * One object serves as both the purchase-update listener and the connection-state listener for
     * billingClient.
     */
    public class BillingImpl implements PurchasesUpdatedListener, BillingClientStateListener {

        public void initialize(Context context) {
            // The billing library requires pending purchases to be enabled before build; this
            // object is registered as the purchase listener and also starts the connection.
            billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(this);

        }

        @Override
        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            // Any code other than OK is treated as the device not supporting purchases.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                logi("Logi billing success");
                Message msg = Message.obtain();
                purchaseCheckHandler.sendMessage(msg);
                googlePurchaseClient.setAppPublicKey(getAppPublicKey());
            } else {
                logi("Logi billing device not support");
                showPurchaseErrorDialog("Your device does not support purchases.");
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            logi("Logi billing service disconnected");
            // Each disconnect starts a new connection with this same listener, so reconnection
            // retries until setup finishes again.
            if(billingClient != null) {
                billingClient.startConnection(this);
            }
        }

        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    logi("Logi onpurchaseUpdated");
                    // Only PURCHASED entries are activated; any other state, such as pending, is
                    // only logged, and nothing further happens for it here.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        backgroundActivateSubscription(purchase);
                    } else {
                        logi("Logi purchase not completed yet");
                    }

                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                logi("Logi Item already Owned");
                // An item the user already owns goes back through the history path, where it is
                // consumed and the subscription activated.
                purchaseHistory();
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                showPurchaseErrorDialog();
            } else {
                showPurchaseErrorDialog();

            }
        }


    }

    /**
     * Only delegates to the superclass; this class adds no result handling of its own.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
