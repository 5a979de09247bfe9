/*
 * Modal dialog that follows one submitted order through its states and shows a title, an icon, a
 * countdown bar and buttons to match. A caller drives it by passing each new state to updateState,
 * which picks the layout and may start a countdown. The countdown is a Runnable reposted on a
 * Handler every 100 ms that fills the progress bar and, when time runs out, either restarts (state
 * 3) or stops and notifies the dismiss listener (state 2). The orders-list and map buttons report
 * to caller-set listeners; those and the OK button then clear the stored state, stop the countdown
 * and dismiss, and onStop does the same clearing however the dialog closes.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import model.IdRef;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

/**
 * Dialog pokazywany po wysłaniu zamówienia.
 */
public class OrderDialog extends Dialog {
    /**
     * Listener wywoływany po zakończeniu odliczania, gdy zamówienie jest w stanie 2.
     */
    public interface OrderDialogListener {
        /**
         * Called from the countdown task when a state-2 countdown runs out; the dialog does not
         * dismiss itself then, so closing it is left to the listener.
         */
        public void onDismiss();
    }

    // Zmienne stałe kontrolek
    private Dialog self;
    private ProgressBar progressBar;
    private TextView titleView;
    private ImageView iconView;
    private Button ordersListButton;
    private Button okButton;
    private Button mapButton;
    /**
     * Caller-set listeners for the map and orders-list buttons; each is called with this dialog
     * and which set to 0, before the dialog clears its state and dismisses.
     */
    private DialogInterface.OnClickListener mapClickListener;
    private DialogInterface.OnClickListener ordersListClickListener;
    private Button callButton;
    private View separatorOne;
    private View separatorTwo;
    private View separatorThree;
    /**
     * Called only from the countdown task, and only when it ends in state 2.
     */
    private OrderDialogListener dismissListener;

    // Zmienne tymczasowe
    private IdRef orderState;
    // Ile ticków (100ms) zostało do końca progress bara
    private int remainingTicks;
    // Całkowita długość progress bara w tickach
    private int totalTicks;
    // Id zasobu stringa tytułu
    private int titleResId;
    // Czy timer progress bara działa
    private boolean progressRunning;

    public OrderDialog(Context context) {
        super(context);

        // Kept so the anonymous click listeners can pass the dialog itself as the DialogInterface
        // argument, where this would mean the listener object.
        self = this;
        orderState = new IdRef();
        // -1 marks no countdown; setProgress replaces both counts and stopProgressTask puts
        // remainingTicks back to -1.
        remainingTicks = -1;
        totalTicks = -1;
        // Default title until setTitle is called; onCreate shows whatever id is stored here, so a
        // setTitle made before the dialog is created still takes effect.
        titleResId = R.string.please_wait;
        progressRunning = false;
    }


    /**
     * Null-tolerant helpers: updateState may run before onCreate has found the views, and then
     * these calls do nothing.
     */
    private void setViewEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Maps a mode to a drawable: 1 search, 2 clock, 3 done, 4 failed; 0 and any other value hide
     * the icon, because default shares the case 0 branch.
     */
    private void updateIcon(int mode) {
        if (iconView == null) {
            return;
        }

        //znaczki

        switch (mode) {
            default:
            case 0:{
                iconView.setVisibility(View.GONE);
                break;
            }
            case 1:{
                iconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_search_big));
                iconView.setVisibility(View.VISIBLE);
                break;
            }
            case 2:{
                iconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_clock_big));
                iconView.setVisibility(View.VISIBLE);
                break;
            }
            case 3: {
                iconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_done_big));
                iconView.setVisibility(View.VISIBLE);
                break;
            }
            case 4: {
                iconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_failed_big));
                iconView.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
    private void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the dialog and progressTask runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * One tick of the countdown. It shows elapsed ticks, so with total 350 and remaining 349 the
     * progress is 1, then reposts itself after 100 ms while ticks remain, so 35 seconds take 350
     * posts. At zero the bar is full; in state 3 the count is reset and the loop goes on,
     * otherwise the task stops and, in state 2, tells the dismiss listener.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            progressRunning = true;
            progressBar.setProgress(totalTicks - remainingTicks);
            if (remainingTicks > 0) {
                remainingTicks--;
                handler.postDelayed(this, 100);
            } else {
                if (orderState.id == 3) {
                    // Resets both counts to 350 ticks and the repost below keeps the same chain
                    // going, so the bar refills from zero. Only id 3 loops here: id 11 shares the
                    // layout in updateState but its countdown ends after one pass.
                    setProgress(35, false);
                    handler.postDelayed(this, 100);
                } else {
                    // This run was the last post, so clearing the flag lets a later setProgress
                    // with enabled true start a new chain.
                    handler.removeCallbacks(this);
                    progressRunning = false;
                    if (orderState.id == 2 && dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                }
            }
        }
    };

    /**
     * Włącza licznik czasu czekania
     */
    private void startProgressTask() {
        // A countdown of zero or less, such as setProgress(0, true), is not started and resets the
        // counts as a stop would.
        if (remainingTicks > 0) {
            progressRunning = true;
            // The flag is set before the first post so that a setProgress arriving in between does
            // not start a second chain.
            handler.postDelayed(progressTask, 100);
        } else {
            stopProgressTask();
        }
    }

    /**
     * Wyłączenie licznika czasu
     */
    private void stopProgressTask() {
        if (progressTask != null) {
            // removeCallbacks drops any pending tick, so the bar freezes where it is; the progress
            // value itself is not reset.
            remainingTicks = -1;
            handler.removeCallbacks(progressTask);
            progressRunning = false;
        }
    }

    /**
     * However the dialog is closed, the countdown stops and the state is cleared, as the buttons
     * do, so the next show starts afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        orderState = new IdRef();
        stopProgressTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android accepts window features only before the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_order);
        // Back presses and outside taps cannot close the dialog, so the buttons and dismiss calls
        // from code are the only ways out.
        setCancelable(false);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The changed width reaches the window through the setAttributes call that follows.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.dialog_background));

        // Find controls by context.view
        ordersListButton = findViewById(R.id.orders_list_btn);
        // Calls the caller's listener first, while the dialog is still showing and its state
        // intact, then clears the state, stops the countdown and dismisses; the map button follows
        // the same order.
        ordersListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ordersListClickListener != null) {
                    ordersListClickListener.onClick(self, 0);
                }
                orderState = new IdRef();
                stopProgressTask();
                dismiss();
            }
        });
        // The orders-list, OK and map buttons start disabled; updateState enables them per state.
        setViewEnabled(ordersListButton, false);

        okButton = findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderState = new IdRef();
                stopProgressTask();
                dismiss();
            }

        });
        setViewEnabled(okButton, false);

        separatorOne = findViewById(R.id.separator_1);
        separatorTwo = findViewById(R.id.separator_2);
        separatorThree = findViewById(R.id.separator_3);

        mapButton = findViewById(R.id.map_btn);
        // The map button is wired only in app mode 2; in other modes it is hidden here and gets no
        // click listener.
        if (App.getInstance().getMode() == 2) {
            separatorOne.setVisibility(View.VISIBLE);
            mapButton.setVisibility(View.VISIBLE);
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mapClickListener != null) {
                        mapClickListener.onClick(self, 0);
                    }
                    orderState = new IdRef();
                    stopProgressTask();
                    dismiss();
                }
            });
            setViewEnabled(mapButton, false);
        } else {
            separatorOne.setVisibility(View.GONE);
            mapButton.setVisibility(View.GONE);
        }

        callButton = findViewById(R.id.call_btn);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // With more than one corporate the user picks one in a CallDialog; otherwise
                    // the single corporate phone is dialled, or a toast is shown when it is null
                    // or empty. This button never dismisses the order dialog.
                    if (App.getInstance().getCorporates().size() > 1) {
                        new CallDialog(getContext()).show();
                    } else {
                        String phone = App.getInstance().getCorporatePhone();
                        if (phone != null && !phone.isEmpty()) {
                            App.getInstance().dialPhone(phone);
                        } else {
                            App.getInstance().showToast(R.string.corporate_phone_number_not_set);
                        }
                    }
            }
        });

        progressBar = findViewById(R.id.progress_bar);

        titleView = findViewById(R.id.title_tv);
        titleView.setText(getContext().getString(titleResId));

        iconView = findViewById(R.id.icon_iv);
    }

    public void setMapClickListener(DialogInterface.OnClickListener mapClickListener) {
        this.mapClickListener = mapClickListener;
    }

    public void setOrdersListClickListener(DialogInterface.OnClickListener ordersListClickListener) {
        this.ordersListClickListener = ordersListClickListener;
    }

    public void setDismissListener(OrderDialogListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Converts seconds to 100 ms ticks, so 35 gives 350, and makes that the bar's maximum. The
     * countdown starts only when the views exist, enabled is true and no chain is running; a
     * running chain picks up the new counts on its next tick, which is how a move from state 2 to
     * 3 switches to the 35-second count. Before onCreate the counts are stored but nothing starts.
     */
    public void setProgress(int timeInSeconds, boolean enabled) {
        remainingTicks = timeInSeconds * 10;
        totalTicks = remainingTicks;
        if (progressBar != null) {
            progressBar.setMax(remainingTicks);
        }

        if (progressBar != null && enabled && !progressRunning) {
            startProgressTask();
        }
    }

    @Override
    public void setTitle(int res) {
        // Stores the id even before onCreate, when titleView is still null, so onCreate can show
        // it.
        titleResId = res;
        if (titleView != null) {
            titleView.setText(getContext().getString(res));
        }
    }

    /**
     * Zmiana stanu dialoga.
     *
     * @param aRef Nowy obiekt orderState.
     */
    public void updateState(IdRef aRef) {
        // Repeated reports of the same state id are ignored, so polling does not restart the
        // countdown or refill the bar on every update.
        if (orderState.id == aRef.id) {
            return;
        }
        orderState = aRef;

        // Ids without a case below, such as 5 or 14, are still stored but change no view.
        switch (orderState.id) {
            // Id 0, and id 2 with discount enabled, share this layout: done icon, no bar, orders
            // list and OK enabled, map hidden.
            case 0: {
                setTitle(R.string.add_order_dialog_title_order_in_new_state);
                updateIcon(3);
                setViewVisibility(progressBar, View.GONE);
                setViewEnabled(mapButton, false);
                setViewEnabled(ordersListButton, true);
                setViewEnabled(okButton, true);
                setViewVisibility(ordersListButton, View.VISIBLE);
                setViewVisibility(mapButton, View.GONE);
                setViewVisibility(okButton, View.VISIBLE);
                setViewVisibility(separatorOne, View.VISIBLE);
                setViewVisibility(separatorTwo, View.GONE);
                stopProgressTask();
                break;
            }
            case 1:
            case 16: {
                setTitle(R.string.add_order_dialog_title_order_term_state);
                updateIcon(3);
                setViewVisibility(progressBar, View.GONE);
                setViewEnabled(mapButton, false);
                setViewEnabled(ordersListButton, true);
                // Only the orders-list button remains; OK is both disabled and hidden, and the
                // call button is hidden.
                setViewEnabled(okButton, false);
                setViewVisibility(mapButton, View.GONE);
                setViewVisibility(ordersListButton, View.VISIBLE);
                setViewVisibility(okButton, View.GONE);
                setViewVisibility(separatorOne, View.GONE);
                setViewVisibility(separatorTwo, View.GONE);
                setViewVisibility(callButton, View.GONE);
                setViewVisibility(separatorThree, View.GONE);
                stopProgressTask();
                break;
            }
            case 2: {
                // With discount enabled, state 2 shows as a finished submission with no countdown;
                // otherwise it waits through a countdown of the corporate timeout in seconds, at
                // the end of which the dismiss listener is called.
                if (App.getInstance().isDiscountEnabled()) {
                    setTitle(R.string.add_order_dialog_title_order_in_new_state);
                    updateIcon(3);
                    setViewVisibility(progressBar, View.GONE);
                    setViewEnabled(mapButton, false);
                    setViewEnabled(ordersListButton, true);
                    setViewEnabled(okButton, true);
                    setViewVisibility(ordersListButton, View.VISIBLE);
                    setViewVisibility(mapButton, View.GONE);
                    setViewVisibility(okButton, View.VISIBLE);
                    setViewVisibility(separatorOne, View.VISIBLE);
                    setViewVisibility(separatorTwo, View.GONE);
                    stopProgressTask();
                } else {
                    setTitle(R.string.add_order_dialog_title_order_in_onstock_state);
                    // Called before the bar is made visible; the countdown runs only if onCreate
                    // has already found the progress bar.
                    setProgress(App.getInstance().getCorporateTimeout(), true);
                    updateIcon(1);
                    setViewVisibility(progressBar, View.VISIBLE);
                    setViewEnabled(mapButton, false);
                    setViewEnabled(ordersListButton, false);
                    setViewEnabled(okButton, false);
                    setViewVisibility(ordersListButton, View.VISIBLE);

                    // Hotel mode hides the map button and its separator; the same rule recurs in
                    // the pending and ongoing states.
                    if (App.getInstance().hasHotelMode()) {
                        setViewVisibility(mapButton, View.GONE);
                        setViewVisibility(separatorOne, View.GONE);
                    } else {
                        setViewVisibility(mapButton, View.VISIBLE);
                        setViewVisibility(separatorOne, View.VISIBLE);
                    }
                    setViewVisibility(okButton, View.GONE);
                    setViewVisibility(separatorTwo, View.GONE);

                    setViewVisibility(callButton, View.GONE);
                    setViewVisibility(separatorThree, View.GONE);
                }
                break;
            }
            case 3:
            case 11: {
                setTitle(R.string.add_order_dialog_title_order_in_pengind_state);
                // A fixed 35-second cycle; for id 3 the countdown task restarts it each time it
                // runs out, for id 11 it runs once. There is no stopProgressTask here, so a
                // running countdown carries on with the new count.
                setProgress(35, true);
                updateIcon(2);
                setViewVisibility(progressBar, View.VISIBLE);
                setViewEnabled(mapButton, false);
                setViewEnabled(ordersListButton, false);
                setViewEnabled(okButton, false);
                setViewVisibility(ordersListButton, View.VISIBLE);

                if (App.getInstance().hasHotelMode()) {
                    setViewVisibility(mapButton, View.GONE);
                    setViewVisibility(separatorOne, View.GONE);
                } else {
                    setViewVisibility(mapButton, View.VISIBLE);
                    setViewVisibility(separatorOne, View.VISIBLE);
                }
                setViewVisibility(okButton, View.GONE);
                setViewVisibility(separatorTwo, View.GONE);
                setViewVisibility(callButton, View.GONE);
                setViewVisibility(separatorThree, View.GONE);
                break;
            }
            case 4:
            case 12: {
                setTitle(R.string.add_order_dialog_title_order_in_ongoing_state);
                updateIcon(3);
                setViewVisibility(progressBar, View.GONE);
                // Ongoing is the only state that enables the map button; OK keeps whatever enabled
                // state it had but is hidden.
                setViewEnabled(mapButton, true);
                setViewEnabled(ordersListButton, true);
                setViewVisibility(ordersListButton, View.VISIBLE);

                if (App.getInstance().hasHotelMode()) {
                    setViewVisibility(mapButton, View.GONE);
                    setViewVisibility(separatorOne, View.GONE);
                } else {
                    setViewVisibility(mapButton, View.VISIBLE);
                    setViewVisibility(separatorOne, View.VISIBLE);
                }
                setViewVisibility(okButton, View.GONE);
                setViewVisibility(separatorTwo, View.GONE);
                setViewVisibility(callButton, View.GONE);
                setViewVisibility(separatorThree, View.GONE);
                // Stops a countdown left over from the waiting or pending states.
                stopProgressTask();
                break;
            }
            case 6: {
                // Closed: only OK remains, with the orders list, map and call buttons hidden.
                setTitle(R.string.add_order_dialog_title_order_closed_ok_state);
                updateIcon(3);
                setViewVisibility(progressBar, View.GONE);
                setViewEnabled(mapButton, false);
                setViewEnabled(ordersListButton, false);
                setViewEnabled(okButton, true);
                setViewVisibility(ordersListButton, View.GONE);
                setViewVisibility(mapButton, View.GONE);
                setViewVisibility(okButton, View.VISIBLE);
                setViewVisibility(separatorOne, View.GONE);
                setViewVisibility(separatorTwo, View.GONE);
                setViewVisibility(callButton, View.GONE);
                setViewVisibility(separatorThree, View.GONE);
                stopProgressTask();
                break;
            }
            case 7:
            case 8: {
                // Ids 7, 8, 9, 10 and 13 share one layout: failed icon, OK only, plus the call
                // button under the rule below; only the title differs.
                setTitle(R.string.add_order_dialog_title_order_canceled);
                updateIcon(4);
                setViewVisibility(progressBar, View.GONE);
                setViewEnabled(mapButton, false);
                setViewEnabled(ordersListButton, false);
                setViewEnabled(okButton, true);
                setViewVisibility(ordersListButton, View.GONE);
                setViewVisibility(mapButton, View.GONE);
                setViewVisibility(okButton, View.VISIBLE);
                setViewVisibility(separatorOne, View.GONE);
                setViewVisibility(separatorTwo, View.GONE);

                // The call button is shown unless hotel mode and calling the corporate are both on.
                if (!App.getInstance().hasHotelMode() || !App.getInstance().isCallToCompanyEnabled()) {
                    // When the condition is false, the call button and its separator keep the
                    // visibility they had before.
                    setViewVisibility(callButton, View.VISIBLE);
                    setViewVisibility(separatorThree, View.VISIBLE);
                }
                stopProgressTask();
                break;
            }
            case 9: {
                setTitle(R.string.add_order_dialog_title_order_closed_by_resignation_state);
                updateIcon(4);
                setViewVisibility(progressBar, View.GONE);
                setViewEnabled(mapButton, false);
                setViewEnabled(ordersListButton, false);
                setViewEnabled(okButton, true);
                setViewVisibility(ordersListButton, View.GONE);
                setViewVisibility(mapButton, View.GONE);
                setViewVisibility(okButton, View.VISIBLE);
                setViewVisibility(separatorOne, View.GONE);
                setViewVisibility(separatorTwo, View.GONE);

                // Same call-button rule as in the cancelled states.
                if (!App.getInstance().hasHotelMode() || !App.getInstance().isCallToCompanyEnabled()) {
                    setViewVisibility(callButton, View.VISIBLE);
                    setViewVisibility(separatorThree, View.VISIBLE);
                }
                stopProgressTask();
                break;
            }
            case 10: {
                setTitle(R.string.add_order_dialog_title_order_on_delete);
                updateIcon(4);
                setViewVisibility(progressBar, View.GONE);
                setViewEnabled(mapButton, false);
                setViewEnabled(ordersListButton, false);
                setViewEnabled(okButton, true);
                setViewVisibility(ordersListButton, View.GONE);
                setViewVisibility(mapButton, View.GONE);
                setViewVisibility(okButton, View.VISIBLE);
                setViewVisibility(separatorOne, View.GONE);
                setViewVisibility(separatorTwo, View.GONE);

                if (!App.getInstance().hasHotelMode() || !App.getInstance().isCallToCompanyEnabled()) {
                    setViewVisibility(callButton, View.VISIBLE);
                    setViewVisibility(separatorThree, View.VISIBLE);
                }
                stopProgressTask();
                break;
            }
            case 13: {
                // Same layout as the cancelled states, with its own title.
                setTitle(R.string.add_order_dialog_title_order_to_long_on_stock);
                updateIcon(4);
                setViewVisibility(progressBar, View.GONE);
                setViewEnabled(mapButton, false);
                setViewEnabled(ordersListButton, false);
                setViewEnabled(okButton, true);
                setViewVisibility(ordersListButton, View.GONE);
                setViewVisibility(mapButton, View.GONE);
                setViewVisibility(okButton, View.VISIBLE);
                setViewVisibility(separatorOne, View.GONE);
                setViewVisibility(separatorTwo, View.GONE);

                if (!App.getInstance().hasHotelMode() || !App.getInstance().isCallToCompanyEnabled()) {
                    setViewVisibility(callButton, View.VISIBLE);
                    setViewVisibility(separatorThree, View.VISIBLE);
                }
                stopProgressTask();
                break;
            }
        }
    }
}
