/*
 * Shows a full-width, untitled dialog with one text field, optionally prefilled with an earlier
 * comment, and reports the typed text to a registered callback when the right-hand button is
 * pressed. Callers construct it and call setListener before the user confirms; the left-hand
 * button closes it without any callback.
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

import com.quanenor.tma.taxifixy.R;

public class CommentDialog extends Dialog {

	Dialog dialog;
	EditText commentField;
	String comment;
	
	public CommentDialog(Context context, String comment) {
		super(context);
		dialog = this;
		this.comment = comment;
	}
	
        public interface CommentCallback {
		void onCommentEntered(String comment);
        }
        
        CommentCallback listener;
        
        public void setListener(CommentCallback listener) {
        	this.listener = listener;
        }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Feature requests must come before setContentView, because the platform rejects them once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_enter_comment);
		
	    final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
	    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().setAttributes(layoutParams);
	    getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));
	    
	    commentField = findViewById(R.id.comment_et);
	    // A null comment leaves the field as the layout defines it; otherwise the cursor goes
	    // after the last character so typing continues the existing text.
	    if (comment != null) {
	    	commentField.setText(comment);
	    	commentField.setSelection(comment.length());
	    }
	    
	    Button btn = findViewById(R.id.right_bottom_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The text is passed even when empty, and the dialog closes whether or not a
				// listener is set.
				if (CommentDialog.this.listener != null) {
					CommentDialog.this.listener.onCommentEntered(commentField.getText().toString());
				}
				dismiss();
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
