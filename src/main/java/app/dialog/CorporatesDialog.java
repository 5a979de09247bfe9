/*
 * Presents the corporates of a CatalogCity in a full-width dialog and hands the tapped Corporate
 * to an optional listener. The catalog's items list is passed straight to the
 * CorporateCatalogAdapter in onCreate. Picking a row notifies the listener and then dismisses. The
 * close button only dismisses and reports nothing.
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

import adapter.CorporateCatalogAdapter;
import cart.model.CatalogCity;
import cart.model.Corporate;
import com.quanenor.tma.taxifixy.R;

public class CorporatesDialog extends Dialog {
    /**
     * Must be non-null when onCreate runs, because its items field is read there.
     */
    private CatalogCity catalog;
    private CorporateListener listener;
    private ListView corporateList;
    private CorporateCatalogAdapter adapter;

    public CorporatesDialog(Context context, CatalogCity catalog) {
        super(context);
        this.catalog = catalog;
    }

    /**
     * Optional; without it, taps still dismiss the dialog.
     */
    public void setListener(CorporateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_corporates_catalog);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));


        adapter = new CorporateCatalogAdapter(getContext(), catalog.items);
        corporateList = (ListView) findViewById(R.id.catalog_corporates_lv);
        corporateList.setAdapter(adapter);

        corporateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // getItem returns the Corporate that the adapter holds at the tapped position.
                    listener.onCorporateSelected(adapter.getItem(position));
                }
                dismiss();
            }
        });

        Button button = (Button) findViewById(R.id.close_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Only a selection is reported; closing or cancelling has no callback.
     */
    public interface CorporateListener {
        public void onCorporateSelected(Corporate corporate);
    }
}
