package task;

import android.os.AsyncTask;

import java.util.ArrayList;

import app.model.SearchFilter;
import app.voucher.api.VoucherApi;

/**
 * Asks the voucher API for the voucher accounts that the corporates keep for a phone number and
 * hands them (none when no answer came) to the callback on the main thread.
 */
public class VoucherAccountsTask extends AsyncTask<Void, Void, VoucherApi.AccountsResult> {
    private final String phoneNumber;
    private final ArrayList<Integer> corporateIds;
    private final Callback callback;

    public VoucherAccountsTask(String phoneNumber, ArrayList<Integer> corporateIds, Callback callback) {
        this.phoneNumber = phoneNumber;
        this.corporateIds = corporateIds;
        this.callback = callback;
    }

    @Override
    protected VoucherApi.AccountsResult doInBackground(Void... voids) {
        return new VoucherApi().accountsByPhoneNumber(phoneNumber, corporateIds);
    }

    @Override
    protected void onPostExecute(VoucherApi.AccountsResult result) {
        callback.onResult(result != null ? result.accounts : new ArrayList<SearchFilter>());
    }

    public interface Callback {
        void onResult(ArrayList<SearchFilter> accounts);
    }
}
