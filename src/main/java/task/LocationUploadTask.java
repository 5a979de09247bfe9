package task;

import android.os.AsyncTask;

import api.HttpApiConnection;
import app.api.ApiResponse;

import com.quanenor.tma.application.App;

/**
 * Sends the user's position to the backend, in the background; the answer is not needed.
 */
public class LocationUploadTask extends AsyncTask<Void, Void, ApiResponse> {
    private final double latitude;
    private final double longitude;

    public LocationUploadTask(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    protected ApiResponse doInBackground(Void... voids) {
        return new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl())
                .updateLocation(latitude, longitude);
    }
}
