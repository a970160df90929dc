/*
 * Runs the Play Billing purchase that turns off ads and keeps the result in a local key-value row.
 * An instance connects a BillingClient, loads the product's SkuDetails into mainSkuDetails and, if
 * continuePurchase is set, launches the purchase flow. Results come back through the purchases
 * listener, then go to handlePurchase, acknowledgePurchase and itemOwned, which checks the
 * signature, saves a BuyState and updates the screen. The static methods serve callers without an
 * instance: isPurchased reads and checks the stored row, while initVerifyPurchase queries Play
 * with its own client and either acknowledges matching purchases or clears the stored row and
 * shows ads again.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the in-app purchase that removes the ads, and keeps its state in the local database.
 */
public class Billing {
    /**
     * The only SKU queried; every purchase check also requires getSku() to equal it.
     */
    final static String PRODUCT_ID =  "com.evvabex.carrom3d.adfree";
    /**
     * Sent as the developer payload when acknowledging. The stored BuyState and the queried
     * purchases must carry exactly this value to count as owned.
     */
    final static String PRODUCT_PAYLOAD = "19831202" + PRODUCT_ID +  "19840418";
    /**
     * Stands in for commas inside stored fields so the comma-separated "buy" row splits back into
     * the right fields; loadBuyState turns it back into commas.
     */
    public final static String COMA_REPLACEMENT = "------";
    /**
     * When true, a successful connection goes on from the SKU query into the purchase flow; set by
     * the constructor and by triggerPurchaseFlow.
     */
    boolean continuePurchase;
    BillingClient billingClient;
    FragmentActivity activity;
    /**
     * Null until a SKU query returns PRODUCT_ID; triggerPurchaseFlow uses null to decide whether
     * it must reconnect and query before launching.
     */
    private SkuDetails mainSkuDetails;
    private static final String TAG = "Billing";

    private FragmentActivity getActivity () {
        return activity;
    }

    private Context getContext () {
        return activity;
    }

    private String getString(int id) {
        return activity.getString(id);
    }

    /**
     * Starts connecting at once with two connection attempts; with triggerPurchase true the
     * purchase flow opens as soon as the product details load.
     */
    public Billing (FragmentActivity activityToUse, boolean triggerPurchase) {
        activity = activityToUse;
        continuePurchase = triggerPurchase;
        initBillingClient(2);
    }

    /**
     * Builds a new client on each call and replaces the billingClient field. A disconnect calls
     * again with one less attempt, so 2 allows a single reconnect, and 0 stops without any
     * message.
     */
    void initBillingClient(int numOfRetry) {
        if(numOfRetry == 0) {
            return;
        }
        // Receives the outcome of launchBillingFlow. ITEM_ALREADY_OWNED is the one code that gets
        // no toast here; when launchBillingFlow itself returns that code, triggerPurchaseFlow
        // sends it to itemAlreadyOwned.
        PurchasesUpdatedListener purchasesUpdatedListener
                = new PurchasesUpdatedListener() {
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // An OK result with a null list fails this test and every later one except the
                // last, so it ends in the generic error toast.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Handle an error caused by a user cancelling the purchase flow.
                    showToast(getString(R.string.buy_cancelled));
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                        || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
                        || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                    showToast(getString(R.string.buy_error));
                } else if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    showToast(getString(R.string.buy_error));
                }
            }
        };

        billingClient = BillingClient.newBuilder(getContext()).setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Other setup codes leave mainSkuDetails null and show nothing.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    querySkuDetails(continuePurchase, false);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                initBillingClient(numOfRetry - 1);
            }
        });
    }

    /**
     * tryPurchase launches the flow once details arrive, or shows an error if they did not;
     * tryToCorrectVerify only adds the error toast when details are missing.
     */
    void querySkuDetails(boolean tryPurchase, boolean tryToCorrectVerify) {
        List<String> skuList = new ArrayList<>();
        skuList.add(PRODUCT_ID);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                    List<SkuDetails> skuDetailsList) {
                    // Runs first so that the checks below see the mainSkuDetails this response
                    // just set.
                    processSkuDetailsResponse(billingResult, skuDetailsList);
                    if(tryPurchase) {
                        if (mainSkuDetails == null) {
                            showToast(getString(R.string.buy_error));
                            return;
                        } else {
                            // mainSkuDetails is non-null here, so triggerPurchaseFlow launches
                            // directly instead of reconnecting again.
                            triggerPurchaseFlow(false);
                        }
                    }
                    if(tryToCorrectVerify && mainSkuDetails == null) {
                        showToast(getString(R.string.buy_error));
                    }
                }
            });
    }

    /**
     * A non-OK response or a null list leaves any earlier mainSkuDetails in place; if PRODUCT_ID
     * appears more than once, the last entry wins.
     */
    void processSkuDetailsResponse (BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            for (SkuDetails skuDetail : skuDetailsList) {
                if (PRODUCT_ID.equals(skuDetail.getSku())) {
                    if(!skuDetail.getPrice().equals(skuDetail.getOriginalPrice())) {

                    }
                    mainSkuDetails = skuDetail;
                }
            }
        }
    }

    /**
     * Reconnects the existing client and asks for a purchase after the query. Unlike
     * initBillingClient, a disconnect here shows an error and does not retry.
     */
    void triggerPurchaseReady() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    querySkuDetails(true,  false);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                showToast(getString(R.string.buy_error));
            }
        });
    }

    /**
     * Setting continuePurchase first means a reconnect started by initBillingClient also ends in
     * the purchase flow.
     */
    void triggerPurchaseFlow(boolean enableFixBuyButtons) {
        continuePurchase = true;
        if(mainSkuDetails == null) {
            triggerPurchaseReady();
        } else {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(mainSkuDetails).build();
            // The returned result only says whether the purchase screen opened; the purchase
            // itself arrives later in purchasesUpdatedListener.
            BillingResult responseCode = billingClient.launchBillingFlow(getActivity(),
                flowParams);
            // Handle the result.
            if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // Passing 1 keeps itemAlreadyOwned from calling triggerPurchaseFlow again, so
                    // a pending purchase here only shows the pending toast.
                    itemAlreadyOwned(1);
                } else {
                    showToast(getString(R.string.buy_error));
                }
            }
        }
    }

    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Two acknowledge attempts; isNew true chooses the thank-you toast in itemOwned.
            acknowledgePurchase(purchase, 2, true);
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            showToast(getString(R.string.buy_error_pending));
        } else {
            showToast(getString(R.string.buy_error));
        }
    }

    /**
     * Retries by recursion. With 2: the first call fails, the second call fails, and the third
     * entry with 0 shows the error toast, so the server is tried at most twice.
     */
    void acknowledgePurchase(final Purchase purchase, final int numOfRetry, final boolean isNew) {
        if(numOfRetry == 0) {
            showToast(getString(R.string.buy_error));
            return;
        }
        // An already acknowledged purchase skips the server and reaches itemOwned with
        // isAcknowledged false, which then requires the purchase's own developer payload to equal
        // PRODUCT_PAYLOAD.
        if(purchase.isAcknowledged()) {
            itemOwned(purchase, false, isNew);
            return;
        }
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .setDeveloperPayload(PRODUCT_PAYLOAD)
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // With isAcknowledged true, itemOwned skips the payload comparison, and
                    // saveBuyState stores PRODUCT_PAYLOAD instead of the purchase's payload.
                    itemOwned(purchase, true, isNew);
                } else {
                    acknowledgePurchase(purchase, numOfRetry - 1, isNew);
                }
            }
        });
    }

    void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the client's purchase list after Play reports the item as already owned, then sorts
     * matching entries into pending, error or acknowledgeable.
     */
    void itemAlreadyOwned(final int numOfRetry) {
        boolean pending = false;
        boolean errorFound = false;
        boolean bold = false;

        Purchase.PurchasesResult purchasesResult =  billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if(purchasesResult.getPurchasesList() == null) {
            showToast(getString(R.string.buy_fix_issue));
            return;
        }
        // A full match, including the payload, can be acknowledged. A match on package and SKU
        // alone only raises the pending or error flags; if it is purchased it sets no flag and
        // ends in buy_fix_issue unless another entry changes the result.
        for(Purchase purchase : purchasesResult.getPurchasesList()) {
            if(purchase.getPackageName().equals(getContext().getPackageName())
                && purchase.getDeveloperPayload().equals(PRODUCT_PAYLOAD)
                && purchase.getSku().equals(PRODUCT_ID)) {
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    pending = true;
                } else if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    bold = true;
                    acknowledgePurchase(purchase, 2, false);
                } else {
                    errorFound = true;
                }
            } else if(purchase.getPackageName().equals(getContext().getPackageName())
                && purchase.getSku().equals(PRODUCT_ID)) {
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    pending = true;
                } else if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    errorFound = true;
                }
            }
        }
        // Priority is pending, then error, then nothing found. When bold is set and no flag was
        // raised, no toast is shown here, because acknowledgePurchase reports through itemOwned.
        if(pending){
            showToast(getString(R.string.buy_error_pending));
            if(numOfRetry > 1) {
                triggerPurchaseFlow(true);
            }
        } else if(errorFound) {
            showToast(getString(R.string.buy_error));
        } else if( !bold){
            showToast(getString(R.string.buy_fix_issue));
        }
    }

    /**
     * Saves and unlocks only a purchased PRODUCT_ID in this package; the payload must match unless
     * the acknowledgement just succeeded.
     */
    void itemOwned(Purchase purchase, boolean isAcknowledged, boolean isNew) {
        if(purchase.getPackageName().equals(getContext().getPackageName())
            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
            && (isAcknowledged || purchase.getDeveloperPayload().equals(PRODUCT_PAYLOAD))
            && purchase.getSku().equals(PRODUCT_ID)) {
            // The check runs on the purchase's own JSON and signature, which saveBuyState stores
            // so that verifyPurchase can check them again later.
            if(!isSignatureCorrect(purchase.getOriginalJson(), purchase.getSignature())) {
                showToast(getString(R.string.buy_sign_error));
                return;
            }
            // isAcknowledged is passed as allowChanges, so only a fresh acknowledgement overwrites
            // the stored payload with PRODUCT_PAYLOAD; null means the database write failed.
            if(saveBuyState(purchase, getContext(), isAcknowledged, PRODUCT_PAYLOAD) == null) {
                showToast(getString(R.string.buy_error));
            } else {
                if(isNew) {
                    showToast(getString(R.string.buy_thank_you));
                } else {
                    showToast(getString(R.string.buy_error_fix));
                }
                enableItemOwn(activity);
            }
        }
    }

    /**
     * One record stored under the key "buy" as a single comma-separated row; only the first six
     * fields are covered by the checksum.
     */
    static class BuyState {
        int rotation;
        boolean purchased;
        long lastUpdate;
        int ageRating;
        String devPayload = "";
        String purchaseToken = "";
        String originalJson = "";
        String signature = "";
        /**
         * 604800000 ms is 7 days (7 × 86400000). verifyPurchase accepts a lastUpdate from 7 days
         * before now up to 7 days after now, so a state that is not saved again expires after a
         * week.
         */
        private final static long LAST_UPDATE_LIMIT = 604800000;
        private final static long DAY_LIMIT  = 604800000;
    }

    /**
     * Loads the existing record first so rotation and ageRating are kept, then overwrites the
     * purchase fields and stamps the current time. Any exception returns null; the adapter is then
     * not closed.
     */
    static BuyState saveBuyState(Purchase purchase, Context context, boolean allowChanges, String devPayload) {
        try {
            CarromDbAdapter mDbHelper = new CarromDbAdapter(context);
            mDbHelper.open();
            BuyState buyState = loadBuyState(mDbHelper);
            buyState.purchased = true;
            buyState.devPayload = purchase.getDeveloperPayload();
            if(allowChanges) {
                buyState.devPayload = devPayload;
            }
            buyState.purchaseToken = purchase.getPurchaseToken();
            buyState.originalJson = purchase.getOriginalJson();
            buyState.signature = purchase.getSignature();
            buyState.lastUpdate = System.currentTimeMillis();

            saveBuyState(buyState, mDbHelper);
            mDbHelper.close();
            return buyState;
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * allowChanges false keeps the purchase's own developer payload.
     */
    static BuyState saveBuyState(Purchase purchase, Context context) {
        return saveBuyState(purchase, context, false, null);
    }

    /**
     * Any failure in opening or parsing gives a default BuyState with purchased false, so callers
     * always get an object.
     */
    static BuyState loadBuyState(Activity activity) {
        BuyState buyState;
        try {
            CarromDbAdapter mDbHelper = new CarromDbAdapter(activity);
            mDbHelper.open();
            buyState = loadBuyState(mDbHelper);
            mDbHelper.close();
        } catch (Exception ex) {
            buyState = new BuyState();
        }
        return buyState;
    }

    /**
     * Expects nine fields in save order: rotation, purchased, lastUpdate, ageRating, payload,
     * token, checksum, signature, json. A null or empty row gives the default state; a short row
     * throws ArrayIndexOutOfBounds, which is logged and rethrown.
     */
    static BuyState loadBuyState(CarromDbAdapter mDbHelper) throws Exception {
        BuyState buyState = new BuyState();
        buyState.rotation = 0;
        try {
            String buyTemp = mDbHelper.getValue("buy");
            buyState.rotation = 0;
            if (buyTemp != null && !buyTemp.isEmpty()) {
                // Limit -1 keeps trailing empty fields. A row "0,true,5,0,P,T,123,S,," splits into
                // 10 parts, so an empty json is still at index 8; the default split would drop it
                // and index 8 would throw.
                String[] buySplitted = buyTemp.split(",", -1);
                buyState.rotation = Integer.parseInt(buySplitted[0]);
                if (buyState.rotation < 0 && buyState.rotation > 2) {
                    buyState.rotation = 0;
                }
                buyState.purchased = Boolean.parseBoolean(buySplitted[1]);
                buyState.lastUpdate = Long.parseLong(buySplitted[2]);
                buyState.ageRating = Integer.parseInt(buySplitted[3]);
                buyState.devPayload = replaceAll(buySplitted[4],  COMA_REPLACEMENT, ",");
                buyState.purchaseToken = replaceAll(buySplitted[5],  COMA_REPLACEMENT, ",");

                // The stored hash detects accidental damage to the fields above
                int checksum = Integer.parseInt(buySplitted[6]);
                // Rebuilt from the unescaped values, in the same form saveBuyState hashes, so a
                // row that was written and read back unchanged gives the same hashCode.
                String state = buyState.rotation + "," + buyState.purchased + "," + buyState.lastUpdate
                    + "," + buyState.ageRating + "," + buyState.devPayload + "," + buyState.purchaseToken;
                // On a mismatch the whole record is reset, rotation and ageRating included, and
                // verifyPurchase then fails because purchased is false.
                if (checksum != (new String(state).hashCode())) {
                    return new BuyState();
                }
                buyState.signature = replaceAll(buySplitted[7],  COMA_REPLACEMENT, ",");
                buyState.originalJson = buySplitted[8].replaceAll(COMA_REPLACEMENT, ",");
            }
        } catch (Exception ex) {
            // Rethrown so each caller picks its own fallback: default state, null or false.
            Log.e(TAG, "Error in loading buy state", ex);
            throw ex;
        }
        return buyState;
    }

    /**
     * The search text is used as a regular expression; "," and "------" contain no special
     * characters, so they match literally.
     */
    static String replaceAll(final String input, final String search, final String replacement) {
        if(!input.contains(search)) {
            return input;
        }
        return input.replaceAll(search, replacement);
    }

    /**
     * Field order must match the indices in loadBuyState; the row ends with a trailing comma,
     * which loadBuyState's split with -1 tolerates.
     */
    static void saveBuyState(BuyState buyState, CarromDbAdapter mDbHelper) throws Exception {
        try {

            StringBuffer temp = new StringBuffer();
            temp.append(buyState.rotation + ",");
            temp.append(buyState.purchased + ",");
            temp.append(buyState.lastUpdate + ",");
            temp.append(buyState.ageRating + ",");
            temp.append(replaceAll(buyState.devPayload,  ",", COMA_REPLACEMENT) + ",");
            temp.append(replaceAll(buyState.purchaseToken,  ",", COMA_REPLACEMENT) + ",");
            String state = buyState.rotation + "," + buyState.purchased + "," + buyState.lastUpdate
                    + "," + buyState.ageRating + "," + buyState.devPayload + "," + buyState.purchaseToken;
            temp.append(new String(state).hashCode() + ",");
            temp.append(replaceAll(buyState.signature,  ",", COMA_REPLACEMENT) + ",");
            temp.append(replaceAll(buyState.originalJson,  ",", COMA_REPLACEMENT) + ",");
            mDbHelper.addValue("buy", temp.toString());
        } catch (Exception ex) {
            Log.e("DCG", "Error in saving buy settings", ex);
            throw ex;
        }
    }

    /**
     * All five checks must hold. For example, a lastUpdate stamped 8 days ago fails the lower
     * bound, so ads return until itemOwned saves the state again.
     */
    static boolean verifyPurchase(BuyState buyState) {
        if(buyState == null) {
            return false;
        }
        long curTime = System.currentTimeMillis();
        boolean verifyPurchase =  buyState.purchased
            && PRODUCT_PAYLOAD.equals(buyState.devPayload)
            && buyState.lastUpdate > (curTime -  BuyState.LAST_UPDATE_LIMIT)
            && buyState.lastUpdate < (curTime + BuyState.DAY_LIMIT)
            && isSignatureCorrect(buyState.originalJson, buyState.signature);
        return verifyPurchase;
    }

    /**
     * Any error in opening or reading the database counts as not purchased.
     */
    static boolean isPurchased (Context context) {
        boolean buyPurchased = false;
        try {
            CarromDbAdapter mDbHelper = new CarromDbAdapter(context);
            mDbHelper.open();
            BuyState buyState = loadBuyState(mDbHelper);
            buyPurchased = verifyPurchase(buyState);
            mDbHelper.close();
        } catch (Exception e) {
            Log.e(TAG, "isPurchased check error", e);
        }
        return buyPurchased;
    }
    
    /**
     * Uses its own short-lived client with an empty purchase listener, since no purchase flow is
     * launched from it; a disconnect retries with one fewer attempt.
     */
    static void initVerifyPurchase(FragmentActivity activity, final int numOfRetry) {
        if(numOfRetry == 0) {
            return;
        }
        PurchasesUpdatedListener purchasesUpdatedListener
            = new PurchasesUpdatedListener() {
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            }
        };

        BillingClient billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    verifyPurchase(billingClient, activity);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                initVerifyPurchase(activity, numOfRetry - 1);
            }
        });
    }

    /**
     * Unlike itemOwned, this path never writes BuyState or refreshes lastUpdate; it only
     * acknowledges and updates the UI, or clears the stored state.
     */
    static void verifyPurchase(BillingClient billingClient, FragmentActivity activity) {
        Purchase.PurchasesResult purchasesResult =  billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        // A failed or empty query returns before clearPurchase, so stored state is removed only
        // when a purchase list came back without a signed match.
        if(purchasesResult == null || purchasesResult.getPurchasesList() == null) {
            return;
        }
        boolean foundPurchase = false;
        for(Purchase purchase : purchasesResult.getPurchasesList()) {
            if(!purchase.getPackageName().equals(activity.getPackageName())
                || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                || !purchase.getDeveloperPayload().equals(PRODUCT_PAYLOAD)
                || !purchase.getSku().equals(PRODUCT_ID)) {
                continue;
            }
            if(isSignatureCorrect(purchase.getOriginalJson(), purchase.getSignature())) {
                acknowledgePurchase(billingClient, activity, purchase, 2);
                foundPurchase = true;
            }
        }
        // Reached when no entry matched every field and passed the signature check, including an
        // empty list.
        if(!foundPurchase) {
            Log.i("DCG", "No pucrhase found");
            clearPurchase(activity);
        }
    }

    /**
     * The "buy" key is deleted before the UI is touched. If the ad fragment lookup returns null,
     * the exception is logged and the GameActivity steps are skipped.
     */
    static void clearPurchase(FragmentActivity activity) {
        try {
            CarromDbAdapter mDbHelper = new CarromDbAdapter(activity);
            mDbHelper.open();
            mDbHelper.deleteKey("buy");
            mDbHelper.close();
            AdFragment adFragment =  (AdFragment)activity.getSupportFragmentManager()
                .findFragmentById(R.id.adFragment);
            adFragment.showAds();
            
            if(activity instanceof GameActivity) {
                ((GameActivity)activity).purchased = false;
                ((GameActivity)activity).loadAds();
            }
        } catch (Exception e) {
            Log.e(TAG, "error inc clearing the purchase state.", e);
        }
    }
    
    /**
     * Static counterpart of the instance method: it retries silently, shows no toast and saves no
     * BuyState.
     */
    static void acknowledgePurchase(BillingClient billingClient, FragmentActivity activity, final Purchase purchase, final int numOfRetry) {
        if(numOfRetry == 0) {
            return;
        }
        if(purchase.isAcknowledged()) {
            enableItemOwn(activity);
            return;
        }
        AcknowledgePurchaseParams acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .setDeveloperPayload(PRODUCT_PAYLOAD)
                .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    enableItemOwn(activity);
                } else {
                    acknowledgePurchase(billingClient, activity, purchase, numOfRetry - 1);
                }
            }
        });
    }

    /**
     * Unlocks whichever screen is current; fragment lookups are null-checked, so a screen without
     * those fragments is skipped.
     */
    static void enableItemOwn (FragmentActivity activity) {
        if(activity instanceof GameActivity) {
            ((GameActivity)activity).purchased = true;
        }

        if(activity instanceof AboutActivity) {
            ((AboutActivity) activity).updateBuyWidgets();
        }

        if(activity instanceof SettingsActivity) {
            SettingsActivity.PlaceholderFragment settingsActivity =  (SettingsActivity.PlaceholderFragment)activity.getSupportFragmentManager()
                .findFragmentById(R.id.settingFragment);
            if(settingsActivity != null) {
                settingsActivity.updateBuyWidgets();
            }
        }
        AdFragment adFragment =  (AdFragment)activity.getSupportFragmentManager()
            .findFragmentById(R.id.adFragment);
        if(adFragment != null) {
            adFragment.hideAds();
        }
    }

    /**
     * Any exception from BillingSecurity, such as the IOException for a bad key, counts as a
     * failed signature.
     */
    private static boolean isSignatureCorrect(String originalJson, String signature) {
        boolean returnVal = false;
        try {
            String base64Key = BillingSecurity.BASE64_PUBLIC_KEY;

            returnVal = BillingSecurity.verifyPurchase(base64Key, originalJson, signature);
            if (!returnVal) {
                Log.i(TAG, "Error in matching signature");
            }
        } catch (Exception e) {
            Log.i(TAG, "Error in matching signature", e);
        }

        return returnVal;
    }
}
