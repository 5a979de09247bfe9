/*
 * Shows a list of Place items as one text row each, using each place's toString as the label.
 * getView inflates the row layout only when no recycled view is passed in. It keeps the TextView
 * in a holder stored as the view's tag and sets the text on every call, so a reused row always
 * shows its new item.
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

public class AddressAdapter extends ArrayAdapter<Place> {

  public AddressAdapter(Context context, List<Place> places) {
    super(context, R.layout.adapter_address, places);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    AddressViewHolder viewHolder;

    // A null convertView means there is no row to reuse, so the layout inflation and the view
    // lookup happen only here, once per row.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.adapter_address, parent, false);
      viewHolder = new AddressViewHolder();

      viewHolder.addressText = (TextView) convertView.findViewById(R.id.address_tv);

      convertView.setTag(viewHolder);

    } else {
      viewHolder = (AddressViewHolder) convertView.getTag();
    }

    Place place = getItem(position);
    viewHolder.addressText.setText(place.toString());

    return convertView;
  }

  static class AddressViewHolder {
    public TextView addressText;
  }
}
