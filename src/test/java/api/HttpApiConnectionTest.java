/*
 * Robolectric tests that run the HTTP API client and the tasks built on it against the server
 * reached through the inherited standIns. They cover a refused login and how its status becomes a
 * dialog title, the config fetched before login, loading the catalog, a call request, and deleting
 * an account. Session logs a number in and gives the App, and Await polls each asynchronous
 * result. Server-side effects are checked directly on standIns.api.accounts.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import app.api.AppSettings;
import app.model.AppConfig;
import cart.model.CatalogCity;
import startup.AppConfigTask;
import support.WithStandIns;
import support.Await;
import support.Session;
import task.CheckTask;
import task.LoadOptionsTask;

@RunWith(RobolectricTestRunner.class)
public class HttpApiConnectionTest extends WithStandIns {

    private App app() {
        return Session.app();
    }

    /**
     * A new connection is built for each call, so a credentials field changed between calls is
     * what the next request carries.
     */
    private HttpApiConnection connection(Credentials credentials) {
        return new HttpApiConnection(credentials, app().getApiUrl());
    }

    private Credentials logIn(String phone) {
        return Session.logIn(standIns, phone);
    }

    @Test
    public void aWrongPasswordIsRefusedAndShown() {
        Credentials credentials = new Credentials();
        credentials.phoneNumber = standin.ApiServer.DEMO_PHONE;
        credentials.password = "wrong";
        AppSettings refused = connection(credentials).login("DEMO_PASSWORD_PLACEHOLDER");
        // Status 4 marks the refused password; the same AppSettings is then passed to
        // HttpErrorHelper.showError.
        assertEquals(4, refused.status);

        HttpErrorHelper.showError(app(), refused, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // For status 4 the error dialog's title must be the string resource http_api_error_4.
        assertEquals(app().getString(R.string.http_api_error_4),
                ((TextView) dialog.findViewById(R.id.dialog_base_title)).getText().toString());

        credentials.phoneNumber = "48509999999";
        // An unknown phone number gives status 101 instead of 4, so the two refusals can be told
        // apart.
        assertEquals(101, connection(credentials).login("x").status);
    }

    @Test
    public void configBeforeLoginCatalogAndCallRequest() {
        AtomicReference<AppConfig> config = new AtomicReference<>();
        // The config task runs before any login; its callback fills the reference, and Await.until
        // polls until it is non-null.
        new AppConfigTask(config::set).execute();
        Await.until(() -> config.get() != null);
        app().setFallbackCorporate(config.get());
        assertTrue(app().isSmsRegistrationEnabled());

        logIn("48501000004");
        AtomicReference<ArrayList<CatalogCity>> cities = new AtomicReference<>();
        new LoadOptionsTask(cities::set).execute();
        Await.until(() -> cities.get() != null);
        assertEquals("Elbląg", cities.get().get(0).name);

        AtomicReference<Boolean> accepted = new AtomicReference<>();
        // The company id comes from the first item of the first loaded city, so the check request
        // names a company from the catalog just fetched.
        long company = cities.get().get(0).items.get(0).id;
        new CheckTask(app().getPhoneNumber(), company, "CALL_REQUEST", accepted::set).execute();
        Await.until(() -> accepted.get() != null);
        assertTrue(accepted.get());
        // The call request must leave exactly one user action on that account on the server.
        assertEquals(1, standIns.api.accounts.get("48501000004").userActions.size());
    }

    @Test
    public void deletingTheAccountLogsOut() {
        Credentials user = logIn("48501000005");
        // Kept so the real password can be saved again once the refused attempt is done.
        String password = user.password;
        // A refused delete shows the server's message and keeps the account.
        user.password = "stale";
        app().saveCredentials(user);
        app().deleteLogin();
        Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.http_api_error_100), ShadowToast.getTextOfLatestToast());
        assertTrue(app().getCredentials().isValid());

        user.password = password;
        app().saveCredentials(user);
        app().deleteLogin();
        // Both waits are needed: the server drops the account, and the App then invalidates its
        // own credentials. Afterwards corporate id 1 no longer resolves to a name.
        Await.until(() -> !standIns.api.accounts.containsKey("48501000005"));
        Await.until(() -> !app().getCredentials().isValid());
        assertNull(app().getCorporateNameById(1));
    }
}
