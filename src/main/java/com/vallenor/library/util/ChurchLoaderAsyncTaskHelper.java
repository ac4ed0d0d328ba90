package com.vallenor.library.util;

import android.util.Log;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.fragment.AbstractFragment;
import com.vallenor.library.model.Church;

import java.lang.ref.WeakReference;

public final class ChurchLoaderAsyncTaskHelper {
	private static final String TAG = ChurchLoaderAsyncTaskHelper.class.getSimpleName();

	public enum LOADER_STATUS {
		NOT_UPDATED, AREA_UPDATED, CHURCH_UPDATED, FAILED
	}

	/**
	 * Refreshes a fragment's church from the church's server, for a loader of that fragment.
	 */
	public static class ChurchAsyncTaskHelperFromFragment<F extends AbstractFragment<?, ?>> {
		private final WeakReference<ChurchActivity> activityRef;
		private final WeakReference<F> fragmentRef;
		private final Church church;

		public ChurchAsyncTaskHelperFromFragment(ChurchActivity activity, F fragment, Church church) {
			activityRef = new WeakReference<>(activity);
			fragmentRef = new WeakReference<>(fragment);
			this.church = church;
		}

		/**
		 * A church with a later timestamp on the server becomes the activity's church. A church
		 * that can't be fetched or read fails the load.
		 */
		public LOADER_STATUS doInBackground() {
			try {
				final Church fresh = new Church(Church.fetch(church.getServer() + "church.json"), church.getServer());
				final ChurchActivity activity = activityRef.get();
				if (activity == null || !fresh.getLastUpdate().after(church.getLastUpdate())) {
					return LOADER_STATUS.NOT_UPDATED;
				}
				activity.church = fresh;
				return LOADER_STATUS.CHURCH_UPDATED;
			} catch (final Exception e) {
				Log.w(TAG, e);
				return LOADER_STATUS.FAILED;
			}
		}

		public F getLiveFragment() {
			final F fragment = fragmentRef.get();
			return fragment != null && fragment.isLiveFragment() ? fragment : null;
		}
	}
}
