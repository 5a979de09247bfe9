/*
 * Builds a checkable list from App's order options and pre-checks the ones given to the
 * constructor. The checked rows are returned through PreferencesListener when the right button is
 * pressed. Options are matched by code in both directions: given items against list rows, and
 * checked item ids against row codes.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import adapter.PreferenceAdapter;
import app.model.ServiceOption;
import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import java.util.ArrayList;

/**
 * Multi-choice picker over the order options that are not already marked selected. The options
 * in items start out checked.
 */
public class PreferencesPickerDialog extends Dialog {

    /**
     * Only the codes of these options are used; a code with no matching row is ignored.
     */
    private final ArrayList<ServiceOption> items;
    public interface PreferencesListener {
        void onPreferencesSelected(ArrayList<ServiceOption> options);
    }

    public PreferencesPickerDialog(Context context, ArrayList<ServiceOption> items) {
        super(context);
        this.items = items;
    }

    private PreferencesListener listener;
    private ListView list;

    public void setListener(PreferencesListener listener) {
        this.listener = listener;
    }

    private ArrayAdapter<ServiceOption> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_preferences_picker);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));

        list = (ListView)findViewById(R.id.preferences_lv);

        // Rows are taken from App's order options at creation time, skipping those whose selected
        // flag is set.
        adapter = new PreferenceAdapter(getContext(), new ArrayList<ServiceOption>());
        for(ServiceOption option : App.getInstance().getOrderOptions()) {
            if(!option.selected) {
                adapter.add(option);
            }
        }
        list.setAdapter(adapter);
        // Pre-checking runs after setAdapter because setItemChecked works on list positions. Each
        // item is compared with every row, so a code found on two rows checks both.
        for(ServiceOption option : items) {
            for(int i = 0; i < adapter.getCount(); ++i) {
                if (adapter.getItem(i).code == option.code) {
                    list.setItemChecked(i, true);
                }
            }
        }

        Button rightBtn = (Button)findViewById(R.id.right_bottom_btn);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    // Reports the checked rows, which may be an empty list, then closes.
                    listener.onPreferencesSelected(getCheckedItems());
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

    private ArrayList<ServiceOption> getCheckedItems() {
        // Each checked id is treated as an option code. For ids 4 and 7, every row whose code is 4
        // is added, then every row whose code is 7, so the result follows the order of the ids.
        long[] ids = list.getCheckedItemIds();
        ArrayList<ServiceOption> checked = new ArrayList<>();
        for(long id : ids) {
            for(int i = 0; i < adapter.getCount(); ++i) {
                if (adapter.getItem(i).code == id) {
                    checked.add(adapter.getItem(i));
                }
            }
        }
        return checked;
    }

}
