/*
 * Shows one Bill's number, formatted amount and date in a full-width dialog, and offers to open
 * the bill in another app. onCreate looks up the views, then fillFields copies the bill data into
 * them, so the lookups must come first. The PDF button builds a web address from the bill's fields
 * and hands it to whatever activity handles ACTION_VIEW.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanenor.tma.application.App;
import app.geo.DateUtils;
import model.Bill;
import format.MoneyFormat;
import com.quanenor.tma.taxifixy.R;

public class BillDetailsDialog extends Dialog {

    /**
     * Given at construction and read by both fillFields and downloadBill; it is never replaced.
     */
    private Bill bill;
    private TextView billNumberView;
    private TextView priceView;
    private TextView dateView;

    public BillDetailsDialog(Context context, Bill bill) {
        super(context);
        this.bill = bill;
    }

    private void downloadBill() {
        // Builds the bill URL from the bill's host, the corporate id of the bill and the bill id.
        String url = "http://" + bill.host + "/bill?l=" + bill.corporateId + "&b=" + bill.id;

        Intent viewPagesIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // resolveActivity returns null when no installed app can view the address; startActivity
        // is then skipped, since it would throw ActivityNotFoundException.
        if (viewPagesIntent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(viewPagesIntent);
        }
    }

    /**
     * Needs the three views assigned in onCreate; a call before those lookups would dereference
     * null fields.
     */
    private void fillFields() {
        billNumberView.setText(bill.number);
        // MoneyFormat combines the amount with its currency; the date is rendered as a four-digit
        // year, then month, then day.
        priceView.setText(MoneyFormat.format(bill.amount, bill.currency));
        dateView.setText(DateUtils.format(bill.date, "yyyy-MM-dd"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bill_details);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));

        billNumberView = (TextView) findViewById(R.id.bill_number_tv);
        priceView = (TextView) findViewById(R.id.price_tv);
        dateView = (TextView) findViewById(R.id.date_tv);

        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        findViewById(R.id.pdf_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadBill();
            }
        });

        // Runs last, after the view fields are assigned, because fillFields dereferences them.
        fillFields();
    }
}
