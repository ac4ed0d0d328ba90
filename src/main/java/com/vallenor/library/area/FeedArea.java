package com.vallenor.library.area;

import com.vallenor.library.model.Church;
import com.vallenor.library.model.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feed area of the church, loaded page by page.
 */
public class FeedArea extends AbstractFeedArea<Entry, Church> implements AbstractArea.SupportsLoadMore {

	public FeedArea(Church church, JSONObject json) throws JSONException {
		super(church, json);
	}

	@Override
	protected Entry createEntry(JSONObject json) throws JSONException {
		return new Entry(json);
	}
}
