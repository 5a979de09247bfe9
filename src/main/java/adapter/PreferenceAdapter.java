/*
 * Shows each service option as a single text row holding its label. Because the item id is the
 * option's code and hasStableIds is true, ids follow the option rather than its position in the
 * list.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.ServiceOption;

import com.quanenor.tma.taxifixy.R;

import java.util.ArrayList;

public class PreferenceAdapter extends ArrayAdapter<ServiceOption> {

    private LayoutInflater inflater;

    public PreferenceAdapter(Context context, ArrayList<ServiceOption> objects) {
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        ServiceOption option = getItem(position);
        return option.code;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.adapter_preference, parent, false);

        // The inflated layout's root must itself be a TextView, or this cast fails.
        TextView text = (TextView) convertView;
        ServiceOption option = getItem(position);
        text.setText(option.label);

        return convertView;
    }

}
