package com.vallenor.library.fragment;

import android.content.Context;
import android.os.Bundle;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.area.AbstractFeedArea;
import com.vallenor.library.fragment.general.AbstractViewHolder;
import com.vallenor.library.model.Entry;
import com.vallenor.library.util.EntryHelper;
import com.vallenor.library.util.ListItemsLoaderAsyncTask;

/**
 * The list of a feed area of the activity's church: the area that the arguments name with
 * XTRA_AREA_ID, else the home area. The fragment is retained, so its list outlives the activity.
 */
public abstract class AbstractPullToRefreshListAreaFragment<I extends Entry, A extends AbstractFeedArea<I, ?>,
		VH extends AbstractViewHolder, F extends AbstractPullToRefreshListAreaFragment<I, A, VH, F>>
		extends AbstractPullToRefreshListChurchFragment<I, A> {
	public static final String XTRA_AREA_ID = "com.vallenor.XTRA_AREA_ID";

	protected final EntryHelper entryHelper = new EntryHelper();

	@SuppressWarnings("unchecked")
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (church == null) {
			church = ((ChurchActivity) context).church;
			setArea((A) church.getArea(getArguments().getString(XTRA_AREA_ID)));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	/**
	 * Scrolls to the entry and shows it selected.
	 */
	public void selectEntry(Entry entry) {
		selectedPosition = area.getEntries().indexOf(entry);
		adapter.notifyDataSetChanged();
		mRecyclerView.scrollToPosition(selectedPosition);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected <L extends AbstractPullToRefreshListChurchFragment<I, A>> ListItemsLoaderAsyncTask<I, A, L> createLoader(
			int page) {
		return (ListItemsLoaderAsyncTask) new FeedAreaItemsLoaderAsyncTask<I, A, F>((F) this, page);
	}
}
