/*
 * Shows a full-width dialog with a place's text and an editable field prefilled from its city
 * value. Confirming writes the field back into that same Place and hands it to the listener; the
 * other button only closes the dialog. The listener can be set any time before the confirm click,
 * because the click handler reads the field only then.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.model.Place;

import com.quanenor.tma.taxifixy.R;

public class RefineAddressDialog extends Dialog {
	private Place address;
	private TextView addressView;
	private EditText buildingNumberView;
	private OnAddressConfirmListener listener;

	public RefineAddressDialog(Context context, Place address) {
		super(context);
		this.address = address;
	}

	/**
	 * Changes the Place given to the constructor rather than a copy, so the caller's object also
	 * sees the edited text.
	 */
	private Place buildAddress() {
		address.city = buildingNumberView.getText().toString();
		return address;
	}

	public void setListener(OnAddressConfirmListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_refine_address);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(
				params);
		getWindow().setBackgroundDrawable(
				ContextCompat.getDrawable(getContext(),
						R.drawable.dialog_background));
		addressView = (TextView) findViewById(R.id.address_tv);
		buildingNumberView = (EditText) findViewById(R.id.building_number_et);
		addressView.setText(address.toString());
		buildingNumberView.setText(address.city);
		// Puts the cursor after the prefilled text; address.city must be non-null here, as its
		// length is read.
		buildingNumberView.setSelection(address.city.length());
		Button button = (Button) findViewById(R.id.right_bottom_btn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onConfirm(buildAddress());
				}
				dismiss();
			}
		});
		button = (Button) findViewById(R.id.left_bottom_btn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}

	public static interface OnAddressConfirmListener {
		public void onConfirm(Place address);
	}
}
