package com.vallenor.library.fragment.general;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of a list of items.
 */
public abstract class AbstractViewHolder extends RecyclerView.ViewHolder {

	public AbstractViewHolder(@NonNull View itemView) {
		super(itemView);
	}
}
