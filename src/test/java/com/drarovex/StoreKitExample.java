/*
 * Runs purchases under Robolectric: after activity setup, a payment queue on handle 1 tries each
 * comma-separated id from the "products" property, defaulting to "sword".
 */
package com.drarovex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.iap.storekit.ObjCPaymentQueue;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreKitExample {

	@Test
	public void run() throws Exception {
		Robolectric.buildActivity(VerdeActivity.class).setup();
		ObjCPaymentQueue queue = new ObjCPaymentQueue(1);
		// Idling the main looper runs tasks posted during setup before the queue is queried.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("canMakePayments: " + queue.canMakePayments(null));
		for (String id : System.getProperty("products", "sword").split(",")) {
			System.out.println("purchaseObject " + id + ": "
					+ queue.purchaseObject(new JSONObject().put("productIdentifier", id)));
			shadowOf(Looper.getMainLooper()).idle();
			// Waits up to five seconds for one received line; on timeout poll returns null and the
			// loop moves on.
			queue.received.poll(5, TimeUnit.SECONDS);
		}
	}
}
