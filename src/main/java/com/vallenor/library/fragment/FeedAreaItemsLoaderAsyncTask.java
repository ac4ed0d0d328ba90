/*
 * Loads one page of a feed area's entries in the background, reports whether the area changed, and
 * then reselects an entry on the fragment. The constructor snapshots the area, its id and its
 * last-update time on the calling thread; after loading, doInBackground compares that snapshot
 * with the area's current time, and needsUpdate applies the same comparison. For the home area the
 * church-level helper runs first, and a status other than NOT_UPDATED skips the normal entry load.
 * onPostExecute does nothing once the fragment is gone.
 */
package com.vallenor.library.fragment;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.area.AbstractFeedArea;
import com.vallenor.library.model.Entry;
import com.vallenor.library.util.ChurchLoaderAsyncTaskHelper;
import com.vallenor.library.util.ChurchLoaderAsyncTaskHelper.ChurchAsyncTaskHelperFromFragment;
import com.vallenor.library.util.ChurchLoaderAsyncTaskHelper.LOADER_STATUS;
import com.vallenor.library.util.ListItemsLoaderAsyncTask;

import java.util.Date;

public class FeedAreaItemsLoaderAsyncTask<I extends Entry, A extends AbstractFeedArea<I,?>, F extends AbstractPullToRefreshListAreaFragment<I, A, ?, ?>>
		extends ListItemsLoaderAsyncTask<I, A, F> {
	private static final boolean DEBUG = false;
	private static final String TAG = FeedAreaItemsLoaderAsyncTask.class.getSimpleName();
    private final Date areaLastUpdate;
    private final String areaId;
    private final A area;
    protected final ChurchAsyncTaskHelperFromFragment<F> helper;

    public FeedAreaItemsLoaderAsyncTask(F fragment, int page) {
        super(fragment, page);

        helper = new ChurchAsyncTaskHelperFromFragment<F>(
                (ChurchActivity) fragment.getActivity(), fragment, fragment.getChurch());

        area = fragment.getArea();
        areaId = area.getId();
        areaLastUpdate = area.getLastUpdate();
    }
    
    @Override
    protected LOADER_STATUS doInBackground(final Void... params) {
    	final LOADER_STATUS status;
    	// Only the home area goes through the helper; every other area starts as NOT_UPDATED and
    	// takes the entry-loading path.
    	if (area.isHomeArea()) {
            status = helper.doInBackground();
        } else {
            status = LOADER_STATUS.NOT_UPDATED;
        }

        if (status == LOADER_STATUS.NOT_UPDATED) {
        	super.doInBackground(params);

        	// Example: a snapshot of 10:00 and a time of 10:05 after loading give AREA_UPDATED,
        	// while equal times give NOT_UPDATED.
        	if (area.getLastUpdate() != null && areaLastUpdate != null) {
        		if (areaLastUpdate.before(area.getLastUpdate()))
        			return LOADER_STATUS.AREA_UPDATED;
        		return status;
        	}

        	// With no current update time the entries are loaded directly, a failure is swallowed,
        	// and the method still returns AREA_UPDATED; a null snapshot with a set current time
        	// reaches AREA_UPDATED as well.
        	if (area.getLastUpdate() == null) {
        		try {
        			area.loadEntries(page);
        		} catch(Exception e) {
        			// ignored, the area is reported as updated anyway
        		}
        	}
        } else {
        	// The church changed or the load failed. An area opened by id that is not loaded yet
        	// is loaded here and reported updated. Otherwise, or if that load fails, or the fragment
        	// is gone, the status passes through.
        	final F fragment = helper.getLiveFragment();
        	if (fragment != null && fragment.getArguments().getString(AbstractPullToRefreshListAreaFragment.XTRA_AREA_ID) != null &&
					!area.isLoaded()) {
        		try {
        			area.loadEntries(page);
        		} catch(Exception e) {
        			return status;
        		}
        		return LOADER_STATUS.AREA_UPDATED;
        	}
        	return status;
        }

        return LOADER_STATUS.AREA_UPDATED;
    }
    
    @Override
    protected void onPostExecute(final ChurchLoaderAsyncTaskHelper.LOADER_STATUS status) {
    	final F targetFragment = helper.getLiveFragment();
    	
        if (targetFragment == null)
            return;
		
        boolean allow = true;
        // On CHURCH_UPDATED the activity refreshes the church first; if refreshChurch returns
        // false, both the list result and the entry selection are skipped.
        if (status == ChurchLoaderAsyncTaskHelper.LOADER_STATUS.CHURCH_UPDATED) {
			final ChurchActivity activity = (ChurchActivity) activityRef.get();
			allow = activity.refreshChurch();
        }

    	if (allow) {
			super.onPostExecute(status);
			
			// Prefers the position the fragment kept, and otherwise uses the entry named in the
			// fragment arguments; a failed position lookup is logged and leaves nothing to select.
			Entry entry = null;
			// Select the latest entry that we've seen on a
			// previous Fragment instance
			if (targetFragment.selectedPosition != RecyclerView.NO_POSITION) {
				try {
					entry = targetFragment.adapter.getItem(targetFragment.selectedPosition);
				} catch (Exception e) {
					Log.w(TAG, e);
				}
			} else {
				entry = targetFragment.entryHelper.
						getEntryFromIntent(targetFragment.church, targetFragment.getArguments());
			}
			if (entry != null) {
				// Selects the entry only if the area's current entries still contain it, as
				// compared by equals.
				if (targetFragment.area.getEntries().indexOf(entry) >= 0) {
					targetFragment.selectEntry(entry);
				}
			}
		}
    }
    
    @Override
    protected boolean needsUpdate(final F fragment, final A area) {
    	// Same rule as doInBackground: when both times are set they are compared; with no
    	// snapshot, any current time counts as an update, and no current time means no update.
    	if (areaLastUpdate != null && area.getLastUpdate() != null)
			return areaLastUpdate.before(area.getLastUpdate());
		return area.getLastUpdate() != null;
    }
}
