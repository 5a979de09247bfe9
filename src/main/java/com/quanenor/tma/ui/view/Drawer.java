/*
 * Builds the navigation drawer from the drawer layout and wires each row to open a screen or run
 * an action. Most rows start an activity with FLAG_ACTIVITY_CLEAR_TOP. If that screen is already
 * in the back stack, it is brought forward and the screens above it are closed, so no duplicate is
 * stacked. Optional rows are shown or hidden together with their dividers, from App feature flags
 * read once in the constructor, so a flag changed later does not reach an already built drawer.
 * The host keeps the order badge current through setCurrentOrdersNumber.
 */
package com.quanenor.tma.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.CallDialog;
import app.dialog.MessageDialog;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.activity.BillDetailsListActivity;
import com.quanenor.tma.ui.activity.CashlessPaymentOptionsActivity;
import com.quanenor.tma.ui.activity.CurrentOrdersActivity;
import com.quanenor.tma.ui.activity.HistoryOrdersListActivity;
import com.quanenor.tma.ui.activity.MainAdvancedActivity;
import com.quanenor.tma.ui.activity.MyProfileActivity;
import com.quanenor.tma.ui.activity.PaymentCardsActivity;
import com.quanenor.tma.ui.activity.VoucherAccountsActivity;

public class Drawer extends LinearLayout {

	/**
	 * Context the view was inflated with, used by every click handler to start activities and
	 * build dialogs.
	 */
	protected Context context;
	/**
	 * Badge beside the current orders row, looked up once at the end of the constructor so
	 * setCurrentOrdersNumber can reach it without a lookup.
	 */
	protected TextView currentOrdersCountView;

	public Drawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// inflate view
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this (third argument true) makes the layout's rows children of the drawer,
		// so each findViewById below finds them.
		mInflater.inflate(R.layout.drawer, this, true);

		// new order button
		findViewById(R.id.new_order_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Drawer.this.context.startActivity(
						new Intent(Drawer.this.context, MainAdvancedActivity.class)
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}

		});

		// current orders button
		findViewById(R.id.current_orders_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Drawer.this.context.startActivity(
						new Intent(Drawer.this.context, CurrentOrdersActivity.class)
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}

		});

		// my profile button
		findViewById(R.id.my_profile_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Drawer.this.context.startActivity(
						new Intent(Drawer.this.context, MyProfileActivity.class)
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}

		});
		// voucher accounts button
		View voucherAccountsButton = findViewById(R.id.voucher_accounts_btn);
		View voucherDivider = findViewById(R.id.voucher_accounts_divider);
		// When vouchers are disabled, the row and its divider are hidden together so no stray
		// divider line is left. The same pattern repeats for each optional row below.
		if (App.getInstance().isPaymentMethodVoucherEnabled()) {
			voucherAccountsButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Drawer.this.context.startActivity(
							new Intent(Drawer.this.context, VoucherAccountsActivity.class)
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}

			});
		} else {
			voucherAccountsButton.setVisibility(View.GONE);
			voucherDivider.setVisibility(View.GONE);
		}

		// Cashless payments button
		View cashlessPaymentOptions = findViewById(R.id.cashless_payment_options_btn);
		View cashlessPaymentOptionsDivider = findViewById(R.id.cashless_payment_options_divider);
		if (App.getInstance().isPaymentMethodCashlessEnabled()) {
			cashlessPaymentOptions.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Drawer.this.context.startActivity(
							new Intent(Drawer.this.context, CashlessPaymentOptionsActivity.class)
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}

			});
		} else {
			cashlessPaymentOptions.setVisibility(View.GONE);
			cashlessPaymentOptionsDivider.setVisibility(View.GONE);
		}

		// Payment cards button
		View paymentCardsButton = findViewById(R.id.payment_cards_btn);
		View paymentCardsDivider = findViewById(R.id.payment_cards_divider);
		if (App.getInstance().isPaymentMethodCardEnabled()) {
			paymentCardsButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Without session credentials the card screen is not opened. The user is asked
					// to set an email address, and OK leads to the profile screen instead.
					if (!App.getInstance().hasSessionCredentials()) {
						MessageDialog dlg = new MessageDialog(Drawer.this.context,
								context.getString(R.string.please_set_email_address_info), null);
						dlg.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Drawer.this.context.startActivity(new Intent(Drawer.this.context,
										MyProfileActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							}
						});
						dlg.show();
					} else {
						Drawer.this.context.startActivity(
								new Intent(Drawer.this.context, PaymentCardsActivity.class)
										.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					}
				}

			});
		} else {
			paymentCardsButton.setVisibility(View.GONE);
			paymentCardsDivider.setVisibility(View.GONE);
		}

		// Bills button
		View billsButton = findViewById(R.id.bills_btn);
		View billsDivider = findViewById(R.id.bills_divider);
		if (App.getInstance().isBillsEnabled()) {
			billsButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Drawer.this.context.startActivity(
							new Intent(Drawer.this.context, BillDetailsListActivity.class)
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}

			});
		} else {
			billsButton.setVisibility(View.GONE);
			billsDivider.setVisibility(View.GONE);
		}

		// history order button
		View historyOrdersButton = findViewById(R.id.history_orders_btn);
		View historyOrdersDivider = findViewById(R.id.history_orders_divider);
		if (App.getInstance().isHistoryOrdersEnabled()) {
			historyOrdersButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Drawer.this.context.startActivity(
							new Intent(Drawer.this.context, HistoryOrdersListActivity.class)
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}

			});
		} else {
			historyOrdersButton.setVisibility(View.GONE);
			historyOrdersDivider.setVisibility(View.GONE);
		}

		// call button
		View callButton = findViewById(R.id.call_btn);
		View callDivider = findViewById(R.id.call_divider);
		if (App.getInstance().isCallToCompanyEnabled()) {
			callButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// With more than one corporate the user chooses whom to call in CallDialog.
					// With one or none, the single corporate phone is dialled directly, and a null
					// or empty number only shows a toast.
					if (App.getInstance().getCorporates().size() > 1) {
						new CallDialog(Drawer.this.context).show();
					} else {
						String number = App.getInstance().getCorporatePhone();
						if (number != null && !number.isEmpty()) {
							App.getInstance().dialPhone(number);
						} else {
							App.getInstance().showToast(R.string.corporate_phone_number_not_set);
						}
					}
				}

			});
		} else {
			callButton.setVisibility(View.GONE);
			callDivider.setVisibility(View.GONE);
		}

		// privacy policy button
		findViewById(R.id.private_policy_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = App.getInstance().getPrivacyPolicyUrl();

				// An empty policy URL makes the row do nothing.
				if (!url.isEmpty()) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

					// Checking resolveActivity first skips the start when no installed app can
					// open the URL, since startActivity would otherwise throw
					// ActivityNotFoundException.
					if (browserIntent.resolveActivity(Drawer.this.context.getPackageManager()) != null) {
						Drawer.this.context.startActivity(browserIntent);
					}
				}
			}

		});

		// cache current orders number view
		currentOrdersCountView = (TextView) findViewById(R.id.current_orders_number);

	}

	/**
	 * Touches only the badge, never the row itself; the host calls it whenever the order count
	 * changes.
	 */
	public void setCurrentOrdersNumber(int number) {
		// Zero hides the badge entirely. Any other value, negatives included, is shown as its
		// decimal text, e.g. 3 shows "3".
		if (number == 0) {
			currentOrdersCountView.setVisibility(GONE);
		} else {
			currentOrdersCountView.setText(Integer.toString(number));
			currentOrdersCountView.setVisibility(VISIBLE);
		}
	}

}
