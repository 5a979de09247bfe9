/*
 * Collects a phone number in a full-width, untitled dialog, prefilling either a given number or,
 * when the application enables it, a dialling prefix. A text watcher keeps a leading plus sign
 * while the prefix option is on, and getPhoneNumber turns a field holding only that sign into an
 * empty string before the confirm button passes it to the callback. The left-hand button closes
 * the dialog without reporting anything.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

public class PhoneNumberDialog extends Dialog {

    private Dialog dialog;
    private EditText phoneField;

    private String phoneNumber;

    public PhoneNumberDialog(Context context, String phoneNumber) {
        super(context);
        dialog = this;
        this.phoneNumber = phoneNumber;
    }

    public interface PhoneNumberCallback {
        void onPhoneNumberEntered(String phoneNumber);
    }

    PhoneNumberCallback listener;

    public void setListener(PhoneNumberCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_enter_phone_number);

        final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(layoutParams);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));

        phoneField = findViewById(R.id.phone_number_et);

        // A null or empty number falls back to the prefix from App, or to an empty field when the
        // prefix option is off.
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneField.setText(App.getInstance().isShowPhonePrefix() ? App.getInstance().getPhonePrefix() : "");
        } else {
            phoneField.setText(phoneNumber);
        }

        // Placing the cursor after the last character lets the user type straight after the
        // prefilled number or prefix.
        phoneField.setSelection(phoneField.getText().length());

        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Inserting the sign re-runs this callback on the edited text, which now starts
                // with "+" and so ends the recursion. Example: typing 4 into an empty field yields
                // "+4"; an empty field is left as it is.
                if (App.getInstance().isShowPhonePrefix()
                        && editable.length() > 0
                        && !editable.subSequence(0, 1).toString().equals("+"))
                    editable.insert(0, "+");
            }
        });

        Button btn = findViewById(R.id.right_bottom_btn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String phoneNumber = getPhoneNumber();
                if (listener != null) {
                    listener.onPhoneNumberEntered(phoneNumber);
                    dismiss();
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

    /**
     * Returns the field text, except that a lone "+" left from the prefix counts as no number: "+"
     * returns "", while "+48" returns "+48".
     */
    private String getPhoneNumber() {
        String phoneNumber = phoneField.getText().toString();
        return phoneNumber.length() == 1 && phoneNumber.substring(0, 1).equals("+")
                ? ""
                : phoneNumber;
    }
}
