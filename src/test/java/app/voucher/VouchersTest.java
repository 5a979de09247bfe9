/*
 * Robolectric tests for voucher accounts: adding one by typing its code or by scanning its QR
 * code, seeing its limits, deleting it, dropping an expired one, and dismissing the checking
 * dialog when the screen is destroyed. Each step waits on asynchronous results, with shown polling
 * for the newest dialog of a given type. The app and the server accounts in standIns.api must end
 * up with the same vouchers.
 */
package app.voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.activity.VoucherAccountsActivity;
import com.quanenor.tma.ui.activity.VoucherScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import api.HttpApiConnection;
import app.dialog.MessageDialog;
import app.dialog.VoucherAccountDialog;
import app.dialog.VoucherDetailsDialog;
import app.model.SearchFilter;
import support.WithStandIns;
import support.Await;
import support.Session;
import util.CameraPreview;

@RunWith(RobolectricTestRunner.class)
public class VouchersTest extends WithStandIns {

    /**
     * Polls until the newest dialog is of the requested type and is showing, then returns it cast
     * to that type.
     */
    private static <T extends Dialog> T shown(Class<T> type) {
        Await.until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens the accounts screen and taps its add button, which is expected to open the code entry
     * dialog.
     */
    private static VoucherAccountsActivity openAccounts() {
        VoucherAccountsActivity screen = Robolectric.buildActivity(VoucherAccountsActivity.class).setup().get();
        screen.findViewById(R.id.add_voucher_account_btn).performClick();
        return screen;
    }

    /** Adds the account shown in the details dialog and waits until the list shows it. */
    private static ListView addShownAccount(VoucherAccountsActivity screen, String phone, String code) {
        // Confirming in the details dialog adds the account; the first list row and the server's
        // voucher list must then both hold exactly that one code.
        shown(VoucherDetailsDialog.class).findViewById(R.id.right_bottom_btn).performClick();
        ListView list = screen.findViewById(R.id.voucher_accounts_lv);
        Await.until(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(code, text(list.getAdapter().getView(0, null, list), R.id.qr_code_tv));
        assertEquals(Arrays.asList(code), standIns.api.accounts.get(phone).vouchers);
        return list;
    }

    @Test
    public void addAVoucherByItsCodeSeeItsLimitsAndDeleteIt() {
        Session.logIn(standIns, "48501000066");
        VoucherAccountsActivity screen = openAccounts();
        VoucherAccountDialog enter = shown(VoucherAccountDialog.class);
        ((EditText) enter.findViewById(R.id.qr_code_et)).setText("1111222233334444");
        enter.findViewById(R.id.right_bottom_btn).performClick();

        VoucherDetailsDialog details = shown(VoucherDetailsDialog.class);
        // The code is shown in groups of four: "1111222233334444" becomes "1111-2222-3333-4444".
        assertEquals("1111-2222-3333-4444", text(details.getWindow().getDecorView(), R.id.qr_code_tv));
        ListView limits = details.findViewById(R.id.voucher_details_dialog_limits_lv);
        // Each limit row joins a city name and an amount, checked here as "Taxi Gdańsk 300 PLN"
        // and "Taxi Sopot 120 PLN".
        View first = limits.getAdapter().getView(0, null, limits), second = limits.getAdapter().getView(1, null, limits);
        assertEquals("Taxi Gdańsk 300 PLN", text(first, R.id.city_name_tv) + " " + text(first, R.id.limit_tv));
        assertEquals("Taxi Sopot 120 PLN", text(second, R.id.city_name_tv) + " " + text(second, R.id.limit_tv));
        // The dialog's image loads later, so the test waits until the image view has a drawable.
        Await.until(() -> ((ImageView) details.findViewById(R.id.imageView)).getDrawable() != null);

        ListView list = addShownAccount(screen, "48501000066", "1111222233334444");
        // Tapping the row opens the details again; its button asks for deletion, and the message
        // dialog confirms it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shown(VoucherDetailsDialog.class).findViewById(R.id.right_bottom_btn).performClick();
        shown(MessageDialog.class).findViewById(R.id.right_bottom_btn).performClick();
        // Once the empty-list text is visible, the server account and the App must both hold no
        // vouchers.
        Await.until(() -> screen.findViewById(R.id.empty_voucher_accounts_tv).getVisibility() == View.VISIBLE);
        assertEquals(0, standIns.api.accounts.get("48501000066").vouchers.size());
        assertEquals(0, Session.app().getVoucherAccounts().size());
    }

    @Test
    public void leavingTheAccountsWhileAVoucherIsCheckedDismissesTheDialog() {
        Session.logIn(standIns, "48501000069");
        // The controller is kept so the screen can be paused, stopped and destroyed while the
        // check is still waiting.
        ActivityController<VoucherAccountsActivity> left = Robolectric.buildActivity(VoucherAccountsActivity.class).setup();
        left.get().findViewById(R.id.add_voucher_account_btn).performClick();
        VoucherAccountDialog enter = shown(VoucherAccountDialog.class);
        ((EditText) enter.findViewById(R.id.qr_code_et)).setText("1111222233334444");
        // The check answers only once the screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        enter.findViewById(R.id.right_bottom_btn).performClick();
        // The newest dialog right after the tap is the one shown while the code is checked.
        Dialog checking = ShadowDialog.getLatestDialog();
        left.pause().stop().destroy();
        // Destroying the screen must dismiss that dialog even though the check has not answered.
        assertFalse(checking.isShowing());
        // Restores the default executor for the tests that follow.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void anExpiredVoucherIsDroppedAndOneNotUsableNowStays() {
        Session.logIn(standIns, "48501000067");
        HttpApiConnection api = new HttpApiConnection(Session.app().getCredentials(), Session.app().getApiUrl());
        // Both codes are added over the API, and logIn runs again afterwards so the accounts
        // screen reads them from a fresh session.
        for (String code : new String[] {"5555666677778888", "9999000011112222"}) {
            SearchFilter account = new SearchFilter();
            account.text = code;
            api.addOrRemoveVoucherAccount(1, account);
        }
        Session.logIn(standIns, "48501000067");
        VoucherAccountsActivity screen = Robolectric.buildActivity(VoucherAccountsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.voucher_accounts_lv);
        Await.until(() -> list.getVisibility() == View.VISIBLE);
        // Visibility of the list is not enough; the App's list must have settled at one account
        // before the rows are counted.
        Await.until(() -> Session.app().getVoucherAccounts().size() == 1);
        assertEquals(1, list.getAdapter().getCount());
        // Only 5555666677778888 stays, in the list and on the server; 9999000011112222 is the one
        // dropped.
        assertEquals("5555666677778888", text(list.getAdapter().getView(0, null, list), R.id.qr_code_tv));
        assertEquals(Arrays.asList("5555666677778888"), standIns.api.accounts.get("48501000067").vouchers);
    }

    @Test
    public void addAVoucherByScanningItsQrCode() throws Exception {
        Session.logIn(standIns, "48501000068");
        // Camera permission is granted beforehand so the scan button can start the scanner for a
        // result.
        shadowOf(Session.app()).grantPermissions(Manifest.permission.CAMERA);
        VoucherAccountsActivity screen = openAccounts();
        shown(VoucherAccountDialog.class).findViewById(R.id.scan_btn).performClick();
        // The scanner's intent is kept so the result can be sent back to the accounts screen under
        // the same request.
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;

        ActivityController<VoucherScannerActivity> controller = Robolectric.buildActivity(VoucherScannerActivity.class, scan).setup();
        VoucherScannerActivity scanner = controller.get();
        // The screen is left and comes back (the screen turned off): one preview, and it keeps focusing.
        controller.pause().resume();
        FrameLayout previews = scanner.findViewById(R.id.activity_configuration_scanner_camera_preview);
        // After pausing and resuming there must still be exactly one preview view in the frame.
        assertEquals(1, previews.getChildCount());
        CameraPreview preview = (CameraPreview) previews.getChildAt(0);
        // Called directly, it runs the preview set-up in CameraPreview: the display, the frame
        // callback, the preview start and the first autofocus.
        preview.surfaceCreated(preview.getHolder());
        // The camera is read from the activity's private field named "camera".
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        // Completing one autofocus and then advancing the main looper by one second must lead to a
        // new autofocus request.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(scanner.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The voucher's printed QR code in front of the camera: a grey frame (NV21) holding it.
        BufferedImage qr = ImageIO.read(new URL(standIns.api.url("qr/2222333344445555")));
        // An NV21 frame takes width × height bytes of luminance plus half that again for colour; a
        // 640 × 480 preview gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every byte starts at 255, and only the luminance plane is then written.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                // The lowest eight bits of each QR pixel's RGB value are copied into luminance at
                // 40 columns right and 20 rows down, so pixel (0,0) lands at index 20 × width +
                // 40. The image must fit inside the preview size, or rows spill into the next line
                // or past the end.
                frame[(y + 20) * size.width + x + 40] = (byte) (qr.getRGB(x, y) & 0xff);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // One decoded frame must finish the scanner with RESULT_OK and the code in the "voucherId"
        // extra.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("2222333344445555", result.getStringExtra("voucherId"));

        // The scanner's result goes back to the accounts screen, which must then show the details
        // dialog for that code and add it as for a typed code.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, result);
        addShownAccount(screen, "48501000068", "2222333344445555");
    }
}
