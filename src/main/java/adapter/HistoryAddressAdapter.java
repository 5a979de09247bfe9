/*
 * Lists previously used Place items for the history screen, each row showing the place's toString.
 * A row is inflated only when no recycled view is offered, and its TextView is cached in a holder
 * set as the view's tag. The address text is rewritten on every bind, so reused rows never keep an
 * old address.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Place;

import com.quanenor.tma.taxifixy.R;

import java.util.List;

public class HistoryAddressAdapter extends ArrayAdapter<Place> {

  public HistoryAddressAdapter(Context context, List<Place> places) {
    super(context, R.layout.adapter_history_address, places);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    HistoryAddressViewHolder viewHolder;

    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.adapter_history_address, parent, false);
      viewHolder = new HistoryAddressViewHolder();

      viewHolder.addressTv = (TextView) convertView.findViewById(R.id.address_tv);

      convertView.setTag(viewHolder);

    } else {
      viewHolder = (HistoryAddressViewHolder) convertView.getTag();
    }

    Place item = getItem(position);

    // Uses toString rather than separate fields, so the row shows whatever single-line form Place
    // gives.
    viewHolder.addressTv.setText(item.toString());

    return convertView;
  }

  static class HistoryAddressViewHolder {
    public TextView addressTv;
  }
}
