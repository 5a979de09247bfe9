package notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.quanenor.tma.service.TmaFirebaseMessagingService;
import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.activity.OrderNotificationActivity;
import com.quanenor.tma.ui.activity.RateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import support.Session;
import support.WithStandIns;

/**
 * WithStandIns supplies the standIns field that Session.logIn and the token check read.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest extends WithStandIns {

    /**
     * Delivers a push as the push system does: an intent to the app's messaging service.
     */
    private static void push(String... keysAndValues) {
        // This is the action the Firebase messaging service handles as an incoming message, so the
        // service treats the intent as a delivered push.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments alternate key and value, so ("order_id", "5") becomes the extra order_id=5; an
        // odd count would throw at keysAndValues[i + 1].
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // create() followed by startCommand(0, 1) hands the intent to onStartCommand with flags 0
        // and start id 1, as a real start would.
        Robolectric.buildService(TmaFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static Intent tap(Notification notification) {
        // The PendingIntent's shadow returns the intent it was built with, which is what a tap
        // would start, without sending it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void eachOrderNotificationOpensItsOwnOrder() {
        // The timestamp extra is whole seconds since the epoch, taken from the current clock.
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        push("notification_type", "order_notification", "order_id", "5", "timestamp", now,
                "order_city", "Gdańsk", "order_street", "Piwna", "order_building_number", "1", "taxi_description", "Toyota WA 1201");
        push("notification_type", "order_notification", "order_id", "6", "timestamp", now,
                "order_city", "Gdańsk", "order_street", "Długa", "order_building_number", "45", "taxi_description", "Kia WA 1203");

        NotificationManager manager = (NotificationManager) Session.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Two orders must give two notifications; if the second had replaced the first under the
        // same notification id, the count would be 1.
        assertEquals(2, shown.size());
        for (Notification notification : shown) {
            Intent open = tap(notification);
            OrderNotificationActivity screen = Robolectric.buildActivity(OrderNotificationActivity.class, open).setup().get();
            // The order id in each tap intent picks the address to expect: id 5 gives "Piwna 1,
            // Gdańsk", in the form street, number, comma, city. If both notifications carried the
            // same intent, one of the two checks would fail.
            String street = open.getIntExtra("PARAM_ORDER_ID", 0) == 5 ? "Piwna 1, Gdańsk" : "Długa 45, Gdańsk";
            assertEquals(street, ((TextView) screen.findViewById(R.id.address_tv)).getText().toString());
        }
    }

    @Test
    public void aTermOrderNotifiedAgainOpensWithItsNewHour() {
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        push("notification_type", "term_order_notification", "order_id", "7", "timestamp", now,
                "order_city", "Gdańsk", "order_street", "Piwna", "order_building_number", "1", "order_date", "2030-05-01 14:30:00");
        // Same order id 7 pushed again with a later time, 15:00 instead of 14:30.
        push("notification_type", "term_order_notification", "order_id", "7", "timestamp", now,
                "order_city", "Gdańsk", "order_street", "Piwna", "order_building_number", "1", "order_date", "2030-05-01 15:00:00");

        NotificationManager manager = (NotificationManager) Session.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification must now open with the second push's hour: "15:00" from
        // the date "2030-05-01 15:00:00".
        Intent open = tap(shadowOf(manager).getAllNotifications().get(0));
        OrderNotificationActivity screen = Robolectric.buildActivity(OrderNotificationActivity.class, open).setup().get();
        assertEquals("15:00", ((TextView) screen.findViewById(R.id.hour_tv)).getText().toString());
    }

    @Test
    public void aRatingNotificationForLongIdsOpensTheRating() {
        // A rating notification is checked with an account logged in.
        Session.logIn(standIns, "48505000001");
        // The order id has nine digits, and the extra carries it as a string like every other
        // value.
        push("notification_type", "order_rating_notification", "order_id", "345678901", "corporate_id", "12",
                "order_city", "Sopot", "order_street", "Monte Cassino", "order_building_number", "3");

        NotificationManager manager = (NotificationManager) Session.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = tap(shadowOf(manager).getAllNotifications().get(0));
        // The tap must target RateActivity itself, checked by class name before the screen is
        // built.
        assertEquals(RateActivity.class.getName(), open.getComponent().getClassName());
        RateActivity rate = Robolectric.buildActivity(RateActivity.class, open).setup().get();
        assertEquals("Monte Cassino 3, Sopot", ((TextView) rate.findViewById(R.id.activity_rate_address_tv)).getText().toString());
    }

    @Test
    public void aNewPushTokenReachesTheServerAtLogin() {
        // A NEW_TOKEN intent with a "token" extra gives the service a fresh push token before
        // anyone is logged in.
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "push-token-1");
        Robolectric.buildService(TmaFirebaseMessagingService.class, token).create().startCommand(0, 1);
        Session.logIn(standIns, "48505000002");
        assertEquals("push-token-1", standIns.api.accounts.get("48505000002").clientId);
    }
}
