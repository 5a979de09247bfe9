/*
 * Lists PaymentOption items, with each row showing the option's display name. The row layout is
 * inflated only when no view is offered for reuse, and its TextView is kept in a holder stored as
 * the tag. The name is written on every bind, so a reused row never shows the option it held
 * before.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.tma.taxifixy.R;

import java.util.List;

import billing.json.PaymentOption;

public class CashlessPaymentAdapter extends ArrayAdapter<PaymentOption> {

  public CashlessPaymentAdapter(Context context, List<PaymentOption> paymentOptions) {
    super(context, R.layout.adapter_cashless_payment_option, paymentOptions);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    CashlessPaymentViewHolder viewHolder;

    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.adapter_cashless_payment_option, parent, false);
      viewHolder = new CashlessPaymentViewHolder();

      viewHolder.name = (TextView) convertView.findViewById(R.id.name_tv);

      convertView.setTag(viewHolder);

    } else {
      viewHolder = (CashlessPaymentViewHolder) convertView.getTag();
    }

    PaymentOption paymentOption = getItem(position);
    // The label comes from getDisplayName rather than toString, unlike the place adapters.
    viewHolder.name.setText(paymentOption.getDisplayName());

    return convertView;
  }

  static class CashlessPaymentViewHolder {
    private TextView name;
  }
}
