/*
 * Lists Corporate entries in rows showing the corporate's name and its tariff. Rows are inflated
 * once and reused through a holder in the view tag. Each bind fills both text fields from the item
 * at that position, with the rate passed through MoneyFormat.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.tma.taxifixy.R;

import format.MoneyFormat;
import cart.model.Corporate;

import java.util.List;

public class CorporateCatalogAdapter extends ArrayAdapter<Corporate> {

  public CorporateCatalogAdapter(Context context, List<Corporate> corporates) {
    super(context, R.layout.adapter_catalog_corporate, corporates);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    CorporateCatalogViewHolder viewHolder;

    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.adapter_catalog_corporate, parent, false);
      viewHolder = new CorporateCatalogViewHolder();

      viewHolder.name = (TextView) convertView.findViewById(R.id.name_tv);
      viewHolder.tariff = (TextView) convertView.findViewById(R.id.tariff_tv);

      convertView.setTag(viewHolder);

    } else {
      viewHolder = (CorporateCatalogViewHolder) convertView.getTag();
    }

    Corporate corporate = getItem(position);

    // Binding happens only for a non-null item; for a null item neither text field is written.
    if (corporate != null) {
      viewHolder.name.setText(corporate.name);
      // The rate is not shown raw but as the string MoneyFormat.formatTariff builds from it.
      viewHolder.tariff.setText(MoneyFormat.formatTariff(corporate.rate));
    }

    return convertView;
  }

  static class CorporateCatalogViewHolder {
    private TextView name;
    private TextView tariff;
  }
}
