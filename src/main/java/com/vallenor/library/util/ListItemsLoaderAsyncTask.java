/*
 * Runs one page load on a background thread and hands the outcome to the fragment on the main
 * thread. The area is captured at construction, so the load works on the area the fragment had
 * then. The fragment is held weakly and is skipped once collected.
 */
package com.vallenor.library.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.area.AbstractFeedArea;
import com.vallenor.library.fragment.AbstractPullToRefreshListChurchFragment;
import com.vallenor.library.util.ChurchLoaderAsyncTaskHelper.LOADER_STATUS;

import java.lang.ref.WeakReference;

/**
 * Loads a page of the fragment's area and reports to the fragment. A first page counts as loaded
 * only when it updated the area; a later page always does, unless it failed.
 */
public class ListItemsLoaderAsyncTask<I, A extends AbstractArea, F extends AbstractPullToRefreshListChurchFragment<I, A>>
		extends AsyncTask<Void, Void, LOADER_STATUS> {
	private static final String TAG = ListItemsLoaderAsyncTask.class.getSimpleName();

	protected final int page;
	protected final WeakReference<Activity> activityRef;
	private final WeakReference<F> fragmentRef;
	private final A area;
	private boolean errors;

	public ListItemsLoaderAsyncTask(F fragment, int page) {
		this.page = page;
		activityRef = new WeakReference<>(fragment.getActivity());
		fragmentRef = new WeakReference<>(fragment);
		area = fragment.getArea();
	}

	@Override
	protected LOADER_STATUS doInBackground(Void... params) {
		try {
			// Only feed areas load entries; any other area goes straight to the update check.
			if (area instanceof AbstractFeedArea<?, ?>) {
				((AbstractFeedArea<?, ?>) area).loadEntries(page);
			}
			// needsUpdate returns true here, so a load that does not throw reports AREA_UPDATED
			// unless a subclass overrides it.
			return needsUpdate(fragmentRef.get(), area) ? LOADER_STATUS.AREA_UPDATED : LOADER_STATUS.NOT_UPDATED;
		} catch (final Exception e) {
			Log.w(TAG, e);
			errors = true;
			return LOADER_STATUS.FAILED;
		}
	}

	@Override
	protected void onPostExecute(LOADER_STATUS status) {
		errors |= status == LOADER_STATUS.FAILED;
		final F fragment = fragmentRef.get();
		if (fragment != null) {
			// Examples: page 0 with NOT_UPDATED reports false; page 2 with NOT_UPDATED reports
			// true; FAILED on any page reports false.
			fragment.onItemsLoadComplete(!errors && (page > 0 || status != LOADER_STATUS.NOT_UPDATED), page);
		}
	}

	protected boolean needsUpdate(F fragment, A area) {
		return true;
	}

	public boolean hasErrors() {
		return errors;
	}
}
