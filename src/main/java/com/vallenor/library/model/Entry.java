package com.vallenor.library.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of a feed. Entries are the same when their ids are, so one survives a reload.
 */
public class Entry {
	private final String id;
	private final String title;

	public Entry(JSONObject json) throws JSONException {
		id = json.getString("id");
		title = json.getString("title");
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Entry && id.equals(((Entry) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
