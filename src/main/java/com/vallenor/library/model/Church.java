/*
 * Holds a church read from its JSON: name, theme colour, update time and feed areas. Each area
 * gets a reference back to this church. read turns a whole stream into JSON, and fetch does the
 * same for a URL. getArea picks an area by id, or the home area.
 */
package com.vallenor.library.model;

import android.graphics.Color;

import com.vallenor.library.area.FeedArea;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/**
 * A church and its areas, as church.json on the church's server gives them.
 */
public class Church {
	private final String name;
	private final String server;
	private final int themeColor;
	private final Date lastUpdate;
	private final List<FeedArea> areas = new ArrayList<>();

	public Church(JSONObject json, String server) throws JSONException {
		this.server = server;
		name = json.getString("name");
		// parseColor takes forms such as #RRGGBB, and "#2E7D32" gives 0xFF2E7D32 with full alpha.
		themeColor = Color.parseColor(json.getString("themeColor"));
		lastUpdate = new Date(json.getLong("lastUpdate"));
		final JSONArray items = json.getJSONArray("areas");
		for (int i = 0; i < items.length(); i++) {
			areas.add(new FeedArea(this, items.getJSONObject(i)));
		}
	}

	public static JSONObject read(InputStream in) throws JSONException {
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token.
		return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
	}

	/**
	 * A missing file throws FileNotFoundException.
	 */
	public static JSONObject fetch(String url) throws IOException, JSONException {
		try (InputStream in = new URL(url).openStream()) {
			return read(in);
		}
	}

	/**
	 * The area with that id; null gives the home area.
	 */
	public FeedArea getArea(String id) {
		for (final FeedArea area : areas) {
			// A null id matches the first area flagged home. With no match, or no area flagged,
			// the result is null.
			if (id == null ? area.isHomeArea() : id.equals(area.getId())) {
				return area;
			}
		}
		return null;
	}

	public List<FeedArea> getAreas() {
		return areas;
	}

	public String getName() {
		return name;
	}

	public String getServer() {
		return server;
	}

	public int getThemeColor() {
		return themeColor;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}
}
