package startup;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quanenor.tma.application.App;

import app.api.AppConfigResponse;
import app.model.AppConfig;
import app.network.HttpService;

/**
 * Fetches, before login, the configuration of the default corporate (the settings of the login
 * screen) and hands it to the listener on the main thread; null when it could not be had.
 */
public class AppConfigTask extends AsyncTask<Void, Void, AppConfig> {

    public interface Listener {
        void onLoaded(AppConfig config);
    }

    private final Listener listener;

    public AppConfigTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AppConfig doInBackground(Void... voids) {
        String answer = new HttpService().post(App.getInstance().getApiUrl() + "appConfig", "{}");
        if (answer == null) {
            return null;
        }
        try {
            AppConfigResponse holder = new Gson().fromJson(answer, AppConfigResponse.class);
            return holder.isSucceeded() ? holder.getConfig() : null;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(AppConfig config) {
        listener.onLoaded(config);
    }
}
