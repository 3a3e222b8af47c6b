// Stand-in for the Market app's in-app billing service, not rebuilt here: it signs nothing and
// takes no payment, so it answers unpaid unless a test sets paid. android.test. ids are never kept.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketBillingService {

	public static boolean paid;

	// Paid orders, kept as the Market's server would.
	private static final JSONArray sOrders = new JSONArray();

	public Bundle checkBillingSupported() {
		return answer(0, null);
	}

	public Bundle requestPurchase(String itemId, String developerPayload) {
		if (itemId.isEmpty()) {
			return answer(4, null);
		}
		if (!paid) {
			return answer(1, null);
		}
		JSONObject order = new JSONObject(Map.of("orderId", UUID.randomUUID().toString(), "productId", itemId,
				"purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "developerPayload", developerPayload));
		if (!itemId.startsWith("android.test.")) {
			sOrders.put(order);
		}
		return answer(0, new JSONArray().put(order));
	}

	public Bundle restoreTransactions() {
		return answer(0, sOrders);
	}

	private static Bundle answer(int responseCode, JSONArray orders) {
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", responseCode);
		if (orders != null) {
			response.putString("inapp_signed_data", new JSONObject(Map.of("orders", orders)).toString());
		}
		return response;
	}
}
