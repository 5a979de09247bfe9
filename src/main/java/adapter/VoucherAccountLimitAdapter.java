/*
 * Shows each verification result as a row with a city name and a formatted limit. The city comes
 * from a lookup of the result's corporate id, with a fallback string when the lookup finds
 * nothing. The limit follows the same thresholds as the voucher account rows.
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

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import java.util.List;

public class VoucherAccountLimitAdapter extends ArrayAdapter<VoucherApi.VerificationDetails> {


    public VoucherAccountLimitAdapter(Context context, List<VoucherApi.VerificationDetails> items) {
        super(context, R.layout.adapter_voucher_account_limit, items);

    }

    private String getCityName(VoucherApi.VerificationDetails item) {
        String city = App.getInstance().getCorporateNameById(item.quanenorCorporateId);
        // A null lookup result falls back to the city-unknown string.
        return city == null ? getContext().getString(R.string.city_unknown) : city;
    }

    private String formatLimit(VoucherApi.VerificationDetails item) {
        double amount = item.errorCode == -1 ? item.acceptableAmount : 0;
        // A non-accepted result (errorCode not -1) formats as 0. Amounts from 10 up to 500 show
        // without decimals, amounts from 500 up show as 500+, and 3.2 goes through
        // MoneyFormat.format.
        return amount == 0 || (amount >= 10 && amount < 500) ?
                MoneyFormat.formatDecimals(amount, 0) :
                (amount > 0 && amount < 10 ?
                        MoneyFormat.format(amount) :
                        MoneyFormat.formatText("500+"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LimitViewHolder lv;
        // The holder is stored in the view's tag so recycled rows skip the lookups.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.adapter_voucher_account_limit, parent, false);
            lv = new LimitViewHolder();
            lv.cityView = (TextView) convertView.findViewById(R.id.city_name_tv);
            lv.limitView = (TextView) convertView.findViewById(R.id.limit_tv);
            convertView.setTag(lv);
        } else {
            lv = (LimitViewHolder) convertView.getTag();
        }

        lv.cityView.setText(getCityName(getItem(position)));
        lv.limitView.setText(formatLimit(getItem(position)));
        return convertView;
    }

    static class LimitViewHolder {
        TextView cityView;
        TextView limitView;

    }


}
