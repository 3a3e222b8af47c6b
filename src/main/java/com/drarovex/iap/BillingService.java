/*
 * Calls MarketBillingService on the calling thread, then posts a runnable to the given Handler
 * that reports the returned Bundle to the PurchaseObserver. Each post fires exactly one response
 * callback, chosen by the type of the request object; a null request means a support check. After
 * that it fires one onPurchaseStateChange per order found in the signed data.
 */
package com.drarovex.iap;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.vending.billing.MarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingService {

	private final Handler mHandler;
	private final PurchaseObserver mObserver;
	private final MarketBillingService mMarket = new MarketBillingService();

	public BillingService(Handler handler, PurchaseObserver observer) {
		mHandler = handler;
		mObserver = observer;
	}

	public class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	/**
	 * An empty marker class: post recognises a restore by instanceof and puts "RESTORE" in front
	 * of each restored order's developer payload.
	 */
	public class RestoreTransactions {
	}

	public boolean checkBillingSupported() {
		return post(mMarket.checkBillingSupported(), null);
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return post(mMarket.requestPurchase(productId, developerPayload),
				new RequestPurchase(productId, developerPayload));
	}

	public boolean restoreTransactions() {
		return post(mMarket.restoreTransactions(), new RestoreTransactions());
	}

	/**
	 * Returns what Handler.post returns, so false means the runnable was not queued, even though
	 * the Market call has already happened.
	 */
	private boolean post(final Bundle response, final Object request) {
		return mHandler.post(new Runnable() {
			@Override
			public void run() {
				// RESPONSE_CODE serves as an ordinal of Consts.ResponseCode, so it must lie within
				// values().
				Consts.ResponseCode responseCode = Consts.ResponseCode.values()[response.getInt("RESPONSE_CODE")];
				if (request instanceof RequestPurchase) {
					mObserver.onRequestPurchaseResponse((RequestPurchase) request, responseCode);
				} else if (request instanceof RestoreTransactions) {
					mObserver.onRestoreTransactionsResponse((RestoreTransactions) request, responseCode);
				} else {
					mObserver.onBillingSupported(responseCode == Consts.ResponseCode.RESULT_OK);
				}
				// When the answer has no signed data, the default holds an empty orders list, so
				// only the response callback above runs.
				String signedData = response.getString("inapp_signed_data", "{\"orders\":[]}");
				try {
					JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
					for (int i = 0; i < orders.length(); i++) {
						JSONObject order = orders.getJSONObject(i);
						// Quantity is always 1, and the signature is null when the answer carries
						// none. A JSONException skips every order still left.
						mObserver.onPurchaseStateChange(Consts.PurchaseState.values()[order.getInt("purchaseState")],
								order.getString("productId"), 1, order.getLong("purchaseTime"),
								(request instanceof RestoreTransactions ? "RESTORE" : "") + order.getString("developerPayload"),
								order.getString("orderId"), signedData, response.getString("inapp_signature"));
					}
				} catch (JSONException e) {
					Log.e("BillingService", "Bad signed data: " + signedData, e);
				}
			}
		});
	}
}
