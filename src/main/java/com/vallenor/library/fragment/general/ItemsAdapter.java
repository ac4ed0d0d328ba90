package com.vallenor.library.fragment.general;

import androidx.recyclerview.widget.RecyclerView;

import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.fragment.AbstractPullToRefreshListChurchFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a copy of its source, taken at each refresh, so loading into the source does not change
 * the rows before the load completes.
 */
public abstract class ItemsAdapter<I, A extends AbstractArea, VH extends AbstractViewHolder,
		F extends AbstractPullToRefreshListChurchFragment<I, A>> extends RecyclerView.Adapter<VH> {
	private final List<I> source;
	private List<I> items = new ArrayList<>();
	private boolean loaded;

	protected ItemsAdapter(List<I> source) {
		this.source = source;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Shows the source's items from position on, once page has loaded.
	 */
	public void refreshAdapter(int page, int position) {
		items = new ArrayList<>(source.subList(position, source.size()));
		loaded = true;
	}

	public I getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
