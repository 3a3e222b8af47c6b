/*
 * Builds a JSON array of the string form of each argument and keeps null as JSON null, so ("a", 2,
 * null) gives ["a","2",null].
 */
package com.drarovex.objcproxy;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackPayload {

	private final JSONArray args = new JSONArray();

	public CallbackPayload(Object... args) {
		for (Object arg : args) {
			this.args.put(arg == null ? JSONObject.NULL : arg.toString());
		}
	}

	@Override
	public String toString() {
		return args.toString();
	}
}
