/*
 * Takes a code in a full-width, untitled dialog and routes it to one of three callbacks: a scan
 * request, a voucher code or an account code. The confirm button tells the two codes apart by
 * length alone, and the left-hand button closes the dialog without reporting anything.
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

import androidx.core.content.ContextCompat;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

public class VoucherAccountDialog extends Dialog {

	private EditText qrCodeField;
	
	public VoucherAccountDialog(Context context) {
		super(context);
	}
	
    public interface VoucherAccountCallback {
        void onVoucherCodeEntered(String code);
        void onAccountCodeEntered(String code);
        void onScanRequested();
    }
        
    private VoucherAccountCallback listener;
        
    public void setListener(VoucherAccountCallback listener) {
        this.listener = listener;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_enter_voucher_account);
		
	    final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
	    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().setAttributes(layoutParams);
	    getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));
	    
	    Button btn = findViewById(R.id.scan_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The dialog closes right after the scan request, whether or not a listener is
				// set.
				if (listener != null) {
					listener.onScanRequested();
				}
				dismiss();
			}
		});
	    
	    qrCodeField = (EditText) findViewById(R.id.qr_code_et);
	    
	    btn = findViewById(R.id.right_bottom_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String qrCode = qrCodeField.getText().toString();
				// Exactly 16 characters mean a voucher and any other non-empty length an account
				// code; for example a 16-character entry goes to onVoucherCodeEntered and an
				// 8-character one to onAccountCodeEntered. The characters themselves are not
				// checked.
				if (qrCode.length() == 16) {
					if (listener != null) {
						listener.onVoucherCodeEntered(qrCode);
					}
					dismiss();
				} else if (qrCode.length() > 0) {
					if (listener != null) {
						listener.onAccountCodeEntered(qrCode);
					}
					dismiss();
				} else {
					// Only an empty field reaches this branch; the toast appears and the dialog
					// stays open.
					App.getInstance().showToast(R.string.qr_code_is_incorrect);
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
