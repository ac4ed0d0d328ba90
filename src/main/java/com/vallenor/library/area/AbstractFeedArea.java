package com.vallenor.library.area;

import com.vallenor.library.model.Church;
import com.vallenor.library.model.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An area whose entries are a feed on the church's server, one file a page:
 * feeds/&lt;area id&gt;/&lt;page&gt;.json with its entries. The first page gives the feed's lastUpdate.
 */
public abstract class AbstractFeedArea<I extends Entry, C extends Church> extends AbstractArea {
	protected final C church;
	private final List<I> entries = new ArrayList<>();
	private int loadedPages;
	private Date lastUpdate;

	protected AbstractFeedArea(C church, JSONObject json) throws JSONException {
		super(json);
		this.church = church;
	}

	protected abstract I createEntry(JSONObject json) throws JSONException;

	/**
	 * Appends the page's entries, unless that page is in already. A page past the last one is
	 * empty.
	 */
	public void loadEntries(int page) throws IOException, JSONException {
		final JSONObject feed;
		try {
			feed = Church.fetch(church.getServer() + "feeds/" + getId() + "/" + page + ".json");
		} catch (final FileNotFoundException e) {
			return;
		}
		final JSONArray items = feed.getJSONArray("entries");
		final List<I> pageEntries = new ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			pageEntries.add(createEntry(items.getJSONObject(i)));
		}
		if (page == 0) {
			lastUpdate = feed.has("lastUpdate") ? new Date(feed.getLong("lastUpdate")) : null;
		}
		if (page >= loadedPages) {
			entries.addAll(pageEntries);
			loadedPages = page + 1;
		}
	}

	/**
	 * The timestamp stays, so the next load can tell whether the feed changed.
	 */
	public void clearEntriesForRefresh() {
		entries.clear();
		loadedPages = 0;
	}

	public boolean isLoaded() {
		return loadedPages > 0;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public List<I> getEntries() {
		return entries;
	}
}
