/*
 * Shows a feed area as plain text rows, one entry title per row, with the row at selectedPosition
 * marked activated. Loading comes from the parent classes; this class supplies the layout and the
 * adapter.
 */
package com.vallenor.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.vallenor.library.R;
import com.vallenor.library.area.FeedArea;
import com.vallenor.library.fragment.general.AbstractViewHolder;
import com.vallenor.library.fragment.general.ItemsAdapter;
import com.vallenor.library.model.Entry;

/**
 * A feed area's entries, a row each; the selected one shows activated.
 */
public class FeedAreaFragment extends AbstractPullToRefreshListAreaFragment<Entry, FeedArea, AbstractViewHolder, FeedAreaFragment> {

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passes fragment_feed to the parent's overload that takes a layout.
		return onCreateView(inflater, container, savedInstanceState, R.layout.fragment_feed);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected <VH extends AbstractViewHolder> ItemsAdapter<Entry, FeedArea, VH, FeedAreaFragment> createAdapter(
			Bundle savedInstanceState) {
		// The area's own entry list is the adapter's source, so newly loaded entries show only
		// once the adapter refreshes its copy. The raw cast fits the anonymous adapter to the
		// method's VH.
		return (ItemsAdapter) new ItemsAdapter<Entry, FeedArea, AbstractViewHolder, FeedAreaFragment>(area.getEntries()) {
			@NonNull
			@Override
			public AbstractViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				return new AbstractViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(android.R.layout.simple_list_item_activated_1, parent, false)) {
				};
			}

			@Override
			public void onBindViewHolder(@NonNull AbstractViewHolder holder, int position) {
				((TextView) holder.itemView).setText(getItem(position).getTitle());
				// Checked on each bind, so rebinding after selectEntry moves the highlight. When
				// indexOf returns -1, no row is activated.
				holder.itemView.setActivated(position == selectedPosition);
			}
		};
	}
}
