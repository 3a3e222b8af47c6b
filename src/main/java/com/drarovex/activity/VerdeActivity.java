/*
 * Keeps the most recently created VerdeActivity in a static field so other code can reach it; it
 * is null before any onCreate.
 */
package com.drarovex.activity;

import android.app.Activity;
import android.os.Bundle;

public class VerdeActivity extends Activity {

	private static VerdeActivity activity;

	public static VerdeActivity getActivity() {
		return activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
	}
}
