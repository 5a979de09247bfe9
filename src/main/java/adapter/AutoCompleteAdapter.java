/*
 * Turns typed text into address suggestions for a drop-down. The filter's performFiltering
 * geocodes the query near the device's last location, or near a corporate point when no usable fix
 * exists. publishResults then refills the adapter with only the places that have a location,
 * capped by maxResults, and resizes the attached list view if one is set. Each row has two tap
 * areas that broadcast the row position along with a view type, so the selection is handled by
 * whichever receiver listens for that action.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import app.geo.Coordinates;
import app.geo.LastLocationStore;
import geocoder.GeocoderApi;
import app.model.Place;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.view.ExpandedListView;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter extends ArrayAdapter<Place> {

    private static final StyleSpan BOLD_SPAN = new StyleSpan(Typeface.BOLD);

    private final LayoutInflater inflater;
    private final boolean positiveIds;
    private final ForegroundColorSpan textColorSpan;
    public ExpandedListView listView;
    private Context context;
    /**
     * Passed to GeocoderApi on every search.
     */
    private int searchLimit = 0;

    private int maxResults;

    public AutoCompleteAdapter(final Context context, final boolean positiveIds, int searchlimit) {
        super(context, 0);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.positiveIds = positiveIds;
        // -1 means no cap: publishResults counts from 0 upward, so count never equals -1 and the
        // loop never breaks early.
        maxResults = -1;
        searchLimit = searchlimit;
        textColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.text_main));
    }

    /**
     * Sends the row position and the tapped area as a broadcast instead of calling back directly;
     * getView passes 0 for the accept button and 1 for the address area.
     */
    private void setItemClickListener(View v, final int position, final int viewType) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("broadcast.place_auto_complete_adapter_item_selected");
                intent.putExtra("itemPosition", position);
                intent.putExtra("viewType", viewType);
                context.sendBroadcast(intent);
            }
        });
    }

    public void setListView(ExpandedListView listView) {
        this.listView = listView;
    }

    private final Filter filter = new Filter() {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            if (resultValue == null)
                return null;
            return ((Address) resultValue).getAddressLine(0);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            filterResults.values = new ArrayList<Place>();
            filterResults.count = 0;

            // A null or blank query skips geocoding and returns an empty list with count 0, so
            // publishResults clears the suggestions.
            if (constraint != null && constraint.toString().trim().length() > 0) {

                GeocoderApi geocoder = new GeocoderApi(searchLimit);

                Location location = LastLocationStore.getInstance().getLastLocation();

                Coordinates searchPoint;
                // A latitude or longitude of exactly 0 is treated like a missing fix and falls
                // back to the corporate point.
                if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {


                    searchPoint = App.getInstance().getCorporateLocationPoint();


                } else {
                    searchPoint = new Coordinates(location.getLatitude(),location.getLongitude());

                }

                List<Place> places = geocoder.search(constraint.toString(), searchPoint.latitude, searchPoint.longitude);

                filterResults.values = places;
                filterResults.count = places.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // performFiltering never returns null values, so each publish replaces the adapter's
            // whole content.
            if (results.values != null) {

                clear();
                int count = 0;
                for (Place place : (ArrayList<Place>) results.values) {
                    // Places without a location are skipped and not counted. With maxResults 3 and
                    // five located places, only the first three are added.
                    if (count == maxResults)
                        break;
                    if (!place.hasLocation())
                        continue;
                    add(place);
                    count++;
                }
                // Resetting the cap makes a setMaxResults call apply only to the next publish.
                maxResults = -1;
                notifyDataSetChanged();

                // updateHeight runs after notifyDataSetChanged, so the new item count is known
                // when the list is resized.
                if (listView != null) {
                    listView.updateHeight();
                    listView.invalidateViews();
                }

            }

        }
    };

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public long getItemId(int position) {
        // Ids start at 1 or -1, never 0. Position 2 gives 3 when positiveIds is set and -3
        // otherwise.
        return positiveIds ? position + 1 : -position - 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(R.layout.autocomplete_list_item, null);

        TextView textView_title = (TextView) view.findViewById(R.id.search_list_item_text);
        TextView textView_subtitle = (TextView) view.findViewById(R.id.search_list_item_text2);
        ImageView imageView_divider = (ImageView) view.findViewById(R.id.search_list_item_divider);

        final View acceptButton = view.findViewById(R.id.search_list_item_accept_button);

        final View addressView = view.findViewById(R.id.autocomplete_address_view);

        // Only the last row hides its divider; the else branch restores it on a recycled view.
        if (position == getCount() - 1)
            imageView_divider.setVisibility(View.INVISIBLE);
        else
            imageView_divider.setVisibility(View.VISIBLE);

        Place place = getItem(position);
        // With a non-empty region, the title is the region and the subtitle is the country code.
        // Otherwise the title is the short name and the subtitle is the full name.
        if (!place.region.isEmpty())
            textView_title.setText(place.region);
        else
            textView_title.setText(place.getShortName());


        if (!place.region.isEmpty())
            textView_subtitle.setText(place.countryCode);
        else
            textView_subtitle.setText(place.name);


        // Listeners are rebound on every bind because a recycled view may now show a different
        // position.
        setItemClickListener(acceptButton, position, 0);
        setItemClickListener(addressView, position, 1);

        return view;
    }
}
