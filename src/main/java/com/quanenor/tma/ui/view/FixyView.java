/*
 * Shows a two-button tab switch: the button labelled with the app name is tab 2 and the tariff
 * button is tab 1. setSelectedTab gives the chosen button the pressed background and the other a
 * transparent one, then tells the listener.
 */
package com.quanenor.tma.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

public class FixyView extends LinearLayout {

	public interface OnTabSelectedListener {
		void onTabSelected(int tab);
	}

	private View tariffButton;
	private View fixyButton;

	private TextView fixyButtonText;

	private OnTabSelectedListener listener;
	/**
	 * Overwritten with 2 by the constructor before any listener can be set, so the initial
	 * selection is never reported.
	 */
	private int selectedTab = 1;

	public FixyView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// inflate view
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.view_fixy, this, true);

		// Fixy button
		fixyButton = findViewById(R.id.view_fixy_fixy_btn);
		fixyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectedTab(2);
			}
		});

		fixyButtonText = (TextView) findViewById(R.id.view_fixy_fixy_btn_tv);
		fixyButtonText.setText(App.getInstance().getAppName());

		// tariff button
		tariffButton = findViewById(R.id.view_fixy_tariff_btn);
		tariffButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectedTab(1);
			}
		});

		// set default selection
		setSelectedTab(2);
	}

	/**
	 * Any value other than 2 highlights the tariff button. The listener is notified on every call,
	 * even when the tab did not change.
	 */
	public void setSelectedTab(int tab) {
		selectedTab = tab;
		if (selectedTab == 2) {
			fixyButton.setBackground(ContextCompat.getDrawable(getContext(),
					R.drawable.background_second_pressed));
			tariffButton.setBackground(ContextCompat.getDrawable(getContext(),
					R.drawable.background_transparent_dark));
		} else {
			fixyButton.setBackground(ContextCompat.getDrawable(getContext(),
					R.drawable.background_transparent_dark));
			tariffButton.setBackground(ContextCompat.getDrawable(getContext(),
					R.drawable.background_second_pressed));
		}

		if (listener != null) {
			listener.onTabSelected(selectedTab);
		}
	}

	/**
	 * Passing null stops notifications.
	 */
	public void setListener(OnTabSelectedListener listener) {
		this.listener = listener;
	}

}
