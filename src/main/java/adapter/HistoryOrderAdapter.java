/*
 * Lists past orders, each row showing the pickup address, pickup time, the labels of the chosen
 * service options and a state label. getView reuses rows through a holder in the tag and rebinds
 * all four fields on each call. Preference codes are looked up in the option list App holds, and
 * state ids are mapped with the same table CurrentOrderAdapter uses.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.geo.DateUtils;
import app.model.ServiceOption;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import model.Order;

import java.util.ArrayList;
import java.util.List;

public class HistoryOrderAdapter extends ArrayAdapter<Order> {
  private Context context;

  public HistoryOrderAdapter(Context context, List<Order> orders) {
    super(context, R.layout.adapter_history_order, orders);
    this.context = context;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    HistoryOrderViewHolder viewHolder;

    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.adapter_history_order, parent, false);
      viewHolder = new HistoryOrderViewHolder();

      viewHolder.preferencesTv = (TextView) convertView.findViewById(R.id.adapter_history_order_preferences_tv);
      viewHolder.pickupTv = (TextView) convertView.findViewById(R.id.adapter_history_order_pickup_tv);
      viewHolder.addressFromTv = (TextView) convertView.findViewById(R.id.adapter_history_order_address_from_tv);
      viewHolder.stateTv = (TextView) convertView.findViewById(R.id.adapter_history_order_state_tv);

      convertView.setTag(viewHolder);

    } else {
      viewHolder = (HistoryOrderViewHolder) convertView.getTag();
    }

    Order order = getItem(position);

    viewHolder.addressFromTv.setText(order.getFromPlace().toString());
    // Unlike the bill list, this shows the pickup time down to the second.
    viewHolder.pickupTv.setText(DateUtils.formatDate(order.pickupDate, "yyyy-MM-dd HH:mm:ss"));
    viewHolder.preferencesTv.setText(formatPreferences(order.preferences));
    viewHolder.stateTv.setText(getStateText(order.state.id));

    return convertView;
  }

  /**
   * Turns the space-separated code list of an order into labels, e.g. "3 x 7 " gives "Label3, Label7" when both
   * codes exist; unparsable parts are skipped.
   */
  private String formatPreferences(String preferences) {
    String res = "";
    String[] codes;
    ArrayList<ServiceOption> serviceOptions = App.getInstance().getOrderOptions();
    // With no option list or an empty preference string, the loop is skipped and an empty string
    // is returned.
    if ((serviceOptions != null) && !preferences.isEmpty()) {
      // Splitting on a single space gives empty parts where spaces repeat. Integer.valueOf throws
      // on those and on any non-number, and the catch below skips them.
      codes = preferences.split(" ");
      int code;

      for (String c : codes) {
        try {
          code = Integer.valueOf(c);
        } catch (Exception ex) {
          continue;
        }

        // The inner loop does not stop at the first match, so every option carrying the code adds
        // its label. A code repeated in the string, as in "5 5", adds its label twice, and a code
        // with no matching option adds nothing.
        for (ServiceOption s : serviceOptions) {
          if (s.code == code) {
            // Adds a comma only between labels, so the result never starts with a separator.
            if (!res.isEmpty())
              res += ", ";
            res += s.label;
          }
        }
      }
    }

    return res;
  }

  /**
   * Same mapping as in CurrentOrderAdapter; ids with no case, such as 15, give the unknown label.
   */
  private String getStateText(int stateId) {
    switch (stateId) {
      case 0:
        return context.getString(R.string.current_order_state_new);
      case 1:
        return context.getString(R.string.current_order_state_term);
      case 2:
        return context.getString(R.string.current_order_state_waiting_on_taxi);
      case 3:
      case 11:
        return context.getString(R.string.current_order_state_waiting_for_approval);
      case 4:
      case 5:
      case 12:
        return context.getString(R.string.current_order_state_in_progress);
      case 6:
        return context.getString(R.string.current_order_state_closed);
      case 7:
      case 8:
        return context.getString(R.string.current_order_state_canceled);
      case 9:
        return context.getString(R.string.current_order_state_resignation);
      case 10:
        return context.getString(R.string.current_order_state_deleted);
      case 13:
        return context.getString(R.string.current_order_state_no_taxi);
      case 14:
        return context.getString(R.string.current_order_state_customer_in_car);
      case 16:
        return context.getString(R.string.current_order_state_term_reserved);
      default:
        return context.getString(R.string.current_order_state_unknown);
    }
  }

  static class HistoryOrderViewHolder {
    private TextView addressFromTv;
    private TextView stateTv;
    private TextView pickupTv;
    private TextView preferencesTv;
  }
}
