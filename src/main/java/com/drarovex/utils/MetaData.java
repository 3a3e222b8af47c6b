/*
 * Reads the manifest meta-data of the package of the current VerdeActivity. It never returns null:
 * a missing package or absent meta-data gives an empty Bundle.
 */
package com.drarovex.utils;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.drarovex.activity.VerdeActivity;

public class MetaData {

	public static Bundle getMetaData() {
		VerdeActivity activity = VerdeActivity.getActivity();
		try {
			Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return metaData != null ? metaData : new Bundle();
		} catch (PackageManager.NameNotFoundException e) {
			return new Bundle();
		}
	}
}
