/*
 * Shows a modal spinner with an optional text line that the user cannot dismiss. setMessage can be
 * called before or after the dialog is shown: the text is stored in the field and also written to
 * the view once onCreate has found it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanenor.tma.taxifixy.R;

public class LoadingDialog extends Dialog {

    String message = null;
    TextView messageView = null;

    public LoadingDialog(Context context) {
        super(context);
    }

    /**
     * Before onCreate runs messageView is still null, so only the field is stored and onCreate
     * applies it later.
     */
    public void setMessage(String message) {
        this.message = message;
        if(this.messageView != null) {
            messageView.setText(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        // With cancel off, back presses and outside taps do not close the dialog, so the owner
        // must call dismiss.
        setCancelable(false);

        if(getWindow() != null) {
            getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_rounded));
        }

        messageView = (TextView)findViewById(R.id.dialog_progress_title);
        if(message != null) {
            messageView.setText(message);
        }

        findViewById(R.id.dialog_progress_iv)
                .startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_rotation));
    }
}
