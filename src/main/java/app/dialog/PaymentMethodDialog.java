/*
 * Lets the user pick how to pay: cash, a voucher account, a cashless option, a saved card or the
 * in-taxi terminal. Each choice is a tab tied to an int mode (1 cash, 2 voucher, 5 cashless, 3
 * card, 4 terminal). onCreate wires the tabs whose feature flags are on, and showMode then
 * highlights the current tab, shows its frame and starts the matching AsyncTask loader. Each
 * loader reads its input on the UI thread, fetches in the background and updates its adapter and
 * views back on the UI thread. The final choice reaches the caller only through
 * PaymentMethodListener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import adapter.CashlessPaymentAdapter;
import adapter.PaymentCardAdapter;
import adapter.VoucherAccountAdapter;
import api.HttpApiConnection;
import app.api.CardListResponse;
import app.geo.NetworkUtils;
import app.model.PaymentCard;
import app.model.SearchFilter;
import app.voucher.api.VoucherApi;
import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.activity.CashlessPaymentOptionsActivity;
import com.quanenor.tma.ui.activity.MyProfileActivity;
import com.quanenor.tma.ui.activity.PaymentCardsActivity;
import com.quanenor.tma.ui.activity.VoucherAccountsActivity;
import billing.CashlessOptionsFetcher;
import billing.json.PaymentOption;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PaymentMethodDialog extends Dialog {

    /**
     * Every callback is made on the UI thread from a click handler, next to the dismiss call.
     */
    public interface PaymentMethodListener {
        /* вызывается после выбора ваучерного счета */
        void onVoucherSelected(VoucherApi.VerificationDetails voucherAccount);

        /* charge to terminal */
        void onCardInTaxiSelected();

        /* вызывается после выбора оплаты наличными */
        void onCashSelected();

        /**
         * Receives the row the user tapped in the cashless list, with no per-item error check.
         */
        void onCashlessSelected(PaymentOption option);

        /**
         * By the time this runs, the card's id has already been saved in App as the last one used.
         */
        void onCardSelected(PaymentCard paymentCard);
    }

    private PaymentMethodListener listener;
    /**
     * Kept apart from getContext() and used for the voucher error message and for opening the
     * profile screen.
     */
    private Context context;

    /**
     * Current tab. Any value other than 1 to 5, such as the 0 fallback, is drawn as cash by
     * showMode but gets no confirm action from the right button.
     */
    private int mode;
    /**
     * Only the value 2 changes anything: together with App's card-payment-only setting it hides
     * the cash, voucher and terminal choices.
     */
    private int variant = 0;

    public void setListener(PaymentMethodListener listener) {
        this.listener = listener;
    }

    /**
     * Sent with every voucher verification, so each account is checked against this date.
     */
    private Date date;

    /**
     * Leaves variant at 0, so the card-payment-only hiding never applies.
     */
    public PaymentMethodDialog(Context context, int mode, Date date) {
        super(context);
        this.context = context;
        this.mode = mode;
        this.date = date;
    }

    public PaymentMethodDialog(Context context, int mode, Date date, int variant) {
        super(context);
        this.context = context;
        this.mode = mode;
        this.date = date;
        this.variant = variant;
    }

    private TextView cashTab;
    private TextView voucherAccountTab;
    private TextView cashlessTab;
    private TextView paymentCardTab;
    private TextView terminalTab;
    private View voucherBlock;
    private View voucherFrame;
    private View cashlessBlock;
    private View cashlessFrame;
    private View cardBlock;
    private View cardFrame;
    private View terminalBlock;
    private VoucherAccountAdapter voucherAdapter;
    private ListView voucherList;
    private Button addVoucherButton;
    private View voucherLoadingBar;
    private CashlessPaymentAdapter cashlessAdapter;
    private ListView cashlessList;
    private Button addCashlessButton;
    private View cashlessLoadingBar;
    private PaymentCardAdapter cardAdapter;
    private ListView cardList;
    private Button addPaymentCardButton;
    private View cardLoadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_payment_method_picker);
        // The width is widened to match the parent and written back with setAttributes, and the
        // fullscreen flag hides the status bar while the dialog is up.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));

        // Tabs, blocks and frames are looked up for every option, including disabled ones, because
        // showMode dims every tab and hides every frame whatever the feature flags are.
        cashTab = findViewById(R.id.cash_tv);
        voucherAccountTab = findViewById(R.id.voucher_account_tv);
        voucherBlock = findViewById(R.id.voucher_block);
        voucherFrame = findViewById(R.id.voucher_account_frame);
        cashlessTab = findViewById(R.id.cashless_payment_options_tv);
        cashlessBlock = findViewById(R.id.cashless_payment_options_block);
        cashlessFrame = findViewById(R.id.cashless_payment_options_frame);
        paymentCardTab = findViewById(R.id.payment_card_tv);
        cardBlock = findViewById(R.id.payment_card_block);
        cardFrame = findViewById(R.id.payment_card_frame);
        terminalTab = findViewById(R.id.payment_terminal_tv);
        terminalBlock = findViewById(R.id.payment_terminal_block);

        Button rightBtn = (Button)findViewById(R.id.right_bottom_btn);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only cash and terminal are confirmed by this button, since they need no further
                // pick. For voucher, cashless and card modes the choice must come from tapping a
                // list row, so a prompt says so and the dialog stays open.
                if(mode == 1) {
                    if(listener != null) {
                        listener.onCashSelected();
                    }
                    dismiss();
                }
                else if(mode == 2) {
                    MessageDialog dialog = new MessageDialog(getContext(), getContext().getString(R.string.select_voucher_account), null);
                    dialog.show();
                }
                else if(mode == 5) {
                    MessageDialog dialog = new MessageDialog(getContext(), getContext().getString(R.string.select_cashless_payment_option), null);
                    dialog.show();
                }
                else if(mode == 3) {
                    MessageDialog dialog = new MessageDialog(getContext(), getContext().getString(R.string.select_payment_card), null);
                    dialog.show();
                }
                else if(mode == 4) {
                    if(listener != null) {
                        listener.onCardInTaxiSelected();
                    }
                    dismiss();
                }
            }
        });
        Button leftBtn = (Button)findViewById(R.id.left_bottom_btn);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without calling the listener.
                dismiss();
            }
        });

        cashTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cash needs no data, so switching to it only redraws the tabs.
                mode = 1;
                showMode();
            }
        });
        // Each optional block is wired up only when its feature flag is on. When the flag is off,
        // that block's adapter, list, button and loading bar stay null, the block is hidden, and
        // a mode of 2, 5 or 3 from the constructor falls back to 0, drawn as cash.
        if(App.getInstance().isPaymentMethodVoucherEnabled()) {
            voucherAccountTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mode = 2;
                    showMode();
                }
            });
            // Starts empty and is filled by VoucherAccountsLoadTask each time showMode enters mode
            // 2.
            voucherAdapter = new VoucherAccountAdapter(getContext(), new ArrayList<>());
            voucherList = findViewById(R.id.voucher_accounts_lv);
            voucherList.setAdapter(voucherAdapter);
            voucherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    VoucherApi.VerificationDetails details = voucherAdapter.getItem(i);
                    // The loader also keeps retryable failures, so a row may hold an error. Such a
                    // row shows the message for its code instead of being chosen; only errorCode
                    // -1 reaches the listener.
                    if(details.errorCode != -1) {
                        new MessageDialog(context, context.getString(VoucherApi.getErrorMessageRes(details.errorCode)), null).show();
                    } else {
                        if (listener != null) {
                            listener.onVoucherSelected(details);
                            dismiss();
                        }
                    }
                }
            });
            addVoucherButton = findViewById(R.id.add_voucher_account_btn);
            addVoucherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // FLAG_ACTIVITY_CLEAR_TOP brings an instance already in the task to the front
                    // and closes the activities above it, instead of stacking a new copy.
                    getContext().startActivity(new Intent(getContext(), VoucherAccountsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            });
            // The spinner image inside the loading bar is animated once here; after that the
            // loaders only toggle the bar's visibility.
            voucherLoadingBar = findViewById(R.id.voucher_account_loading_progress_bar);
            findViewById(R.id.voucher_account_loading_progress_iv)
                    .startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_rotation));
        } else {
            voucherBlock.setVisibility(View.GONE);
            if (mode == 2) mode = 0;
        }

        if(App.getInstance().isPaymentMethodCashlessEnabled()) {
            cashlessTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mode = 5;
                    showMode();
                }
            });
            cashlessAdapter = new CashlessPaymentAdapter(getContext(), new ArrayList<>());
            cashlessList = findViewById(R.id.cashless_payment_options_lv);
            cashlessList.setAdapter(cashlessAdapter);
            cashlessList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The option is handed over as it is, with no error check like the one on
                    // voucher rows.
                    PaymentOption option = cashlessAdapter.getItem(i);
                    if (listener != null) {
                        listener.onCashlessSelected(option);
                        dismiss();
                    }
                }
            });
            addCashlessButton = findViewById(R.id.add_cashless_payment_option_btn);
            addCashlessButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(new Intent(getContext(), CashlessPaymentOptionsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            });
            cashlessLoadingBar = findViewById(R.id.cashless_payment_option_loading_progress_bar);
            findViewById(R.id.cashless_payment_option_loading_progress_iv)
                    .startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_rotation));
        } else {
            cashlessBlock.setVisibility(View.GONE);
            if (mode == 5) mode = 0;
        }

        if(App.getInstance().isPaymentMethodCardEnabled()) {
            paymentCardTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mode = 3;
                    showMode();
                }
            });
            cardAdapter = new PaymentCardAdapter(getContext(), new ArrayList<>());
            cardList = findViewById(R.id.payment_cards_lv);
            cardList.setAdapter(cardAdapter);
            cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    PaymentCard card = cardAdapter.getItem(i);
                    // The card id is stored before the listener runs and even when no listener is
                    // set, and the dialog closes in both cases.
                    App.getInstance().saveLastEspagoClientId(card.id);
                    if (listener != null) {
                        listener.onCardSelected(card);
                    }
                    dismiss();
                }
            });
            addPaymentCardButton = findViewById(R.id.add_payment_card_btn);
            addPaymentCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adding a card needs session credentials. Without them, pressing OK on the
                    // message opens the profile screen instead of the card screen.
                    if (!App.getInstance().hasSessionCredentials()) {
                        MessageDialog msg = new MessageDialog(
                                getContext(),
                                getContext().getString(R.string.please_set_email_address_info),
                                null);
                        msg.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                context.startActivity(
                                        new Intent(context, MyProfileActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            }
                        });
                        msg.show();
                    } else {
                        getContext().startActivity(new Intent(getContext(), PaymentCardsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                }
            });
            cardLoadingBar = findViewById(R.id.payment_card_loading_progress_bar);
            findViewById(R.id.payment_card_loading_progress_iv)
                    .startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_rotation));
        } else {
            cardBlock.setVisibility(View.GONE);
            if (mode == 3) mode = 0;
        }

        // charge to terminal
        if(App.getInstance().getSelectedOption() != null) {
            // The click target is the whole block rather than terminalTab. The block is shown only
            // when App has a selected option.
            terminalBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mode = 4;
                    showMode();
                }
            });
            terminalBlock.setVisibility(View.VISIBLE);
        } else {
            terminalBlock.setVisibility(View.GONE);
        }

        // Hide cash, voucher and terminal options in this variant
        if (App.getInstance().isCardPaymentOnly() && variant == 2) {
            cashTab.setVisibility(View.GONE);
            voucherBlock.setVisibility(View.GONE);
            terminalBlock.setVisibility(View.GONE);
        }

        // Runs after all fallbacks, so the starting mode is final. For a list mode this also
        // starts the first load.
        showMode();
    }

    /**
     * Selected look: the main color as background with the main text color.
     */
    protected void highlightTab(TextView tab) {
        tab.setBackgroundColor(getContext().getResources().getColor(R.color.main));
        tab.setTextColor(getContext().getResources().getColor(R.color.text_main));
    }

    /**
     * Setting a null drawable clears the background, so a dimmed tab shows whatever is behind it.
     */
    protected void dimTab(TextView tab) {
        tab.setTextColor(getContext().getResources().getColor(R.color.text_main_secondary));
        tab.setBackgroundDrawable(null);
    }

    /**
     * Each case highlights one tab, dims the other four and shows at most one frame. Entering a
     * list mode always starts a fresh load, so tapping the same tab again reloads it. Cases 2, 5
     * and 3 use adapters that exist only when their flag is on. They are reached only through a
     * constructor mode, which onCreate resets to 0 when the flag is off, or through a tab listener
     * that is set only when the flag is on.
     */
    protected void showMode() {
        switch(mode) {
            case 2:
                highlightTab(voucherAccountTab);
                dimTab(cashlessTab);
                dimTab(cashTab);
                dimTab(paymentCardTab);
                dimTab(terminalTab);
                voucherFrame.setVisibility(View.VISIBLE);
                cardFrame.setVisibility(View.GONE);
                cashlessFrame.setVisibility(View.GONE);
                loadVoucherAccounts();
                break;
            case 5:
                highlightTab(cashlessTab);
                dimTab(voucherAccountTab);
                dimTab(cashTab);
                dimTab(paymentCardTab);
                dimTab(terminalTab);
                cashlessFrame.setVisibility(View.VISIBLE);
                voucherFrame.setVisibility(View.GONE);
                cardFrame.setVisibility(View.GONE);
                loadCashlessOptions();
                break;
            case 3:
                highlightTab(paymentCardTab);
                dimTab(voucherAccountTab);
                dimTab(cashlessTab);
                dimTab(cashTab);
                dimTab(terminalTab);
                voucherFrame.setVisibility(View.GONE);
                cashlessFrame.setVisibility(View.GONE);
                cardFrame.setVisibility(View.VISIBLE);
                loadPaymentCards();
                break;
            // The terminal has no list, so all frames are hidden and nothing loads.
            case 4:
                highlightTab(terminalTab);
                dimTab(voucherAccountTab);
                dimTab(cashlessTab);
                dimTab(paymentCardTab);
                dimTab(cashTab);
                voucherFrame.setVisibility(View.GONE);
                cashlessFrame.setVisibility(View.GONE);
                cardFrame.setVisibility(View.GONE);
                break;
            // Covers mode 1 and any other value, including the 0 fallback.
            default:
                highlightTab(cashTab);
                dimTab(voucherAccountTab);
                dimTab(cashlessTab);
                dimTab(paymentCardTab);
                dimTab(terminalTab);
                voucherFrame.setVisibility(View.GONE);
                cashlessFrame.setVisibility(View.GONE);
                cardFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Sets a ListView's height to the sum of its rows plus the dividers between them, capped at
     * maxHeight, so short lists leave no gap and long ones scroll. measure(0, 0) passes
     * UNSPECIFIED specs, so each row reports its natural height; every row is inflated anew, so
     * the cost grows with the row count. Example: three rows of 60 px with a 2 px divider give 180
     * + 2 × 2 = 184, and with maxHeight 150 the list gets 150. Returns false only when there is no
     * adapter.
     */
    protected boolean fitListHeight(ListView list, int maxHeight) {
        boolean fit = false;
        Adapter adapter = list.getAdapter();
        if(adapter != null) {
            int totalHeight = 0;
            int items = adapter.getCount();
            View view = null;
            for (int i = 0; i < items; i++) {
                view = adapter.getView(i, null, list);
                view.measure(0, 0);
                totalHeight += view.getMeasuredHeight();
            }
            // n rows have n - 1 dividers between them. Callers pass only non-empty lists, so this
            // term is never negative.
            totalHeight += (list.getDividerHeight() * (items - 1));

            ViewGroup.LayoutParams params = list.getLayoutParams();
            params.height = totalHeight <= maxHeight ? totalHeight : maxHeight;
            list.setLayoutParams(params);
            list.requestLayout();
            fit = true;
        }
        return fit;
    }

    /**
     * Checks each voucher account against the voucher API for the dialog's date. A null result means
     * there was nothing to check or no network, and the old list is then kept.
     */
    private class VoucherAccountsLoadTask extends AsyncTask<Void, Void, ArrayList<VoucherApi.VerificationDetails>> {

        /**
         * Set in onPreExecute on the UI thread before doInBackground starts; the background step
         * only reads it.
         */
        ArrayList<SearchFilter> accounts;

        @Override
        protected ArrayList<VoucherApi.VerificationDetails> doInBackground(Void... voids) {
            ArrayList<VoucherApi.VerificationDetails> verified = null;
            if(accounts != null && !accounts.isEmpty() && NetworkUtils.isNetworkAvailable(getContext())) {
                verified = new ArrayList<>();
                VoucherApi api = new VoucherApi();
                for(SearchFilter account : accounts) {
                    // One request per account, in list order. account.text is sent for
                    // verification together with App's corporate id.
                    VoucherApi.VerificationResult result = api.verify(App.getInstance().getCorporateId(), account.text, date);
                    // A null result skips that account. A failed result is kept, with the account
                    // text attached, so that retryable failures can still be listed.
                    if(result != null) {
                        if(result.errorCode != -1) {
                            // verification failed: keep the account value on the details
                            result.details.qrCodeValue = account.text;
                        }
                        verified.add(result.details);
                    }
                }
            }
            return verified;
        }

        @Override
        protected void onPostExecute(ArrayList<VoucherApi.VerificationDetails> voucherAccounts) {
            super.onPostExecute(voucherAccounts);
            // A null result skips the clear, so rows from an earlier load stay and are shown again
            // by the check below.
            if(voucherAccounts != null) {
                voucherAdapter.clear();
                for(VoucherApi.VerificationDetails details : voucherAccounts) {
                    // Only details that VoucherApi counts as retryable are listed; the others are
                    // dropped without notice.
                    if (VoucherApi.isRetryable(details.errorCode)) {
                        voucherAdapter.add(details);
                    }
                }
            }
            // An empty list, whether everything was filtered out or nothing could be checked,
            // counts as a failed update: a toast is shown and the add button replaces the list.
            if(!voucherAdapter.isEmpty()) {
                voucherAdapter.notifyDataSetChanged();
                voucherList.setVisibility(View.VISIBLE);
                fitListHeight(voucherList, getContext().getResources().getDimensionPixelSize(R.dimen.list_view_in_dialog_max_height));
                voucherLoadingBar.setVisibility(View.GONE);
                addVoucherButton.setVisibility(View.GONE);
            } else {
                App.getInstance().showToast(R.string.voucher_accounts_update_failed);
                voucherList.setVisibility(View.GONE);
                voucherLoadingBar.setVisibility(View.GONE);
                addVoucherButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Accounts are read here, on the UI thread, before the background step starts.
            accounts = App.getInstance().getVoucherAccounts();
            voucherList.setVisibility(View.GONE);
            voucherLoadingBar.setVisibility(View.VISIBLE);
            addVoucherButton.setVisibility(View.GONE);
        }
    }

    private class CashlessOptionsLoadTask extends AsyncTask<Void, Void, List<PaymentOption>> {
        /**
         * Captured in onPreExecute on the UI thread, so doInBackground reads a value fixed before
         * it started.
         */
        String phoneNumber;

        @Override
        protected List<PaymentOption> doInBackground(Void... voids) {
            List<PaymentOption> list = null;
            // Without a phone number or a network the result is null, and the existing rows are
            // kept.
            if(phoneNumber != null && !phoneNumber.isEmpty() && NetworkUtils.isNetworkAvailable(getContext())) {
                list = new CashlessOptionsFetcher().fetchOptionsByPhone(phoneNumber);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<PaymentOption> options) {
            super.onPostExecute(options);
            if(options != null) {
                cashlessAdapter.clear();
                // A non-null but empty list clears the rows and leads into the failure branch
                // below.
                cashlessAdapter.addAll(options);
            }
            if(!cashlessAdapter.isEmpty()) {
                cashlessAdapter.notifyDataSetChanged();
                cashlessList.setVisibility(View.VISIBLE);
                fitListHeight(cashlessList, getContext().getResources().getDimensionPixelSize(R.dimen.list_view_in_dialog_max_height));
                cashlessLoadingBar.setVisibility(View.GONE);
                addCashlessButton.setVisibility(View.GONE);
            } else {
                App.getInstance().showToast(R.string.cashless_payment_options_update_failed);
                cashlessList.setVisibility(View.GONE);
                cashlessLoadingBar.setVisibility(View.GONE);
                addCashlessButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            phoneNumber = App.getInstance().getPhoneNumber();
            cashlessList.setVisibility(View.GONE);
            cashlessLoadingBar.setVisibility(View.VISIBLE);
            addCashlessButton.setVisibility(View.GONE);
        }
    }

    private class PaymentCardsLoadTask extends AsyncTask<Void, Void, CardListResponse> {

        @Override
        protected CardListResponse doInBackground(Void... voids) {
            // Unlike the other loaders, no network check is made before the request.
            return new HttpApiConnection(App.getInstance().getCredentials(),
                    App.getInstance().getApiUrl()).getEspagoClients();
        }

        @Override
        protected void onPostExecute(CardListResponse response) {
            super.onPostExecute(response);
            // A null response and an empty card list both count as failure. In that case the
            // adapter is not cleared, but the list is hidden.
            if(response != null && !response.cards.isEmpty()) {
                cardAdapter.clear();
                for(PaymentCard card : response.cards) {
                    cardAdapter.add(card);
                }
                cardAdapter.notifyDataSetChanged();
                cardList.setVisibility(View.VISIBLE);
                fitListHeight(cardList, getContext().getResources().getDimensionPixelSize(R.dimen.list_view_in_dialog_max_height));
                cardLoadingBar.setVisibility(View.GONE);
                addPaymentCardButton.setVisibility(View.GONE);
            } else {
                App.getInstance().showToast(R.string.payment_cards_update_failed);
                cardList.setVisibility(View.GONE);
                cardLoadingBar.setVisibility(View.GONE);
                addPaymentCardButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cardList.setVisibility(View.GONE);
            cardLoadingBar.setVisibility(View.VISIBLE);
            addPaymentCardButton.setVisibility(View.GONE);
        }
    }

    private void loadVoucherAccounts() {
        // With no voucher accounts there is nothing to verify, so the list is cleared and the add
        // button is shown without starting a task.
        if(App.getInstance().getVoucherAccounts() == null || App.getInstance().getVoucherAccounts().isEmpty()) {
            voucherAdapter.clear();
            voucherAdapter.notifyDataSetChanged();
            voucherList.setVisibility(View.GONE);
            voucherLoadingBar.setVisibility(View.GONE);
            addVoucherButton.setVisibility(View.VISIBLE);
        } else {
            new VoucherAccountsLoadTask().execute();
        }
    }

    /**
     * Same shortcut as loadVoucherAccounts, keyed on the phone number that the cashless fetch
     * needs.
     */
    private void loadCashlessOptions() {
        if(App.getInstance().getPhoneNumber() == null || App.getInstance().getPhoneNumber().isEmpty()) {
            cashlessAdapter.clear();
            cashlessAdapter.notifyDataSetChanged();
            cashlessList.setVisibility(View.GONE);
            cashlessLoadingBar.setVisibility(View.GONE);
            addCashlessButton.setVisibility(View.VISIBLE);
        } else {
            new CashlessOptionsLoadTask().execute();
        }
    }

    /**
     * A request is always started, since cards have no local precondition to check first.
     */
    private void loadPaymentCards() {
        new PaymentCardsLoadTask().execute();
    }

}
