package com.vallenor.library.util;

import android.os.Bundle;

import com.vallenor.library.area.FeedArea;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.Entry;

/**
 * Finds the entry that a launch names with XTRA_ENTRY_ID among the church's loaded entries.
 */
public class EntryHelper {
	public static final String XTRA_ENTRY_ID = "com.vallenor.XTRA_ENTRY_ID";

	public Entry getEntryFromIntent(Church church, Bundle extras) {
		final String id = extras.getString(XTRA_ENTRY_ID);
		for (final FeedArea area : church.getAreas()) {
			for (final Entry entry : area.getEntries()) {
				if (entry.getId().equals(id)) {
					return entry;
				}
			}
		}
		return null;
	}
}
