/*
 * Lets the ListView grow to the summed height of its rows, capped at maxHeight. The height is
 * recomputed during drawing whenever the item count changes.
 */
package com.quanenor.tma.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

public class ExpandedListView extends ListView {

	private int lastCount = 0;

	/**
	 * Cap in pixels; stays 2000 until setMaxHeight supplies a value.
	 */
	private int maxHeight = 2000;
	boolean maxHeightSet;

	public ExpandedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateHeight() {

		Adapter listAdapter = getAdapter();

		int totalHeight = 0;
		int desiredWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, this);
			listItem.measure(desiredWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			totalHeight += listItem.getMeasuredHeight();
		}

		// Example: three 50 px rows with 2 px dividers give 150, plus 3 + 10 = 163, plus 2 × 2 =
		// 167 px, then the cap applies.
		if (listAdapter.getCount() > 0) {
			// add the item count plus 10 pixels
			totalHeight += listAdapter.getCount() + 10;
		}

		// add dividers
		totalHeight += (getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));

		// set the adjusted height
		if (totalHeight > maxHeight) {
			totalHeight = maxHeight;
		}

		ViewGroup.LayoutParams newParams = getLayoutParams();
		newParams.height = totalHeight;
		setLayoutParams(newParams);

		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only a change in count triggers a resize, so rows that change height at the same count
		// keep the old height.
		if (getCount() != lastCount) {
			lastCount = getCount();

			updateHeight();
		}

		super.onDraw(canvas);
	}

	public void setMaxHeight(int maxHeight) {

		// Only the first call takes effect; later calls are ignored.
		if (maxHeightSet) {
			return;
		}

		this.maxHeight = maxHeight;

		maxHeightSet = true;
	}
}
