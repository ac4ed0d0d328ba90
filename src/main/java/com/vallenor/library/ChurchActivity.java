package com.vallenor.library;

import android.os.Bundle;

import com.vallenor.library.fragment.FeedAreaFragment;
import com.vallenor.library.model.Church;

import org.json.JSONException;

/**
 * The app's start. Shows the feed of the area that the launch names with
 * "com.vallenor.XTRA_AREA_ID", else the church's home area. The launch's extras are the
 * fragment's arguments.
 */
public class ChurchActivity extends LibAbstractActivity {

	/**
	 * The church shipped with the app, until its server has a newer one.
	 */
	public Church church;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first: a fragment that the activity's state brings back takes it when attached.
		try {
			church = new Church(Church.read(getResources().openRawResource(R.raw.church)),
					getString(R.string.church_server_url));
		} catch (final JSONException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate(savedInstanceState);
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			showArea();
		}
	}

	/**
	 * Shows the area anew with the church that its server just gave. The list that found the
	 * change goes no further: the new fragment loads it.
	 */
	public boolean refreshChurch() {
		showArea();
		return false;
	}

	private void showArea() {
		final Bundle extras = getIntent().getExtras();
		final FeedAreaFragment fragment = new FeedAreaFragment();
		fragment.setArguments(extras != null ? extras : new Bundle());
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}
}
