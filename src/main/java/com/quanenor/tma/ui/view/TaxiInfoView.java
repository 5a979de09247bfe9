/*
 * Info panel with close and select controls; both hide the panel and report the selectedTaxi field
 * to a TaxiInfoListener, and the panel starts hidden after inflation.
 */
package com.quanenor.tma.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanenor.tma.taxifixy.R;

import model.TaxiInfo;

public class TaxiInfoView extends LinearLayout {

	private TextView carText, tariffText;
	private View infoPanel;
	
	public interface TaxiInfoListener {
		public void onTaxiSelected(TaxiInfo taxi);
		public void onTaxiClosed(TaxiInfo taxi);
	}
	
	/**
	 * Optional; with none set, close and select only hide the panel.
	 */
	private TaxiInfoListener listener = null;
	/**
	 * Passed unchanged to both callbacks and may be null.
	 */
	private TaxiInfo selectedTaxi = null;
	
	public TaxiInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_taxi_info, this, true);

        infoPanel = findViewById(R.id.view_taxi_info);
        infoPanel.setVisibility(GONE);

        carText = (TextView) findViewById(R.id.car_tv);
        tariffText = (TextView) findViewById(R.id.tariff_tv);

        findViewById(R.id.close_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
        findViewById(R.id.select_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select();
			}
		});
	}
	
	public void close() {
		infoPanel.setVisibility(View.GONE);
		if (listener != null) {
			listener.onTaxiClosed(selectedTaxi);
		}
	}

	/**
	 * Reports the selection first and then the close, so a listener gets onTaxiClosed after every
	 * close or select.
	 */
	public void select() {
		infoPanel.setVisibility(View.GONE);
		if (listener != null) {
			listener.onTaxiSelected(selectedTaxi);
			listener.onTaxiClosed(selectedTaxi);
		}
	}

	public void setListener(TaxiInfoListener listener) {
		this.listener = listener;
	}
}
