package task;

import android.os.AsyncTask;

import api.HttpApiConnection;
import app.api.Counter;

import com.quanenor.tma.application.App;

/**
 * Asks the backend how many free rides the user has and hands the number (0 when no answer came)
 * to the callback on the main thread.
 */
public class FreeTicketsTask extends AsyncTask<Void, Void, Counter> {
    private final Callback callback;

    public FreeTicketsTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Counter doInBackground(Void... voids) {
        return new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl()).getFreeTickets();
    }

    @Override
    protected void onPostExecute(Counter result) {
        callback.onResult(result != null && result.isSucceeded() ? result.value : 0);
    }

    public interface Callback {
        void onResult(Integer ticketsCount);
    }
}
