package com.vallenor.library.analytics;

import android.util.Log;

import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.model.Church;

/**
 * Analytics. The analytics service can't be had here: each event goes to the Android log.
 */
public final class Stats {
	private static final String TAG = Stats.class.getSimpleName();

	public static void logArea(Church church, AbstractArea area) {
		Log.i(TAG, "area view: church " + church.getName() + ", area " + area.getId());
	}
}
