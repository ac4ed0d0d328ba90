package com.vallenor.library.fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, outside the test run: launches it against the church's server stand-in (see
 * the README) and prints the rows that its list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		final FeedAreaFragment fragment = FeedListTest.fragment(FeedListTest.launch(null, null));
		for (int i = 0; i < fragment.getAdapter().getItemCount(); i++) {
			System.out.println(fragment.getAdapter().getItem(i).getTitle());
		}
	}
}
