/*
 * Drives SKPaymentQueueProxy through ObjCPaymentQueue against the billing stub and reads the
 * selector lines from received. It covers an unpaid purchase, a paid purchase restored by a later
 * queue, and the static_response meta-data replacing product ids.
 */
package com.drarovex.iap.storekit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.drarovex.activity.VerdeActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SKPaymentQueueProxyTest {

	/**
	 * Prefix of the answer line up to the opening quote of its first argument, so ANSWER + payload
	 * matches only that payload's answer; for payload p1 that is
	 * purchaseStateDidChange:state:orderId:signedData:signature: ["p1","USER_CANCELED"].
	 */
	private static final String ANSWER = "purchaseStateDidChange:state:orderId:signedData:signature: [\"";

	@Before
	public void launch() {
		MarketBillingService.paid = false;
		Robolectric.buildActivity(VerdeActivity.class).setup();
	}

	private static ObjCPaymentQueue start() {
		ObjCPaymentQueue queue = new ObjCPaymentQueue(1);
		// Robolectric holds posted runnables until the main looper is idled, so this runs anything
		// posted while the queue was made.
		shadowOf(Looper.getMainLooper()).idle();
		return queue;
	}

	private static String buy(ObjCPaymentQueue queue, String id) throws JSONException {
		String payload = queue.purchaseObject(new JSONObject().put("productIdentifier", id));
		shadowOf(Looper.getMainLooper()).idle();
		return payload;
	}

	// Skips what other tests left to restore.
	private static JSONArray received(ObjCPaymentQueue queue, String text) throws Exception {
		String line;
		// When no line arrives within five seconds, poll gives null and startsWith throws a
		// NullPointerException. The array parsed is the text after the first space.
		do {
			line = queue.received.poll(5, TimeUnit.SECONDS);
		} while (!line.startsWith(text));
		return new JSONArray(line.substring(line.indexOf(' ') + 1));
	}

	@Test
	public void canMakePaymentsAndUnpaidPurchase() throws Exception {
		ObjCPaymentQueue queue = new ObjCPaymentQueue(1);
		// Before canMakePayments, a purchase is expected to return null.
		assertNull(buy(queue, "sword"));
		assertEquals("true", queue.canMakePayments(null));
		String payload = buy(queue, "sword");
		assertEquals("[\"" + payload + "\",\"USER_CANCELED\"]", received(queue, ANSWER + payload).toString());
		assertThrows(RuntimeException.class, () -> queue.purchaseObject(null));
		assertThrows(JSONException.class, () -> queue.purchaseObject(new JSONObject()));
		// The stub answers an empty id with code 4 and no orders, so a payload comes back but no
		// line should follow.
		assertNotNull(buy(queue, ""));
		assertNull(queue.received.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void paidPurchaseIsRestoredAtNextStart() throws Exception {
		MarketBillingService.paid = true;
		ObjCPaymentQueue queue = start();
		String payload = buy(queue, "shield");
		JSONArray answer = received(queue, ANSWER + payload);
		assertEquals("PURCHASED", answer.getString(1));
		assertTrue(answer.getString(3).contains("\"shield\"") && answer.getString(3).contains(payload));
		// Index 3 is the signed data and index 4 the signature, which is null because the stub
		// sends none.
		assertTrue(answer.isNull(4));
		// A new queue triggers a restore, expected as productPreviouslyPurchased followed by the
		// same answer as the original purchase.
		ObjCPaymentQueue next = start();
		assertNotNull(received(next, "productPreviouslyPurchased: [\"shield\"]"));
		assertEquals(answer.toString(), received(next, ANSWER + payload).toString());
	}

	@Test
	public void staticResponseReplacesEveryProductId() throws Exception {
		Bundle metaData = new Bundle();
		metaData.putString("drarovex.iap.static_response", "android.test.purchased");
		// Robolectric's package entry for com.drarovex gets the static_response key, which
		// MetaData then reads.
		shadowOf(VerdeActivity.getActivity().getPackageManager())
				.getInternalMutablePackageInfo("com.drarovex").applicationInfo.metaData = metaData;
		MarketBillingService.paid = true;
		ObjCPaymentQueue queue = start();
		String payload = buy(queue, "sword");
		assertTrue(received(queue, ANSWER + payload).getString(3).contains("\"android.test.purchased\""));
		// A purchase made from another thread must still return a payload within five seconds.
		assertNotNull(Executors.newSingleThreadExecutor()
				.submit(() -> queue.purchaseObject(new JSONObject().put("productIdentifier", "sword")))
				.get(5, TimeUnit.SECONDS));
	}
}
