/*
 * Holds a native object pointer and sends that object selectors with a string parameter; the
 * payload overload passes a JSON array and always passes wait as false.
 */
package com.drarovex.objcproxy;

public abstract class AbstractObjCProxy {

	private final long objPtr;

	public AbstractObjCProxy(long objPtr) {
		this.objPtr = objPtr;
	}

	public abstract String performSelector(long objPtr, String selector, String param, boolean wait);

	public String performSelector(String selector, CallbackPayload payload) {
		return performSelector(objPtr, selector, payload.toString(), false);
	}
}
