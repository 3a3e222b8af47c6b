/*
 * Bridges a StoreKit-style payment queue onto Android in-app billing. Calls from the app side
 * check billing support and start purchases, while an inner observer turns billing callbacks into
 * selector calls posted to the GL thread. Billing support is tracked in billingState, guarded by
 * billingLock, and canMakePayments blocks until the constructor or the observer moves it out of
 * BILLING_NOT_INITIALIZED. Each purchase is tagged with a random developer payload, which is
 * returned to the caller and reported back in transaction results. Products whose id starts with
 * "android.test" share one pending slot, debugDeveloperPayload, guarded by the proxy's own
 * monitor, and callbacks for them report the stored payload in place of the one they carry.
 */
package com.drarovex.iap.storekit;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.iap.DrarovexIAP;
import com.drarovex.iap.BillingService;
import com.drarovex.iap.Consts;
import com.drarovex.iap.PurchaseObserver;
import com.drarovex.objcproxy.AbstractObjCProxy;
import com.drarovex.objcproxy.CallbackPayload;
import com.drarovex.utils.MetaData;
import com.drarovex.utils.ThreadUtils;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class SKPaymentQueueProxy extends AbstractObjCProxy {

	public static String TAG = SKPaymentQueueProxy.class.getSimpleName();

	/**
	 * Payload of the one pending test purchase, or null when none is pending; set in
	 * purchaseObject and cleared by the observer callbacks, always under this object's monitor.
	 */
	private String debugDeveloperPayload = null;
	
	/**
	 * When set from metadata, replaces the product id of every purchase request.
	 */
	private String staticResponse = null;

	private DrarovexIAP iap;
	/**
	 * Written under billingLock by onBillingSupported, or once in the constructor when the
	 * up-front check fails.
	 */
	private Consts.BillingState billingState = Consts.BillingState.BILLING_NOT_INITIALIZED;
	private Object billingLock = new Object();

	public SKPaymentQueueProxy(long objPtr) {
	  super(objPtr);
	  Handler handler = new Handler(Looper.getMainLooper());
	  iap = new DrarovexIAP(handler, new DrarovexPurchaseObserver(handler));
	  // A failed up-front check moves the state out of NOT_INITIALIZED at once, so canMakePayments
	  // returns "false" without waiting.
	  if (!iap.checkBillingSupported()) {
		  billingState = Consts.BillingState.BILLING_NOT_SUPPORTED;
	  }
	  CharSequence staticResponse = MetaData.getMetaData().getCharSequence("drarovex.iap.static_response");
	  if (staticResponse != null) {
		  this.staticResponse = staticResponse.toString();
	  }
	}

	@Override
	public native String performSelector(long objPtr, String selector, String param, boolean wait);
	
	/**
	 * Blocks the calling thread until billing support is known, then returns "true" or "false";
	 * returns null if interrupted while waiting.
	 */
	public String canMakePayments(JSONObject param) {
		synchronized (billingLock) {
			// The loop rechecks the state after every wakeup; the notifyAll in onBillingSupported
			// is what ends it.
			while (billingState == Consts.BillingState.BILLING_NOT_INITIALIZED) {
				try {
					billingLock.wait();
				} catch (InterruptedException e) {
					Log.e(TAG, "App thread was interrupted waiting for billing initialization", e);
					return null;
				}
			}
			return Boolean.toString(billingState == Consts.BillingState.BILLING_SUPPORTED);
		}
	}

	public String purchaseObject(JSONObject param) throws JSONException {
	  if (param == null) {
	    throw new RuntimeException(TAG + " purchaseObject requires a non-null parameter");
	  }

	  // Before support is known, or when it is unsupported, no request is made and null is
	  // returned.
	  if (billingState != Consts.BillingState.BILLING_SUPPORTED) {
	    return null;
	  }
	  String productId = param.getString("productIdentifier");
	  // A configured static response overrides the requested id, so every purchase goes for that
	  // one product.
	  if (staticResponse != null) {
		  productId = staticResponse;
	  }
	  // A random signed long as decimal text; for example, nextLong() returning 42 gives the
	  // payload "42".
	  String developerPayload = Long.toString(new SecureRandom().nextLong());
	  if (productId.startsWith("android.test")) {
		  // Only one test purchase may be pending at a time; its payload is
		  // handed back to the observer callbacks through debugDeveloperPayload.
		  synchronized(this) {
			  // A second test purchase waits here until a callback clears the slot; an
			  // interruption returns null without sending any request.
			  while (debugDeveloperPayload != null) {
				  try {
					  wait();
				  } catch (InterruptedException e) {
					  return null;
				  }
			  }
			  debugDeveloperPayload = developerPayload;
		  }
	  }
	  // Returns the payload on success so the caller can match later results to it, and null if
	  // the billing request was not sent.
	  if (iap.purchaseObject(productId, developerPayload)) {
		  return developerPayload;
	  } else {
		  return null;
	  }
	}

	private class DrarovexPurchaseObserver extends PurchaseObserver {

		public DrarovexPurchaseObserver(Handler handler) {
			super(VerdeActivity.getActivity(), handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Log.i(TAG, "IAP supported: " + supported);
			synchronized (billingLock) {
				if (supported) {
					billingState = Consts.BillingState.BILLING_SUPPORTED;
				} else {
					billingState = Consts.BillingState.BILLING_NOT_SUPPORTED;
				}
				billingLock.notifyAll();
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload, String orderId,
				String signedData, String signature) {
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState +
					" developerPayload: " + developerPayload);
			// For test products the stored payload replaces the reported one and the slot is
			// freed, waking any purchaseObject waiting on it.
			if (itemId.startsWith("android.test")) {
				synchronized (SKPaymentQueueProxy.this) {
					developerPayload = debugDeveloperPayload;
					debugDeveloperPayload = null;
					SKPaymentQueueProxy.this.notifyAll();
				}
			}
			// Restored purchases carry a "RESTORE" prefix, so "RESTORE42" becomes "42"; a restored
			// PURCHASED item also queues productPreviouslyPurchased before the transaction result.
			if (developerPayload.startsWith("RESTORE")) {
				developerPayload = developerPayload.substring("RESTORE".length());
				if (purchaseState == Consts.PurchaseState.PURCHASED) {
					sendProductPreviouslyPurchased(new CallbackPayload(itemId));
				}
			}
			CallbackPayload payload = new CallbackPayload(developerPayload, purchaseState, orderId, signedData, signature);
			sendTransactionResult(payload);
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			Log.d(TAG, request.mProductId + ": " + responseCode);
			// Only the cancel and error branches send a transaction result; RESULT_OK and any
			// other code are just logged.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i(TAG, "purchase was successfully sent to server");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Log.i(TAG, "user canceled purchase");
				String developerPayload = request.mDeveloperPayload;
				if (request.mProductId.startsWith("android.test")) {
					// Release the pending test purchase and use its payload
					synchronized(SKPaymentQueueProxy.this) {
						developerPayload = debugDeveloperPayload;
						debugDeveloperPayload = null;
						SKPaymentQueueProxy.this.notifyAll();
					}
				}
				CallbackPayload payload = new CallbackPayload(developerPayload, Consts.PurchaseState.USER_CANCELED);
				sendTransactionResult(payload);
			} else if (responseCode == Consts.ResponseCode.RESULT_ERROR) {
				Log.i(TAG, "error with purchase (user may of clicked outside window)");
				String developerPayload = request.mDeveloperPayload;
				if (request.mProductId.startsWith("android.test")) {
					// Release the pending test purchase and use its payload
					synchronized(SKPaymentQueueProxy.this) {
						developerPayload = debugDeveloperPayload;
						debugDeveloperPayload = null;
						SKPaymentQueueProxy.this.notifyAll();
					}
				}
				// Errors are reported as CANCELED, which keeps them distinct from the
				// USER_CANCELED state sent above.
				CallbackPayload payload = new CallbackPayload(developerPayload, Consts.PurchaseState.CANCELED);
				sendTransactionResult(payload);
			}
			else {
				Log.i(TAG, "purchase failed");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			// Only logs; neither outcome makes a selector call.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d(TAG, "completed RestoreTransactions request");
			} else {
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}

		/**
		 * Hands the payload to the native side by posting the selector call to the GL thread, not
		 * by calling it on the billing callback's thread.
		 */
		private void sendTransactionResult(final CallbackPayload payload) {
			ThreadUtils.runOnGlThread(new Runnable() {
				@Override
				public void run() {
				  performSelector("purchaseStateDidChange:state:orderId:signedData:signature:", payload);
				}
			});
		}
		
		private void sendProductPreviouslyPurchased(final CallbackPayload payload) {
			ThreadUtils.runOnGlThread(new Runnable() {
				@Override
				public void run() {
					performSelector("productPreviouslyPurchased:", payload);
				}
			});
		}
	}
}
