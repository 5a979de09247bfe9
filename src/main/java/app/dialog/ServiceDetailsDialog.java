/*
 * Shows the details step for a chosen service type in a full-width, untitled dialog. The
 * constructor stores the type and any earlier details; onCreate binds the views and then calls
 * updateFields, which picks the title and decides whether an editable list field or a read-only
 * message from App is visible. Submitting reports the type together with the field's current text,
 * and the resign button calls onResign; both close the dialog afterwards, with or without a
 * listener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

public class ServiceDetailsDialog extends Dialog {

	private Dialog dialog;
	private EditText detailsField;
	private TextView titleView, parcelDetailsView;
	private int serviceType;
	private String details;
	
	public ServiceDetailsDialog(Context context, int serviceType, String details) {
		super(context);
		dialog = this;
		this.serviceType = serviceType;
		this.details = details;
	}
	
    public interface ServiceDetailsCallback {
    	void onServiceDetailsSubmitted(int serviceType, String details);
    	void onResign();
    }
        
    ServiceDetailsCallback listener;
        
    public void setListener(ServiceDetailsCallback listener) {
        this.listener = listener;
    }

    /**
     * Types 1 and 2 show the editable field with their own hint and the stored details, a null or
     * empty value becoming ""; types 3 and 4 hide the field and show a message text instead. Any
     * other type changes nothing, leaving the layout's defaults.
     */
    private void updateFields() {
    	switch (serviceType) {
    	case 1:
    		titleView.setText(R.string.shopping);
    		detailsField.setHint(R.string.shopping_list);
    		detailsField.setText(!TextUtils.isEmpty(details) ? details : "");
    		parcelDetailsView.setVisibility(View.GONE);
    		detailsField.setVisibility(View.VISIBLE);
    		break;
    	case 2:
    		titleView.setText(R.string.medicines);
    		detailsField.setHint(R.string.medicines_list);
    		detailsField.setText(!TextUtils.isEmpty(details) ? details : "");
    		parcelDetailsView.setVisibility(View.GONE);
    		detailsField.setVisibility(View.VISIBLE);
    		break;
    	case 3:
    		titleView.setText(R.string.parcel);
    		parcelDetailsView.setText(App.getInstance().getPremiumMessage());
    		parcelDetailsView.setVisibility(View.VISIBLE);
    		detailsField.setVisibility(View.GONE);
    		break;
    	case 4:
    		titleView.setText(R.string.premium);
    		parcelDetailsView.setText(App.getInstance().getParcelMessage());
    		parcelDetailsView.setVisibility(View.VISIBLE);
    		detailsField.setVisibility(View.GONE);
    		break;
    	}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_enter_service_details);
		
	    final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
	    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().setAttributes(layoutParams);
	    getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));
	    
	    titleView = (TextView) findViewById(R.id.title_tv);
	    parcelDetailsView = (TextView) findViewById(R.id.parcel_details_tv);
	    detailsField = (EditText) findViewById(R.id.details_et);
	    
	    findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (listener != null) {
					// For types 3 and 4 the hidden field still supplies its text, which is
					// whatever the layout holds, since updateFields does not set it for those
					// types.
					listener.onServiceDetailsSubmitted(serviceType, detailsField.getText().toString());
				}
				dismiss();
			}
		});
	    
	    findViewById(R.id.resign_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (listener != null) {
					listener.onResign();
				}
				dismiss();
			}
		});
	    
	    // Runs last because it needs the three views found above; calling it earlier would
	    // dereference null fields.
	    updateFields();
	}
}
