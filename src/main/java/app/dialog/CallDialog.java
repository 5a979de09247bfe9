/*
 * Lists the corporate configurations returned by the App in a dialog and dials the phone number
 * stored on the tapped one. Items are copied one by one from App.getInstance().getCorporates()
 * into a CallAdapter that starts with a new empty list. A tap does not close the dialog; only the
 * left bottom button does, and the right one is hidden.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import adapter.CallAdapter;
import com.quanenor.tma.application.App;
import app.model.AppConfig;
import com.quanenor.tma.taxifixy.R;

import java.util.ArrayList;

public class CallDialog extends Dialog {

    private ListView cityList;
    /**
     * Declared as ArrayAdapter so that add and getItem can be used; the concrete object is a
     * CallAdapter.
     */
    private ArrayAdapter<AppConfig> cityAdapter;

    public CallDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_call);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));

        cityList = (ListView) findViewById(R.id.dialog_call_city_lv);
        // Starts from a fresh list that add fills below, so adding here does not touch the list
        // returned by getCorporates.
        cityAdapter = new CallAdapter(getContext(), new ArrayList<>());
        for (AppConfig config : App.getInstance().getCorporates()) {
            cityAdapter.add(config);
        }
        cityList.setAdapter(cityAdapter);

        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The number is read from the config's notes field; a null or empty value shows a
                // toast instead of dialing.
                String phone = cityAdapter.getItem(position).notes;
                if (phone != null && !phone.isEmpty()) {
                    App.getInstance().dialPhone(phone);
                } else {
                    App.getInstance().showToast(R.string.corporate_phone_number_not_set);
                }
            }
        });

        Button button = (Button) findViewById(R.id.right_bottom_btn);
        // The layout's right button has no role in this dialog, so GONE removes it from the
        // layout.
        button.setVisibility(View.GONE);

        // The left button only dismisses; this dialog has no listener to notify.
        button = (Button) findViewById(R.id.left_bottom_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
