/*
 * Connects the app to Google Play's in-app billing service and runs purchases, inventory queries
 * and consumption through it. startSetup binds the service and keeps it in mService only when it
 * reports API 3 support, so the other calls need setup to have succeeded first.
 * launchPurchaseFlow, queryInventoryAsync and consumeAsync each claim mAsyncOperation, and
 * starting a second one before flagEndAsync throws. A purchase's outcome arrives through
 * handleActivityResult, which the host activity must forward, while query and consume run on their
 * own thread and report back on the main looper. A purchase is kept only if its RSA signature
 * checks against the public key.
 */
package com.fd.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/** In-app billing through Google Play's billing service (API 3). Purchases are checked with the app's public key. */
public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own codes: -1001 for remote or intent-send failures, -1003 for a purchase whose
	 * signature fails.
	 */
	static final int IABHELPER_ERROR = -1001;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final String TAG = "IabHelper";
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog;
	IInAppBillingService mService;
	String mAsyncOperation; // the billing operation under way, or null
	/**
	 * mRequestCode and mPurchaseListener describe the one pending purchase until
	 * handleActivityResult, and a null listener means none is pending.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Worker threads post their results through this main-looper handler, so listeners run on the
	 * main thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey) {
		// Binding and package-name lookups use the application context, so the helper keeps no
		// reference to a passed-in activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Limits the bind to the Play Store package.
		intent.setPackage("com.android.vending");
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// Every call to the service passes 3 as the billing API version.
					response = service.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_ERROR;
				}
				// On any other response mService stays null, but the listener still gets that
				// response.
				if (response == BILLING_RESPONSE_RESULT_OK) mService = service;
				listener.onIabSetupFinished(new IabResult(response, "In-app billing v3 support"));
			}
		};
		// When binding fails, the listener is called at once with code 3; otherwise it is called
		// later from onServiceConnected.
		if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Throws before any store call if another operation is under way.
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// IabResult appends the code, e.g. response 1 gives a failure reading "Unable to buy
			// item 3 (response: 1)".
			result = new IabResult(buyIntentBundle.getInt(RESPONSE_CODE), "Unable to buy item " + sku);
			if (result.isSuccess()) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before the purchase screen starts so that handleActivityResult can match
				// the result.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// Returns with the operation still flagged; handleActivityResult clears it.
				return;
			}
		} catch (SendIntentException | RemoteException e) {
			result = new IabResult(IABHELPER_ERROR, "Failed to send the buy intent: " + e);
		}
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for other request codes or when no purchase is pending, so the activity
		// handles the result itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the callback, so a repeated result returns false and the listener may
		// start a new operation.
		mPurchaseListener = null;
		flagEndAsync();
		// RESULT_OK with data takes the intent's RESPONSE_CODE (0 if absent); anything else counts
		// as user-canceled (1).
		IabResult result = new IabResult(resultCode == Activity.RESULT_OK && data != null
				? data.getIntExtra(RESPONSE_CODE, 0) : BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase");
		Purchase purchase = null;
		if (result.isSuccess()) {
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			// The store reported success but the signature fails, so the result becomes -1003 with
			// a null purchase.
			if (purchase == null) result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature does not check");
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		flagStartAsync("refresh inventory");
		// The binder calls block, so they run on a new thread.
		new Thread(() -> {
			Inventory inv = new Inventory();
			int response;
			try {
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
				response = owned.getInt(RESPONSE_CODE);
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The loop runs only on an OK response. Purchases with failing signatures are
				// skipped, and a later purchase with the same SKU replaces an earlier one.
				for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && i < data.size(); i++) {
					Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
					if (purchase != null) inv.mPurchaseMap.put(purchase.getSku(), purchase);
				}
			} catch (RemoteException e) {
				response = IABHELPER_ERROR;
			}
			IabResult result = new IabResult(response, "Inventory refresh");
			mHandler.post(() -> {
				flagEndAsync();
				listener.onQueryInventoryFinished(result, inv);
			});
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		new Thread(() -> {
			int response;
			try {
				// Consumption is keyed by the purchase token, not the SKU.
				response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
			} catch (RemoteException e) {
				response = IABHELPER_ERROR;
			}
			IabResult result = new IabResult(response, "Consuming " + purchase.getSku());
			mHandler.post(() -> {
				flagEndAsync();
				listener.onConsumeFinished(purchase, result);
			});
		}).start();
	}

	/** The purchase in data when its signature checks, else null. */
	Purchase verifiedPurchase(String data, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is base64-decoded X.509 data, and the signature is checked as SHA1withRSA.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// getBytes uses the platform default charset.
			sig.update(data.getBytes());
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) return new Purchase(data);
		} catch (Exception e) {
		}
		// Reached on a failed check or any exception, such as a bad key, bad base64 or unparsable
		// JSON.
		Log.w(TAG, "Purchase signature does not check: " + data);
		return null;
	}

	void flagStartAsync(String operation) {
		if (mAsyncOperation != null) {
			throw new IllegalStateException("Can't start " + operation + " while " + mAsyncOperation + " is in progress.");
		}
		mAsyncOperation = operation;
		logDebug("Starting " + operation);
	}

	public void flagEndAsync() {
		mAsyncOperation = null;
	}
}
