/*
 * Drives a vertically scrolling RecyclerView list inside a SwipeRefreshLayout, whose adapter a
 * subclass supplies and whose pages are each fetched by a ListItemsLoaderAsyncTask that reports
 * back through onItemsLoadComplete. The view is built by the onCreateView overload that takes a
 * layout id; onActivityCreated then restores any bundle state and starts loading. Pull-to-refresh
 * reloads page 0, and for areas or fragments marked SupportsLoadMore, scrolling near the end loads
 * further pages. Starting a loader cancels the previous one, so one result at a time comes back.
 * Scroll state and background color are saved on pause, on view destruction, before paging and
 * into the instance bundle, then put back once after the next completed load.
 */
package com.vallenor.library.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vallenor.library.LibAbstractActivity;
import com.vallenor.library.R;
import com.vallenor.library.analytics.Stats;
import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.area.AbstractFeedArea;
import com.vallenor.library.fragment.general.AbstractViewHolder;
import com.vallenor.library.fragment.general.ItemsAdapter;
import com.vallenor.library.util.BannerHelper;
import com.vallenor.library.util.DeviceUtil;
import com.vallenor.library.util.ListItemsLoaderAsyncTask;
import com.vallenor.library.view.EndlessRecyclerViewScrollListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.WeakHashMap;

public abstract class AbstractPullToRefreshListChurchFragment<I, A extends AbstractArea>
		extends AbstractFragment<A, LibAbstractActivity> {
	private static final boolean DEBUG = false;
	private static final String TAG = AbstractPullToRefreshListChurchFragment.class.getSimpleName();

	/**
	 * Bundle keys under which saveListState writes, and restoreState reads, the layout manager
	 * state and the background color.
	 */
	private static final String SAVEDSTATE_RECYCLER = "SAVEDSTATE_RECYCLER";

	private static final String SAVEDSTATE_BGCOLOR = "SAVEDSTATE_BGCOLOR";

	public RecyclerView mRecyclerView;

	/**
	 * Keys are held weakly, so an entry can disappear once its key string is no longer referenced
	 * elsewhere, and getCachedBitmap may then return null for a URL added earlier.
	 */
	private WeakHashMap<String, Bitmap> mBitmapCache = new WeakHashMap<>();

	protected SwipeRefreshLayout swipeRefresh;

	protected EndlessRecyclerViewScrollListener scrollListener;

	private RecyclerView.RecycledViewPool mRecycledViewPool;

	/**
	 * Layout manager state waiting to be applied; restoreListState nulls it after use, which is
	 * how hasStoredState tells that a restore is still due.
	 */
	private Parcelable mSavedListState;
	/**
	 * Last color passed to setBackgroundColor or read from the bundle, saved and restored together
	 * with the list state.
	 */
	private int mSavedBgColor;

	protected BannerHelper bannerHelper;

	protected LinearLayoutManager layoutManager;
	
	protected ItemsAdapter<I, A, ? extends AbstractViewHolder, ? extends AbstractPullToRefreshListChurchFragment<I, A>> adapter;
	
	/**
	 * Set only by a pull-to-refresh made while online, so that a failed load of that refresh shows
	 * the not-updated snackbar; cleared after every completed load.
	 */
	private boolean refreshContent;

	/**
	 * True when the last loader ended with errors or was cancelled by onStop; it makes
	 * startLoading fetch again instead of reusing loaded adapter data, and makes onResume restart
	 * loading.
	 */
	boolean retryPending;
	
	/**
	 * Main-looper handler that exists only between onAttach and onDetach; frozeListing posts
	 * through it.
	 */
	private Handler mHandler;

	/**
	 * The loader currently in flight, or null; it is cleared when its result reaches
	 * onItemsLoadComplete and in onStop.
	 */
	protected ListItemsLoaderAsyncTask<I, A, ?> itemsLoader = null;

	/**
	 * NO_POSITION means no selection. The feed loader reads this to reselect an entry after loading.
	 */
	protected int selectedPosition = RecyclerView.NO_POSITION;

	private CollapsingToolbarLayout collapsingToolbarLayout;

	/**
	 * Pins the collapsing toolbar by clearing its scroll flags; layout params are written back
	 * only when the flags actually change, so repeated calls do not request a new layout.
	 */
	private void disableScroll() {
		AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams)
				collapsingToolbarLayout.getLayoutParams();
		if (toolbarLayoutParams.getScrollFlags() != 0) {
			toolbarLayoutParams.setScrollFlags(0);
			collapsingToolbarLayout.setLayoutParams(toolbarLayoutParams);
		}
	}

	/**
	 * Lets the toolbar scroll away and collapse, again writing layout params only when the flags
	 * differ from SCROLL plus EXIT_UNTIL_COLLAPSED.
	 */
	private void enableScroll() {
		AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams)
				collapsingToolbarLayout.getLayoutParams();
		if (toolbarLayoutParams.getScrollFlags() != (AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
				AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED)) {
			toolbarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
					AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
			collapsingToolbarLayout.setLayoutParams(toolbarLayoutParams);
		}
	}

	/**
	 * If the adapter already holds loaded data and no retry is due, it reports a successful page 0
	 * load at once without fetching; otherwise it fetches page 0.
	 */
	private void startLoading() {
		if (adapter != null && adapter.isLoaded() && !retryPending) {
			onItemsLoadComplete(true, 0);
		} else {
			retryPending = false;
			startLoader(0);
			
			// Rows already shown take the saved state now. An empty list leaves it to
			// onItemsLoadComplete, as its first layout would drop it.
			if (hasStoredState() && adapter != null && adapter.getItemCount() > 0) {
				// Restore Listing State
				restoreListState();
			}
		}
	}

	/**
	 * Applies the saved scroll state and background color once; the state is dropped even when
	 * there is no layout manager, so it is never applied twice.
	 */
	protected void restoreListState() {
		if (mSavedListState != null) {
			if (layoutManager != null) {
				layoutManager.onRestoreInstanceState(mSavedListState);
				if (swipeRefresh != null) {
					swipeRefresh.setBackgroundColor(mSavedBgColor);
				}
			}
			mSavedListState = null;
		}
	}

	public void addCachedBitmap(String url, Bitmap slideshowImg) {
		mBitmapCache.put(url, slideshowImg);
	}

	protected abstract <VH extends AbstractViewHolder> ItemsAdapter<I, A, VH, ? extends AbstractPullToRefreshListChurchFragment<I, A>> createAdapter(
			Bundle savedInstanceState);

	/**
	 * Reuses the current manager only when its class is exactly LinearLayoutManager, so an
	 * instance of a subclass is replaced by a new vertical LinearLayoutManager.
	 */
	protected LinearLayoutManager createLayoutManager() {
		if (layoutManager != null && LinearLayoutManager.class.equals(layoutManager.getClass())) {
			return layoutManager;
		}

		final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		return layoutManager;
	}

	/**
	 * Waits for the next layout pass, when row sizes are known: a list that can scroll neither up
	 * nor down pins the toolbar, and any other list lets it collapse. The listener removes itself,
	 * so each call decides once.
	 */
	public void checkScrollAvailable() {
		if (collapsingToolbarLayout != null && mRecyclerView != null) {
			mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					mRecyclerView.removeOnLayoutChangeListener(this);
					if (!mRecyclerView.canScrollVertically(1) && !mRecyclerView.canScrollVertically(-1)) {
						disableScroll();
					} else {
						enableScroll();
					}
				}
			});
		}
	}

	/**
	 * The cast assumes this fragment is of the loader's fragment type F; generics erasure means it
	 * is not checked at run time.
	 */
	@SuppressWarnings("unchecked")
	protected <F extends AbstractPullToRefreshListChurchFragment<I, A>> ListItemsLoaderAsyncTask<I, A, F> createLoader(
			int page) {
		return new ListItemsLoaderAsyncTask<>((F)
				this, page);
	}

	/**
	 * Cancels any unfinished loader first so only the new one reports back, and only logs a
	 * failure to cancel. For page 0 it also clears a feed area's entries before reloading them.
	 */
	protected void startLoader(final int page) {
		try {
			if (itemsLoader != null && itemsLoader.getStatus() != AsyncTask.Status.FINISHED)
				itemsLoader.cancel(true);
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(true);
		}
		if (page == 0 && area instanceof AbstractFeedArea<?,?>) {
			((AbstractFeedArea<?,?>) area).clearEntriesForRefresh();
		}
		retryPending = false;
		itemsLoader = createLoader(page);
		itemsLoader.execute();
	}

	/**
	 * Needs both swipeRefresh and layoutManager; if either is missing, neither pull-to-refresh nor
	 * paging is wired up.
	 */
	protected void setupListeners() {
		if (swipeRefresh != null && layoutManager != null) {
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					if (isAdded()) {
						// When offline, a failed load is reported only to stop the spinner;
						// refreshContent stays false, so no snackbar follows the dialog.
						if (DeviceUtil.isOnline(context)) {
							refreshContent = true;
							startLoader(0);
						} else {
							activity.showNoConnectivityDialog();
							onItemsLoadComplete(false, 0);
						}
					}
				}
			});

			// Paging is wired only when the area or this fragment implements SupportsLoadMore.
			if (area instanceof AbstractArea.SupportsLoadMore ||
					AbstractPullToRefreshListChurchFragment.this instanceof AbstractArea.SupportsLoadMore) {
				// A new page is skipped only while a feed area's loader is running. Otherwise the
				// first fully visible row is anchored, and loadMore saves the layout state so that
				// onItemsLoadComplete can return the list to it.
				scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
					@Override
					public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
						// Skip loading only when both apply:
						// 1. There is a loader running
						// 2. The area is an AbstractFeedArea
						if (!(AbstractPullToRefreshListChurchFragment.this.area instanceof AbstractFeedArea<?,?>) ||
								itemsLoader == null || itemsLoader.getStatus() != AsyncTask.Status.RUNNING) {
							
							// Remember where was the last visible View before loading new Items
							int firstVisItemPos = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
									.findFirstCompletelyVisibleItemPosition();
							
							// Keep that item as the first visible one while new items load
							mRecyclerView.getLayoutManager().scrollToPosition(firstVisItemPos);
							
							// Load more Items
							loadMore(page);
						}
					}
				};
				mRecyclerView.addOnScrollListener(scrollListener);
			}
		}
	}

	/**
	 * Freezes the list on the main thread until onItemsLoadComplete unfreezes it; it relies on
	 * mHandler, which is set only between onAttach and onDetach.
	 */
	public void frozeListing() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mRecyclerView != null) {
					mRecyclerView.setLayoutFrozen(true);
				}
			}
		});
	}

	/**
	 * Always keeps the state in mSavedListState for a later restore by this instance; a non-null
	 * bundle also receives that state and the color.
	 */
	protected void saveListState(Bundle outState) {
		if (layoutManager != null) {
			mSavedListState = layoutManager.onSaveInstanceState();

			if (outState != null) {
				outState.putParcelable(SAVEDSTATE_RECYCLER, mSavedListState);
				outState.putInt(SAVEDSTATE_BGCOLOR, mSavedBgColor);
			}
		}
	}

	public ItemsAdapter<I, A, ? extends AbstractViewHolder, ? extends AbstractPullToRefreshListChurchFragment<I, A>> getAdapter() {
		return adapter;
	}

	public BannerHelper getBannerHelper() {
		return bannerHelper;
	}

	public Bitmap getCachedBitmap(String key) {
		return mBitmapCache.get(key);
	}

	public boolean hasStoredState() {
		return layoutManager != null && mSavedListState != null;
	}

	/**
	 * Saves the scroll position first so that the load's completion restores it, then fetches the
	 * given page.
	 */
	public void loadMore(int currPage) {
		saveListState(null);
		startLoader(currPage);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no church, nothing is restored and no load starts.
		if (church == null) {
			return;
		}

		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}

		startLoading();
	}	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mHandler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
	}

	/**
	 * Not an override: subclasses call it from their own onCreateView with a layout holding
	 * swipe_refresh, collapsing_toolbar and itemsRecyclerView, and only the recycler view is used
	 * without a null check.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutResId) {
		final View root = inflater.inflate(layoutResId, container, false);
		bannerHelper = new BannerHelper(activity);
				
		swipeRefresh = root.findViewById(R.id.swipe_refresh);
		collapsingToolbarLayout = root.findViewById(R.id.collapsing_toolbar);
		mRecyclerView = root.findViewById(R.id.itemsRecyclerView);
		mRecyclerView.setHasFixedSize(true);

		layoutManager = createLayoutManager();
		if (layoutManager != null) {
			mRecyclerView.setLayoutManager(layoutManager);
		}

		// The first view's pool is kept and handed to each recreated RecyclerView, so recycled
		// view holders carry over when the view is rebuilt.
		if (mRecycledViewPool != null) {
			mRecyclerView.setRecycledViewPool(mRecycledViewPool);
		} else {
			mRecycledViewPool = mRecyclerView.getRecycledViewPool();
		}

		// The adapter outlives the view, so a recreated view gets the same adapter and the data it
		// already loaded.
		if (adapter == null) {
			adapter = createAdapter(savedInstanceState);
		}

		if (adapter != null && mRecyclerView.getAdapter() != adapter) {
			mRecyclerView.setAdapter(adapter);
		}

		setupListeners();

		if (church != null && swipeRefresh != null) {
			swipeRefresh.setColorSchemeColors(church.getThemeColor());
		}

		return root;
	}
	
	/**
	 * Cancels the loader, keeps the scroll state for the next view, and detaches the layout
	 * manager, because createLayoutManager reuses it and RecyclerView refuses a manager that is
	 * still attached to another view.
	 */
	@Override
	public void onDestroyView() {
		try {
			if (itemsLoader != null && itemsLoader.getStatus() != AsyncTask.Status.FINISHED) {
				itemsLoader.cancel(true);
			}
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
		
		saveListState(null);
		
		mRecyclerView.setLayoutManager(null);
		
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() {
		mHandler = null;
		super.onDetach();
	}

	/**
	 * Ignored unless swipeRefresh exists and the fragment is live. retryPending takes the loader's
	 * error flag, so an erroneous load is retried by the next startLoading or onResume instead of
	 * showing a snackbar.
	 */
	public void onItemsLoadComplete(boolean success, int page) {
		if (swipeRefresh != null && isLiveFragment()) {
			if(itemsLoader != null){
				retryPending = itemsLoader.hasErrors();				
				itemsLoader = null;
			}
			if (success) {
				if (page == 0 && scrollListener != null) {
					scrollListener.resetState();
				}
				if (adapter != null) {
					checkScrollAvailable();
					adapter.refreshAdapter(page, 0);
					adapter.notifyDataSetChanged();
				}
			} else if (!retryPending){
				// Only a failed pull-to-refresh with no retry pending shows the snackbar.
				if (refreshContent) {
					Snackbar.make(getView(), R.string.area_not_updated_snack_message, Snackbar.LENGTH_LONG).show();
				}
			}
			refreshContent = false;
			// Undoes frozeListing whatever the outcome was.
			mRecyclerView.setLayoutFrozen(false);
			swipeRefresh.setRefreshing(false);
			
			// A position saved before the load, for example by loadMore, is applied after the new
			// rows are bound.
			if (hasStoredState()) {
				// Restore Listing State
				restoreListState();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState(null);
	}

	@Override
	public void onResume() {
		// A load that onStop cancelled, or that ended with errors, restarts here before the
		// fragment resumes.
		if (retryPending) {
			startLoading();
		}
		
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		saveListState(outState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (area != null) {
			Stats.logArea(church, area);
		}
	}
	
	@Override
	public void onStop() {
		// An unfinished load is cancelled and flagged for retry on resume; the reference is
		// dropped in every case.
		if (itemsLoader != null &&
				itemsLoader.getStatus() != AsyncTask.Status.FINISHED) {
			itemsLoader.cancel(true);
			retryPending = true;
		}
		itemsLoader = null;
		
		super.onStop();
	}
	
	/**
	 * Expects a bundle written by saveListState; missing keys give a null state and a color of 0.
	 */
	protected void restoreState(
    		Bundle savedInstanceState) {
    	mSavedListState = savedInstanceState.getParcelable(SAVEDSTATE_RECYCLER);
    	mSavedBgColor = savedInstanceState.getInt(SAVEDSTATE_BGCOLOR);
    }
	
	@Override
	public void setArea(A area) {
		super.setArea(area);
		if (this.area != null) {
			Stats.logArea(church, this.area);
		}
	}

	/**
	 * Records the color so it is saved and restored with the list state; swipeRefresh must already
	 * exist.
	 */
	public void setBackgroundColor(@ColorInt int color) {
		swipeRefresh.setBackgroundColor(color);
		mSavedBgColor = color;
	}
}
