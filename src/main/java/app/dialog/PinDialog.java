/*
 * Collects a PIN in a full-width dialog and hands the typed text to PinListener when the right
 * button is pressed; the left button closes it with no callback.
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

public class PinDialog extends Dialog {

    public interface PinListener {
        void onPinEntered(String pin);
    }

    private PinListener listener;

    public void setListener(PinListener listener) {
        this.listener = listener;
    }

    public PinDialog(Context context) {
        super(context);
    }

    private EditText pinField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pin);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));

        pinField = (EditText)findViewById(R.id.pin_et);

        Button rightBtn = (Button)findViewById(R.id.right_bottom_btn);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is passed exactly as typed, so an empty string reaches the listener if
                // nothing was entered. The listener runs before dismiss.
                if(listener != null) {
                    listener.onPinEntered(getPin());
                }
                dismiss();
            }
        });
        Button leftBtn = (Button)findViewById(R.id.left_bottom_btn);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Reads pinField, which is assigned only in onCreate, so this works only once the dialog has
     * been created.
     */
    private String getPin() {
        return pinField.getText().toString();
    }

}
