/*
 * Shows an optional title and message with up to two buttons, each running an optional
 * DialogInterface.OnClickListener and then dismissing. The setters store button texts and
 * listeners, and onCreate applies them, so the setters must be called before the dialog is first
 * shown. The left button and its separator are shown only when a negative listener is set.
 * Cancelling the dialog also fires the negative listener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanenor.tma.taxifixy.R;

public class MessageDialog extends Dialog {
    /**
     * A null title or content hides the matching TextView in onCreate.
     */
    String title;
    String content;
    /**
     * Refers to the dialog inside the anonymous listeners, where this would mean the listener
     * object.
     */
    Dialog self = this;

    /**
     * OnClickListener here is DialogInterface.OnClickListener, inherited through Dialog.
     */
    OnClickListener positiveListener = null;
    OnClickListener negativeListener = null;

    CharSequence positiveText = null;
    CharSequence negativeText = null;

    public MessageDialog(Context context, String title, String content) {
        super(context);

        this.title = title;
        this.content = content;
    }

    /**
     * text is a string resource id that is resolved at once with getText; a null listener later
     * hides the left button even when text is given.
     */
    public void setNegativeButton(int text, OnClickListener listener) {
        this.negativeListener = listener;
        //-- узнаём текст переданного ресурса и сохраняем его
        negativeText = self.getContext().getText(text).toString();
    }

    public void setPositiveButton(int text, OnClickListener listener) {
        this.positiveListener = listener;
        //-- узнаём текст переданного ресурса и сохраняем его
        positiveText = self.getContext().getText(text).toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_base);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));

        //-- устанавливаем заголовок окна

        TextView tvTitle = (TextView) findViewById(R.id.dialog_base_title);
        if (title != null) {
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        TextView tvContent = (TextView) findViewById(R.id.dialog_base_content);
        if (content != null) {
            tvContent.setText(content);
        } else {
            tvContent.setVisibility(View.GONE);
        }

        Button btnRight = (Button) findViewById(R.id.right_bottom_btn);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (positiveListener != null) {
                    // Each button passes the dialog and 0 as the which argument, so the value does
                    // not tell the buttons apart.
                    positiveListener.onClick(self, 0);
                }
                self.dismiss();
            }
        });
        // Without a set text, the button keeps the label from the layout.
        if (positiveText != null) {
            btnRight.setText(positiveText);
        }

        Button btnLeft = (Button) findViewById(R.id.left_bottom_btn);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (negativeListener != null) {
                    negativeListener.onClick(self, 0);
                }
                self.dismiss();
            }
        });
        if (negativeText != null) {
            btnLeft.setText(negativeText);
        }

        // Only the listener decides this, so a negative text with a null listener still hides the
        // button.
        if (negativeListener == null) {
            findViewById(R.id.separator).setVisibility(View.GONE);
            btnLeft.setVisibility(View.GONE);
        }

        // A cancel, such as a back press, runs the negative listener as the left button would. The
        // button handlers call dismiss rather than cancel, so one press of the left button runs
        // the listener only once.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (negativeListener != null) {
                    negativeListener.onClick(self, 0);
                }
            }
        });

    }

}
