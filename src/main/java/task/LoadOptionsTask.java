/*
 * Loads the city list from the API off the main thread and hands the cities to a callback on the
 * main thread.
 */
package task;

import android.os.AsyncTask;

import app.tma.api.TmaApi;
import app.tma.api.model.CityList;
import cart.model.CatalogCity;

import com.quanenor.tma.application.App;

import java.util.ArrayList;

public class LoadOptionsTask extends AsyncTask<Void, Void, CityList> {
    private OptionsCallback callback;

    public LoadOptionsTask(final OptionsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected CityList doInBackground(final Void... voids) {
        final TmaApi api = new TmaApi(App.getInstance().getToken());
        return api.getCities();
    }

    @Override
    protected void onPostExecute(final CityList result) {
        if (this.callback != null) {
            // A null response is delivered as an empty list rather than null.
            this.callback.onOptionsLoaded((result == null) ? new ArrayList<CatalogCity>() : result.cities);
        }
    }

    public static interface OptionsCallback {
        void onOptionsLoaded(ArrayList<CatalogCity> cities);
    }
}
