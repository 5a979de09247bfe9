/*
 * Turns push-message data maps into system notifications for three message types: a new order, a
 * term order and a rating request. handleMessage reads each field with a default and hands off to
 * one show method. Each show method builds an Intent with the order's extras for an activity,
 * wraps it in a PendingIntent, makes sure the notification channel exists on API 26 and later, and
 * posts the notification under a tag made from the type plus an id. The two order types are
 * dropped when the message is older than maxAgeSeconds or lacks a city or street.
 */
package notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.activity.OrderNotificationActivity;
import com.quanenor.tma.ui.activity.RateActivity;

import java.util.Map;

public class PushNotificationHandler {

    /**
     * The largest allowed age, in seconds, of an order message (300 s is five minutes), measured
     * from its timestamp to the current time.
     */
    private static int maxAgeSeconds = 300;

    /**
     * Called before every notification on API 26 and later. Creating a channel with an id that
     * already exists does not add a second channel. Returns "" when no NotificationManager is
     * available, and the builder then gets an empty channel id.
     */
    private String createChannel() {

        String name = App.getInstance().getApplicationContext().getString(R.string.notification_channel_name);

        NotificationChannel mChannel;
        mChannel = new NotificationChannel("connection_service_quanenor_tma", name, NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager notificationManager =
                (NotificationManager) App.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(mChannel);
            return "connection_service_quanenor_tma";
        } else {
            return "";
        }
    }

    private void showOrderNotification(int order_id, String city, String street, String building_number,
                                       String taxiDescription, int time_stamp) {
        // For example, a timestamp of 1000 checked at 1400 gives 400, which is more than 300, so
        // nothing is shown. A missing timestamp defaults to 0, which always reads as stale.
        if ((long) (System.currentTimeMillis() / 1000.0F) - time_stamp > maxAgeSeconds || city.isEmpty() || street.isEmpty()) {
            return;
        }
        Intent intent = new Intent().setClass(App.getInstance()
                .getApplicationContext(), OrderNotificationActivity.class);
        // The activity is started from the application context, not from an activity, so a new
        // task is needed; CLEAR_TOP removes any activities above an OrderNotificationActivity that
        // is already running.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PARAM_ORDER_ID", order_id);
        intent.putExtra("PARAM_ORDER_CITY", city);
        intent.putExtra("PARAM_ORDER_STREET", street);
        intent.putExtra("PARAM_ORDER_BUILDING_NUMBER", building_number);
        intent.putExtra("PARAM_TAXI_DESCRIPTION", taxiDescription);

        // The order id is the request code, so each order's notification opens with its own
        // extras, and FLAG_UPDATE_CURRENT refreshes them when the same order is notified again.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                App.getInstance().getApplicationContext(), order_id, intent,
                Build.VERSION.SDK_INT >= 26 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        // Stays empty below API 26, where notifications have no channels.
        String chId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            chId = createChannel();
        }

        Notification noti = new NotificationCompat.Builder(App.getInstance().getApplicationContext(), chId)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setSound(Uri.parse("android.resource://" + App.getInstance().getApplicationContext().getPackageName() + "/" + R.raw.incoming))
                .setContentTitle(App.getInstance().getApplicationContext().getString(R.string.app_name))
                .setContentText(App.getInstance().getApplicationContext().getString(R.string.order_notification_titlte)).build();

        NotificationManager notificationManager = (NotificationManager) App.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and id both come from the order id, so a repeat notice for the same order
        // replaces the one already shown instead of adding another.
        notificationManager.notify("order_notification" + String.valueOf(order_id), order_id, noti);
    }

    /**
     * Unlike the two order types, this notification has no age check and no empty-address check,
     * so it is always posted.
     */
    private void showOrderRatingNotification(int id, String city, String street, String building, int corporate_id) {
        Log.d("GcmService", "handleOrderRating");
        Intent intent = new Intent().setClass(App.getInstance()
                .getApplicationContext(), RateActivity.class);
        // MULTIPLE_TASK with EXCLUDE_FROM_RECENTS opens the rating screen in a separate task that
        // does not show in the recent-apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("PARAM_ORDER_ID", id);
        intent.putExtra("PARAM_ORDER_STREET", street);
        intent.putExtra("PARAM_ORDER_CITY", city);
        intent.putExtra("PARAM_ORDER_BUILDING_NUMBER", building);
        intent.putExtra("PARAM_CORPORATE_ID", corporate_id);
        // The request code is made from the corporate id and order id joined as digits, so 12
        // and 34 give "1234"; hashing the joined text keeps it in int range however long it is.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                App.getInstance().getApplicationContext(),
                (String.valueOf(corporate_id) + String.valueOf(id)).hashCode(), intent,
                Build.VERSION.SDK_INT >= 26 ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        String chId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            chId = createChannel();
        }

        Notification noti = new NotificationCompat.Builder(App.getInstance().getApplicationContext(), chId)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.logo_single)
                .setSound(Uri.parse("android.resource://" + App.getInstance().getApplicationContext().getPackageName() + "/" + R.raw.incoming))
                .setContentTitle(App.getInstance().getApplicationContext().getString(R.string.app_name))
                .setContentText(App.getInstance().getApplicationContext().getString(R.string.rate_order)).build();

        NotificationManager notificationManager = (NotificationManager) App.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag includes the corporate id and the id is the order id, so the same
        // corporate/order pair replaces its earlier rating notice.
        notificationManager.notify("order_rating_notification" + corporate_id, id,
                noti);
    }

    /**
     * Uses the same staleness and address rules as showOrderNotification. It opens the same
     * activity, adds the order date and a term-order flag, and sets no launch flags on the intent.
     */
    private void showTermOrderNotification(int order_id, String city, String street, String building, String orderDate, int time_stamp) {
        if ((long) (System.currentTimeMillis() / 1000.0F) - time_stamp > maxAgeSeconds || city.isEmpty() || street.isEmpty()) {
            return;
        }
        Intent intent = new Intent().setClass(App.getInstance()
                .getApplicationContext(), OrderNotificationActivity.class);
        intent.putExtra("PARAM_ORDER_ID", order_id);
        intent.putExtra("PARAM_ORDER_CITY", city);
        intent.putExtra("PARAM_ORDER_STREET", street);
        intent.putExtra("PARAM_ORDER_BUILDING_NUMBER", building);
        intent.putExtra("PARAM_ORDER_DATE", orderDate);
        intent.putExtra("PARAM_IS_TERM_ORDER", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                App.getInstance().getApplicationContext(), order_id, intent,
                Build.VERSION.SDK_INT >= 26 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        String chId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            chId = createChannel();
        }

        Notification noti = new NotificationCompat.Builder(App.getInstance().getApplicationContext(),
                chId)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setSound(Uri.parse("android.resource://" + App.getInstance().getApplicationContext().getPackageName() + "/" + R.raw.incoming))
                .setContentTitle(App.getInstance().getApplicationContext().getString(R.string.app_name))
                .setContentText(App.getInstance().getApplicationContext().getString(R.string.term_order_notification_titlte)).build();

        NotificationManager notificationManager = (NotificationManager) App.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // The tag prefix differs from that of plain order notifications, so a term notice and an
        // order notice with the same order id can be shown together.
        notificationManager.notify("term_order_notification" + String.valueOf(order_id), order_id, noti);
    }

    /**
     * Returns without effect for a null map, a missing or null type, or an unknown type.
     * Integer.valueOf throws NumberFormatException for a non-numeric order_id, timestamp or
     * corporate_id, and that exception reaches the caller.
     */
    public void handleMessage(Map<String, String> data) {
        if (data == null) {
            return;
        }

        if (!data.containsKey("notification_type")
                || data.get("notification_type") == null) {
            return;
        }

        int order_id = 0;
        // A missing key or a null value both leave order_id at 0.
        if (data.containsKey("order_id")) {
            order_id = data.get("order_id") == null ? 0 : Integer.valueOf(data.get("order_id"));
        }

        int time_stamp = 0;
        if (data.containsKey("timestamp")) {
            time_stamp = data.get("timestamp") == null ? 0 : Integer.valueOf(data.get("timestamp"));
        }

        String notificationType = data.containsKey("notification_type") ? data.get("notification_type") : "";

        // Each case reads the fields its show method needs, and each field defaults to "" when its
        // key is absent.
        switch (notificationType) {
            case "order_notification":
                String city = "";
                if (data.containsKey("order_city")) {
                    city = data.get("order_city");
                }
                String street = "";
                if (data.containsKey("order_street")) {
                    street = data.get("order_street");
                }
                String building_number = "";
                if (data.containsKey("order_building_number")) {
                    building_number = data.get("order_building_number");
                }
                String taxiDescription = "";
                if (data.containsKey("taxi_description")) {
                    taxiDescription = data.get("taxi_description");
                }
                showOrderNotification(order_id, city, street, building_number, taxiDescription, time_stamp);
                break;
            case "term_order_notification":
                String order_city = "";
                if (data.containsKey("order_city")) {
                    order_city = data.get("order_city");
                }
                String order_street = "";
                if (data.containsKey("order_street")) {
                    order_street = data.get("order_street");
                }
                String order_building_number = "";
                if (data.containsKey("order_building_number")) {
                    order_building_number = data.get("order_building_number");
                }
                String order_date = "";
                if (data.containsKey("order_date")) {
                    order_date = data.get("order_date");
                }
                showTermOrderNotification(order_id, order_city, order_street, order_building_number, order_date, time_stamp);
                break;
            case "order_rating_notification":
                // The default "0" gives corporate_id 0 when the key is absent; "12" parses to 12.
                String corporateId = "0";
                int corporate_id = 0;
                if (data.containsKey("corporate_id")) {
                    corporateId = data.get("corporate_id");
                }
                // A key that is present but mapped to null also gives 0 here.
                corporate_id = corporateId == null ? 0 : Integer.valueOf(corporateId);

                String rating_order_city = "";
                if (data.containsKey("order_city")) {
                    rating_order_city = data.get("order_city");
                }
                String rating_order_street = "";
                if (data.containsKey("order_street")) {
                    rating_order_street = data.get("order_street");
                }
                String rating_order_building_number = "";
                if (data.containsKey("order_building_number")) {
                    rating_order_building_number = data.get("order_building_number");
                }
                showOrderRatingNotification(order_id, rating_order_city, rating_order_street, rating_order_building_number, corporate_id);
                break;
            // Types not listed above produce no notification.
            default:
                return;
        }
    }
}
