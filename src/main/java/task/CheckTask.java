/*
 * Sends one user action on a background thread and tells the caller on the main thread whether it
 * was accepted.
 */
package task;

import android.os.AsyncTask;

import app.tma.api.TmaApi;
import app.tma.api.model.UserActionResult;

import com.quanenor.tma.application.App;

public class CheckTask extends AsyncTask<Void, Void, UserActionResult> {
    private String phone;
    private long customerId;
    private String token;
    private ResultCallback callback;

    public CheckTask(final String phone, final long customerId, final String token, final ResultCallback callback) {
        this.phone = phone;
        this.customerId = customerId;
        this.token = token;
        this.callback = callback;
    }

    @Override
    protected UserActionResult doInBackground(final Void... voids) {
        // The API client is authorised with the app's own token; the token field is sent as
        // request data instead.
        final TmaApi api = new TmaApi(App.getInstance().getToken());
        return api.postUserAction(this.phone, this.customerId, this.token);
    }

    @Override
    protected void onPostExecute(final UserActionResult result) {
        // Counts as accepted only for a non-null result whose status is -1; a missing result
        // counts as rejected, and with no callback the outcome is dropped.
        if (this.callback != null) {
            this.callback.onResult(result != null && result.status == -1);
        }
    }

    public static interface ResultCallback {
        void onResult(boolean accepted);
    }
}
