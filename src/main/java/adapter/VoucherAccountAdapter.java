/*
 * Binds voucher verification results to rows showing company name, QR code value, job name and a
 * formatted limit. Row views are cached in a holder kept in the view's tag. The showLimit and
 * dimmable flags are read at bind time, so changing them affects only rows bound afterwards.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import format.MoneyFormat;
import app.voucher.api.VoucherApi;

import com.quanenor.tma.taxifixy.R;

import java.util.List;

public class VoucherAccountAdapter extends ArrayAdapter<VoucherApi.VerificationDetails> {

    protected boolean dimmable = true;
    protected boolean showLimit = true;


    public VoucherAccountAdapter(Context context, List<VoucherApi.VerificationDetails> items) {
        super(context, R.layout.adapter_voucher_account, items);

    }

    private String getName(VoucherApi.VerificationDetails item) {
        return item.companyName;
    }

    private String getQrCode(VoucherApi.VerificationDetails item) {
        return item.qrCodeValue;
    }

    public void setDimmable(boolean dimmable) {
        this.dimmable = dimmable;
    }

    private String getJob(VoucherApi.VerificationDetails item) {
        return item.jobName;
    }

    private String formatLimit(VoucherApi.VerificationDetails item) {
        // Only errorCode -1 uses acceptableAmount; any other code shows as 0. Worked values: 0
        // shows as 0, 25 as 25, 7.5 uses MoneyFormat.format, and 500 or more shows the text 500+.
        double amount = item.errorCode == -1 ? item.acceptableAmount : 0;
        return amount == 0 || (amount >= 10 && amount < 500) ?
                MoneyFormat.formatDecimals(amount, 0) :
                (amount > 0 && amount < 10 ?
                        MoneyFormat.format(amount) :
                        MoneyFormat.formatText("500+"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AccountViewHolder av;
        // The holder is built once per inflated row and reused when the row is recycled.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.adapter_voucher_account, parent, false);
            av = new AccountViewHolder();
            av.nameView = (TextView) convertView.findViewById(R.id.name_tv);
            av.limitView = (TextView) convertView.findViewById(R.id.limit_tv);
            av.qrCodeView = (TextView) convertView.findViewById(R.id.qr_code_tv);
            av.jobView = (TextView) convertView.findViewById(R.id.job_tv);
            convertView.setTag(av);
        } else {
            av = (AccountViewHolder) convertView.getTag();
        }

        av.nameView.setText(getName(getItem(position)));
        av.qrCodeView.setText(getQrCode(getItem(position)));
        av.jobView.setText(getJob(getItem(position)));

        // Visibility is set in both branches because a recycled row may carry the other state.
        if (showLimit) {
            av.limitView.setText(formatLimit(getItem(position)));
            av.limitView.setVisibility(View.VISIBLE);
        } else {
            av.limitView.setVisibility(View.GONE);
        }


        // dim voucher; a recycled row gets the main colour back
        if (dimmable && getItem(position).errorCode != -1) {
            av.nameView.setTextColor(getContext().getResources().getColor(R.color.text_main_secondary));
            av.limitView.setTextColor(getContext().getResources().getColor(R.color.text_main_secondary));
        } else {
            av.nameView.setTextColor(getContext().getResources().getColor(R.color.text_main));
            av.limitView.setTextColor(getContext().getResources().getColor(R.color.text_main));
        }

        return convertView;
    }

    public void setShowLimit(boolean showLimit) {
        this.showLimit = showLimit;
    }


    /**
     * Caches the four text views looked up in getView.
     */
    static class AccountViewHolder {
        TextView nameView;
        TextView limitView;
        TextView qrCodeView;
        TextView jobView;

    }

}
