package app.geo;

import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.activity.MainAdvancedActivity;

import app.dialog.MessageDialog;

/**
 * The last step of ordering on the map screen: an order whose price is only estimated goes out
 * once the user confirms that price; one with a guaranteed price, or with no price yet, goes out
 * at once.
 */
public class OrderConfirmFlow {
    private static final int PRICE_STATE_ESTIMATED = 2;

    private final MainAdvancedActivity activity;

    public OrderConfirmFlow(MainAdvancedActivity activity) {
        this.activity = activity;
    }

    public void start() {
        activity.hideKeyboard();
        if (activity.getPriceState() != PRICE_STATE_ESTIMATED) {
            activity.sendOrder();
            return;
        }
        MessageDialog dialog = new MessageDialog(activity, activity.getString(R.string.estimated_price), null);
        dialog.setPositiveButton(R.string.order, (d, which) -> activity.sendOrder());
        dialog.setNegativeButton(R.string.cancel, (d, which) -> { });
        dialog.show();
    }
}
