package com.vallenor.library.view;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page once the last rows come near. It asks again only after the list grew,
 * so a last page that adds nothing ends the paging.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
	private static final int VISIBLE_THRESHOLD = 5;

	private final LinearLayoutManager layoutManager;
	private int currentPage;
	private int previousTotalItemCount;
	private boolean loading = true;

	public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	@Override
	public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
		final int totalItemCount = layoutManager.getItemCount();
		if (loading && totalItemCount > previousTotalItemCount) {
			loading = false;
			previousTotalItemCount = totalItemCount;
		}
		if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD > totalItemCount) {
			loading = true;
			onLoadMore(++currentPage, totalItemCount, view);
		}
	}

	public void resetState() {
		currentPage = 0;
		previousTotalItemCount = 0;
		loading = true;
	}

	public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
