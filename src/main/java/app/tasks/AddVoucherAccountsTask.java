package app.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;

import api.HttpApiConnection;
import app.api.VoucherAccountResponse;
import app.model.SearchFilter;

import com.quanenor.tma.application.App;

/**
 * Adds to the user's voucher accounts, on the backend and in the app, each of the given accounts
 * that the user does not have yet, then tells the listener on the main thread.
 */
public class AddVoucherAccountsTask extends AsyncTask<Void, Void, ArrayList<SearchFilter>> {
    private final ArrayList<SearchFilter> accounts;
    private final OnCompleteListener listener;

    public AddVoucherAccountsTask(ArrayList<SearchFilter> accounts, OnCompleteListener listener) {
        this.accounts = accounts;
        this.listener = listener;
    }

    @Override
    protected ArrayList<SearchFilter> doInBackground(Void... voids) {
        HttpApiConnection connection = new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl());
        ArrayList<SearchFilter> added = new ArrayList<>();
        for (SearchFilter account : accounts) {
            if (!App.getInstance().getVoucherAccounts().contains(account)) {
                VoucherAccountResponse response = connection.addOrRemoveVoucherAccount(1, account);
                if (response != null && response.isSucceeded()) {
                    added.add(account);
                }
            }
        }
        return added;
    }

    @Override
    protected void onPostExecute(ArrayList<SearchFilter> added) {
        for (SearchFilter account : added) {
            App.getInstance().addVoucherAccount(account);
        }
        listener.onComplete();
    }

    public interface OnCompleteListener {
        void onComplete();
    }
}
