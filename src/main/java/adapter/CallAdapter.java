/*
 * Lists AppConfig entries, passed in as cities, with each row showing the entry's title. Each row
 * is inflated once and its TextView is kept in a holder in the view tag. The title is set again on
 * every getView call, so reused rows show the right entry.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.AppConfig;

import com.quanenor.tma.taxifixy.R;

import java.util.List;

public class CallAdapter extends ArrayAdapter<AppConfig> {

  public CallAdapter(Context context, List<AppConfig> cities) {
    super(context, R.layout.adapter_call, cities);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    CallViewHolder viewHolder;

    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.adapter_call, parent, false);
      viewHolder = new CallViewHolder();

      viewHolder.cityName = (TextView) convertView.findViewById(R.id.city_name_tv);

      convertView.setTag(viewHolder);

    } else {
      viewHolder = (CallViewHolder) convertView.getTag();
    }

    AppConfig city = getItem(position);
    viewHolder.cityName.setText(city.title);

    return convertView;
  }

  /**
   * Caches the title TextView so reused rows skip the view lookup.
   */
  static class CallViewHolder {
    public TextView cityName;
  }
}
