package com.vallenor.library.area;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An area of a church, as the church's data names it.
 */
public abstract class AbstractArea {

	/**
	 * An area whose entries come page by page: its list loads the next page at its end.
	 */
	public interface SupportsLoadMore {
	}

	private final String id;
	private final boolean homeArea;

	protected AbstractArea(JSONObject json) throws JSONException {
		id = json.getString("id");
		homeArea = json.optBoolean("home");
	}

	public String getId() {
		return id;
	}

	public boolean isHomeArea() {
		return homeArea;
	}
}
