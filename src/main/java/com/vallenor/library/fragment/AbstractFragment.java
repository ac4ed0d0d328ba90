package com.vallenor.library.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.vallenor.library.LibAbstractActivity;
import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.model.Church;

/**
 * A fragment that shows an area of a church inside one of the library's activities.
 */
public abstract class AbstractFragment<A extends AbstractArea, ACT extends LibAbstractActivity> extends Fragment {
	protected A area;
	protected Church church;
	protected ACT activity;
	protected Context context;

	@SuppressWarnings("unchecked")
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		activity = (ACT) context;
	}

	public void setArea(A area) {
		this.area = area;
	}

	/**
	 * Added to its activity and not on its way out.
	 */
	public boolean isLiveFragment() {
		return isAdded() && !isRemoving();
	}

	public Church getChurch() {
		return church;
	}

	public A getArea() {
		return area;
	}
}
