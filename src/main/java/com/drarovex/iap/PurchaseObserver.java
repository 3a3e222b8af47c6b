/*
 * Receives BillingService's answers on the thread of the handler that service posts to. For each
 * answer, one of the three response callbacks comes first, then onPurchaseStateChange once per
 * order. The activity and handler are kept for subclasses.
 */
package com.drarovex.iap;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {

	protected final Activity mActivity;
	protected final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload, String orderId,
			String signedData, String signature);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}
