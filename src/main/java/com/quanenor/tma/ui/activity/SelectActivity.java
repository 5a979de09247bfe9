/*
 * Start screen for choosing between the basic and advanced order forms. Each button stores its
 * mode number in App and then opens the matching main screen.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

public class SelectActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Applies the same app-wide orientation and hotel-mode window flags as the other screens,
		// before setContentView.
		if (App.getInstance().isScreenOrientationSensor()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		if (App.getInstance().hasHotelMode()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		setContentView(R.layout.activity_select);
		
		Button basicFormBtn = (Button) findViewById(R.id.basic_btn);
		basicFormBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode 1 goes with MainActivity and mode 2 with MainAdvancedActivity. The mode is
				// stored before the screen starts, and CLEAR_TOP reuses an instance already in the
				// task instead of adding another.
				App.getInstance().setSelectedMode(1);
				startActivity(new Intent(SelectActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		});
		
		Button advancedFormBtn = (Button) findViewById(R.id.advanced_btn);
		advancedFormBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().setSelectedMode(2);
				startActivity(new Intent(SelectActivity.this, MainAdvancedActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
