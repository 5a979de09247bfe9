/*
 * Asks for a discount key in a full-width, untitled dialog and hands a non-empty key to a
 * registered callback. setListener should be called before the confirm button is pressed; the
 * left-hand button closes the dialog without reporting anything.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

public class DiscountKeyDialog extends Dialog {

	Dialog dialog;
	EditText discountKeyField;
	
	public DiscountKeyDialog(Context context) {
		super(context);
		dialog = this;
	}
	
        public interface DiscountKeyCallback {
		void onDiscountKeyEntered(String key);
        }
        
        DiscountKeyCallback listener;
        
        public void setListener(DiscountKeyCallback listener) {
        	this.listener = listener;
        }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_enter_discount_key);
		
	    // The width change on the fetched attributes takes effect only once setAttributes writes
	    // them back below.
	    final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
	    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().setAttributes(layoutParams);
	    getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));
	    
	    discountKeyField = findViewById(R.id.discount_key_et);
	    
	    Button btn = findViewById(R.id.right_bottom_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String discountKey = discountKeyField.getText().toString();
				// An empty field shows a toast and leaves the dialog open so the user can retry;
				// any non-empty text, even whitespace only, is accepted because isEmpty checks
				// only for null or zero length.
				if (TextUtils.isEmpty(discountKey)) {
					App.getInstance().showToast(R.string.discount_key_cannot_be_empty);
				} else {
					if (listener != null) {
						listener.onDiscountKeyEntered(discountKey);
						dismiss();
					}
				}
			}
		});
		
		btn = findViewById(R.id.left_bottom_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
	}
}
