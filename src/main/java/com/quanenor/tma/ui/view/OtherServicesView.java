/*
 * Shows optional extra services, each as a normal and an active button, and lets the user pick at
 * most one. The constructor hides services the App instance reports disabled. Tapping an enabled
 * one opens a ServiceDetailsDialog, and its submit or resign callback goes through updateMode,
 * which swaps button visibility and notifies the ModeListener. The chosen service code and its
 * text argument live in mode and modeArg.
 */
package com.quanenor.tma.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.dialog.ServiceDetailsDialog;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

public class OtherServicesView extends LinearLayout {
	
	/**
	 * Called after every updateMode with the new service code and argument.
	 */
	public interface ModeListener {
		void onModeChanged(int mode, String str);
	}

	/**
	 * Each pair stays null when its service is disabled; updateMode and updateSeparators treat
	 * null as disabled.
	 */
	private Button shoppingBtn, shoppingActiveBtn,
		medicinesBtn, medicinesActiveBtn,
		parcelBtn, parcelActiveBtn,
		premiumBtn, premiumActiveBtn;
	
	// 0 = no extra service, 1 = shopping, 2 = medicines, 3 = parcel, 4 = premium
	private int mode = 0;
	/**
	 * Holds text only for shopping or medicines; parcel and premium selections set it to empty.
	 */
	private String modeArg = "";

	private ModeListener listener;
	
	public OtherServicesView(final Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_other_services, this, true);
		
		if (App.getInstance().isShoppingEnabled()) {
			shoppingBtn = (Button) findViewById(R.id.shopping_btn);
			shoppingActiveBtn = (Button) findViewById(R.id.shopping_active_btn);
			OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap is accepted only with no service chosen or this same one, so an active
					// service can be reopened; any other choice gets a warning toast.
					if (mode == 0 || mode == 1) {
						// Passes the current argument, which is the empty string when nothing is
						// chosen.
						showServiceDialog(1, modeArg);
					} else {
						App.getInstance().showToast(R.string.service_only_one_warning);
					}
				}
			};
			shoppingBtn.setOnClickListener(listener);
			shoppingActiveBtn.setOnClickListener(listener);
		} else {
			findViewById(R.id.shopping_btn).setVisibility(View.GONE);
			findViewById(R.id.shopping_active_btn).setVisibility(View.GONE);
		}

		if (App.getInstance().isMedicinesEnabled()) {
			medicinesBtn = (Button) findViewById(R.id.medicines_btn);
			medicinesActiveBtn = (Button) findViewById(R.id.medicines_active_btn);
			OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mode == 0 || mode == 2) {
						showServiceDialog(2, modeArg);
					} else {
						App.getInstance().showToast(R.string.service_only_one_warning);
					}
				}
			};
			medicinesBtn.setOnClickListener(listener);
			medicinesActiveBtn.setOnClickListener(listener);
		} else {
			findViewById(R.id.medicines_btn).setVisibility(View.GONE);
			findViewById(R.id.medicines_active_btn).setVisibility(View.GONE);
		}

		if (App.getInstance().isParcelEnabled()) {
			parcelBtn = (Button) findViewById(R.id.parcel_btn);
			parcelActiveBtn = (Button) findViewById(R.id.parcel_active_btn);
			OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mode == 0 || mode == 3) {
						showServiceDialog(3, "");
					} else {
						App.getInstance().showToast(R.string.service_only_one_warning);
					}
				}
			};
			parcelBtn.setOnClickListener(listener);
			parcelActiveBtn.setOnClickListener(listener);
		} else {
			findViewById(R.id.parcel_btn).setVisibility(View.GONE);
			findViewById(R.id.parcel_active_btn).setVisibility(View.GONE);
		}

		if (App.getInstance().isPremiumEnabled()) {
			premiumBtn = (Button) findViewById(R.id.premium_btn);
			premiumActiveBtn = (Button) findViewById(R.id.premium_active_btn);
			OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mode == 0 || mode == 4) {
						showServiceDialog(4, "");
					} else {
						App.getInstance().showToast(R.string.service_only_one_warning);
					}
				}
			};
			premiumBtn.setOnClickListener(listener);
			premiumActiveBtn.setOnClickListener(listener);
		} else {
			findViewById(R.id.premium_btn).setVisibility(View.GONE);
			findViewById(R.id.premium_active_btn).setVisibility(View.GONE);
		}
		
		updateSeparators();
		// Sets the initial visibility; no listener is registered yet, so no callback fires here.
		updateMode(0, "");
	}

	private void showServiceDialog(int type, String str) {
		ServiceDetailsDialog dialog = new ServiceDetailsDialog(getContext(), type, str);
		dialog.setListener(new ServiceDetailsDialog.ServiceDetailsCallback() {
			@Override
			public void onServiceDetailsSubmitted(int type, String str) {
				// Parcel and premium need no text; shopping and medicines are selected only with
				// non-empty text, and empty text clears the choice to 0.
				if (type == 4) {
					updateMode(4, "");
				} else if (type == 3) {
					updateMode(3, "");
				} else {
					if (!TextUtils.isEmpty(str)) {
						updateMode(type, str);
					} else {
						updateMode(0, "");
					}
				}
			}
			
			@Override
			public void onResign() {
				// Resigning clears any choice, including the service the dialog was opened for.
				updateMode(0, "");
			}
		});
		dialog.show();
	}
	
	/**
	 * Stores the new mode, shows the active button of the chosen service and the normal button of
	 * every other enabled one, then notifies the listener.
	 */
	private void updateMode(int mode, String modeArg) {
		this.mode = mode;
		this.modeArg = modeArg;

		if (shoppingBtn != null && shoppingActiveBtn != null) {
			shoppingBtn.setVisibility(mode == 1 ? View.GONE : View.VISIBLE);
			shoppingActiveBtn.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
		}

		if (medicinesBtn != null && medicinesActiveBtn != null) {
			medicinesBtn.setVisibility(mode == 2 ? View.GONE : View.VISIBLE);
			medicinesActiveBtn.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
		}

		if (parcelBtn != null && parcelActiveBtn != null) {
			parcelBtn.setVisibility(mode == 3 ? View.GONE : View.VISIBLE);
			parcelActiveBtn.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
		}

		if (premiumBtn != null && premiumActiveBtn != null) {
			premiumBtn.setVisibility(mode == 4 ? View.GONE : View.VISIBLE);
			premiumActiveBtn.setVisibility(mode == 4 ? View.VISIBLE : View.GONE);
		}
		
		if (listener != null) {
			listener.onModeChanged(this.mode, this.modeArg);
		}
	}
	
	/**
	 * Runs once from the constructor; since the button fields are non-null exactly for enabled
	 * services, separator_1 shows when shopping and either medicines or parcel are enabled, and
	 * separator_2 when medicines and parcel both are.
	 */
	private void updateSeparators() {
		if (shoppingActiveBtn != null && (medicinesActiveBtn != null || parcelBtn != null)) {
			findViewById(R.id.separator_1).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.separator_1).setVisibility(View.GONE);
		}

		if (medicinesActiveBtn != null && parcelBtn != null) {
			findViewById(R.id.separator_2).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.separator_2).setVisibility(View.GONE);
		}
	}

	public int getMode() {
		return mode;
	}
	
	public void setListener(ModeListener listener) {
		this.listener = listener;
	}
}
