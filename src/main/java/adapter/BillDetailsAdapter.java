/*
 * Lists Bill items in rows that show the bill number, its date and its price. Rows are inflated
 * once and then reused through a holder kept in the view tag. Each bind writes all three fields,
 * so nothing from the bill a recycled row showed before is left on screen.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.geo.DateUtils;

import com.quanenor.tma.taxifixy.R;

import format.MoneyFormat;
import model.Bill;

import java.util.List;

public class BillDetailsAdapter extends ArrayAdapter<Bill> {

  public BillDetailsAdapter(Context context, List<Bill> bills) {
    super(context, R.layout.adapter_bill_details, bills);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    BillDetailsViewHolder viewHolder;

    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.adapter_bill_details, parent, false);
      viewHolder = new BillDetailsViewHolder();

      viewHolder.billNumber = (TextView) convertView.findViewById(R.id.adapter_bill_details_bill_number_tv);
      viewHolder.created = (TextView) convertView.findViewById(R.id.adapter_bill_details_created_tv);
      viewHolder.price = (TextView) convertView.findViewById(R.id.adapter_bill_details_price_tv);

      convertView.setTag(viewHolder);

    } else {
      viewHolder = (BillDetailsViewHolder) convertView.getTag();
    }

    Bill bill = getItem(position);

    viewHolder.billNumber.setText(bill.number);
    // Shows the date in year-month-day form only, with no time of day, unlike the pickup time in
    // HistoryOrderAdapter.
    viewHolder.created.setText(DateUtils.formatDate(bill.date, "yyyy-MM-dd"));
    // Amount and currency are passed together to MoneyFormat, which builds the whole displayed
    // price string.
    viewHolder.price.setText(MoneyFormat.formatPrice(bill.amount, bill.currency));

    return convertView;
  }

  /**
   * Holds the three looked-up TextViews, so findViewById runs only when a row is first inflated.
   */
  static class BillDetailsViewHolder {
    private TextView billNumber;
    private TextView created;
    private TextView price;
  }
}
