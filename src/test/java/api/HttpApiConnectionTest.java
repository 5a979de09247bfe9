package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import app.api.AppSettings;
import app.api.Comment;
import app.api.Note;
import app.model.AppConfig;
import app.model.LongPair;
import app.model.Place;
import app.model.SearchFilter;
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

    private HttpApiConnection connection(ErrorMessage credentials) {
        return new HttpApiConnection(credentials, app().getLicence());
    }

    private ErrorMessage logIn(String phone) {
        return Session.logIn(standIns, phone);
    }

    @Test
    public void loginWithTheSmsCodeGivesTheSettingsAndTheChosenMode() {
        ErrorMessage credentials = logIn("48501000001");
        assertTrue(credentials.isValid());
        assertEquals("48501000001", credentials.login);
        assertTrue(app().hasToken());
        assertEquals(2, app().getCorporates().size());
        assertTrue(app().isPickupEnabled());
        assertEquals("+48", app().getPhonePrefix());
        assertEquals(3, app().getMode());
        app().setSelectedMode(1);
        assertEquals(1, app().getMode());
    }

    @Test
    public void aWrongPasswordIsRefusedAndShown() {
        ErrorMessage credentials = new ErrorMessage();
        credentials.phoneNumber = standin.ApiServer.DEMO_PHONE;
        credentials.password = "wrong";
        AppSettings refused = connection(credentials).login("DEMO_PASSWORD_PLACEHOLDER");
        assertEquals(4, refused.status);

        HttpErrorHelper.showError(app(), refused, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.http_api_error_4),
                ((TextView) dialog.findViewById(R.id.dialog_base_title)).getText().toString());

        credentials.phoneNumber = "48509999999";
        assertEquals(101, connection(credentials).login("x").status);
    }

    @Test
    public void profileRatingOrdersVouchersAndHistoryOfALoggedInUser() {
        ErrorMessage user = logIn("48501000002");
        HttpApiConnection api = connection(user);

        assertTrue(api.updateUser("Jan", "Nowak", "jan@example.com").isSucceeded());
        AppSettings again = connection(user).login(app().getInstallationId());
        app().login(again);
        assertEquals("Nowak", app().getSessionEmail());
        assertEquals("jan@example.com", app().getSessionDevice());

        assertTrue(api.addRate(7, 1, 5, 4, 5, "fine").isSucceeded());
        assertEquals(301, api.addRate(7, 1, 1, 1, 1, "again").status);

        Place from = new Place();
        from.address = "Piwna";
        from.city = "1";
        from.latitude = 54.349;
        from.longitude = 18.652;
        assertTrue(api.addOrRemoveOrder(new LongPair(12, 1), 1, from, null, new Date(), new Date()).isSucceeded());
        AppSettings withOrder = api.login(app().getInstallationId());
        app().login(withOrder);
        assertEquals(1, app().getOrders().get(new LongPair(12, 1)).corporateId);
        assertEquals(1, app().countCompletedOrders());
        assertEquals("Piwna", withOrder.attachments.get(0).address);
        assertTrue(api.removeHistoryAddress(withOrder.attachments.get(0)).isSucceeded());
        assertTrue(api.addOrRemoveOrder(new LongPair(12, 1), 2, null, null, null, null).isSucceeded());
        assertEquals(203, api.addOrRemoveOrder(new LongPair(12, 1), 2, null, null, null, null).status);

        SearchFilter voucher = new SearchFilter();
        voucher.text = "QR-1";
        assertTrue(api.addOrRemoveVoucherAccount(1, voucher).isSucceeded());
        assertEquals(701, api.addOrRemoveVoucherAccount(1, voucher).status);
        assertEquals("QR-1", api.login(app().getInstallationId()).extras.get(0).text);
        assertTrue(api.addOrRemoveVoucherAccount(2, voucher).isSucceeded());

        user.password = "stale";
        assertEquals(100, connection(user).getEspagoClients().status);
    }

    @Test
    public void registeringByCallingTheNumberTheServerGives() {
        ErrorMessage credentials = new ErrorMessage();
        credentials.phoneNumber = "48501000003";
        Note toCall = connection(credentials).getPhonePassword(app().getInstallationId(), new Date(), 0);
        assertEquals(standin.ApiServer.VERIFICATION_NUMBER, toCall.text);
        assertFalse(connection(credentials).verifyPhonePassword(app().getInstallationId()).isSucceeded());

        standIns.api.incomingCall("48501000003");
        Comment verified = connection(credentials).verifyPhonePassword(app().getInstallationId());
        credentials.password = verified.text;
        assertTrue(connection(credentials).login(app().getInstallationId()).isSucceeded());
    }

    @Test
    public void configBeforeLoginCatalogAndCallRequest() {
        AtomicReference<AppConfig> config = new AtomicReference<>();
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
        long company = cities.get().get(0).items.get(0).id;
        new CheckTask(app().getPhoneNumber(), company, "CALL_REQUEST", accepted::set).execute();
        Await.until(() -> accepted.get() != null);
        assertTrue(accepted.get());
        assertEquals(1, standIns.api.accounts.get("48501000004").userActions.size());
    }

    @Test
    public void deletingTheAccountLogsOut() {
        logIn("48501000005");
        app().deleteLogin();
        Await.until(() -> !standIns.api.accounts.containsKey("48501000005"));
        Await.until(() -> !app().getCredentials().isValid());
        assertNull(app().getCorporateNameById(1));
    }
}
