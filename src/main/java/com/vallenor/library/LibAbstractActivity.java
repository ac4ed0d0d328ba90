/*
 * Base activity of the library; what its activities share is a notice that there is no
 * connectivity, dismissed with OK.
 */
package com.vallenor.library;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the library's activities.
 */
public abstract class LibAbstractActivity extends AppCompatActivity {

	public void showNoConnectivityDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.no_connectivity_message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
