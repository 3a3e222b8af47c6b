/*
 * Wraps one BillingService. The restore is posted only if the support check was queued, because &&
 * short-circuits, and the handler then runs the two in that order.
 */
package com.drarovex.iap;

import android.os.Handler;

public class DrarovexIAP {

	private final BillingService mBillingService;

	public DrarovexIAP(Handler handler, PurchaseObserver observer) {
		mBillingService = new BillingService(handler, observer);
	}

	// The restore brings back earlier purchases at the start.
	public boolean checkBillingSupported() {
		return mBillingService.checkBillingSupported() && mBillingService.restoreTransactions();
	}

	public boolean purchaseObject(String productId, String developerPayload) {
		return mBillingService.requestPurchase(productId, developerPayload);
	}
}
