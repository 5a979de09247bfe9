/*
 * Shows a list of Place entries in a full-width dialog with no title bar and reports the user's
 * choice through an optional listener. The list is handed to an AddressAdapter when onCreate runs,
 * so it must be ready by the time the dialog is first shown. Tapping a row or the close button
 * always dismisses the dialog. If a listener is set, it is called first, with the tapped item or
 * with onClose.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import adapter.AddressAdapter;
import app.model.Place;
import com.quanenor.tma.taxifixy.R;

import java.util.List;

public class AddressListDialog extends Dialog {
    private List<Place> addresses;
    private AddressAdapter adapter;
    private ListView addressList;
    /**
     * May stay null; each click handler checks it before calling and still dismisses.
     */
    private AddressSelectListener listener;

    public AddressListDialog(Context context, List<Place> addresses) {
        super(context);
        this.addresses = addresses;
    }

    /**
     * Can be set before or after show, because the click handlers read the field at click time.
     */
    public void setListener(AddressSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_addresses);
        // The width is changed after setContentView, and the attributes are written back with
        // setAttributes so that the change takes effect.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));

        adapter = new AddressAdapter(getContext(), addresses);
        addressList = (ListView) findViewById(R.id.addresses_lv);
        addressList.setAdapter(adapter);

        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (listener != null) {
                    // The item is read from the adapter at the clicked position, so it is the
                    // Place the adapter holds there.
                    listener.onAddressSelected(adapter.getItem(position));
                }
                dismiss();
            }
        });

        Button button = (Button) findViewById(R.id.close_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClose();
                }
                dismiss();
            }
        });
    }

    /**
     * One callback for a picked address and one for the close button; a back press cancels the
     * dialog without calling either, since no cancel listener is set.
     */
    public interface AddressSelectListener {
        public void onAddressSelected(Place address);

        public void onClose();
    }
}
