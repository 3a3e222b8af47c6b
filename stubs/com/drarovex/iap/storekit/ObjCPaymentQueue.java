// Stand-in for the Objective-C SKPaymentQueue object, which these machines lack: it prints each
// selector the native runtime would hand it, and keeps it in received.
package com.drarovex.iap.storekit;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ObjCPaymentQueue extends SKPaymentQueueProxy {

	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	public ObjCPaymentQueue(long objPtr) {
		super(objPtr);
	}

	@Override
	public String performSelector(long objPtr, String selector, String param, boolean wait) {
		String line = selector + " " + param;
		System.out.println(line);
		received.add(line);
		return null;
	}
}
