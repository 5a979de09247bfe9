/*
 * Shows the user's saved payment cards and lets them add or delete one. Each resume records a
 * screen view and calls restartIfNoSession. When isSecure() allows, it then starts LoadCardsTask,
 * which hides the content behind a loading bar and then refills the adapter from the server reply,
 * showing either the list or the empty text. A long press asks for confirmation and runs
 * DeleteCardTask. On success that task stores the new count and calls loadCards() again, so the
 * list is rebuilt from the server rather than edited locally. The underlined info header swaps an
 * explanatory block in for the list or the security notice.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import api.HttpApiConnection;
import api.HttpErrorHelper;

import adapter.PaymentCardAdapter;

import app.api.Counter;
import app.api.CardListResponse;

import app.dialog.MessageDialog;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import app.model.PaymentCard;

import java.util.ArrayList;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * List of payment cards (saved bank cards) of a user
 */
public class PaymentCardsActivity extends Activity {

	/**
	 * Backs the list. It starts empty in onCreate and is cleared and refilled only from
	 * LoadCardsTask results, so its positions match what the long-press handler reads.
	 */
	private PaymentCardAdapter cardAdapter;
	private ListView cardsList;
	private TextView infoHeaderTv;
	private TextView emptyTv;
	private TextView securityTv;
	private View loadingBar;
	private View infoBlock;

	private Tracker tracker;

	/**
	 * Creates a new task on each call because an AsyncTask instance can be executed only once.
	 * Called from onResume and after a successful delete.
	 */
	protected void loadCards() {
		new LoadCardsTask().execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Orientation and the fullscreen and keep-screen-on window flags come from app-wide
		// settings and are applied before setContentView.
		if (App.getInstance().isScreenOrientationSensor()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		if (App.getInstance().hasHotelMode()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		tracker = App.getInstance().getAnalyticsTracker();

		setContentView(R.layout.activity_payment_cards);
		// Tapping the top bar acts as back and closes this screen.
		findViewById(R.id.top_bar_layout).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// new card button
		Button addCardButton = (Button) findViewById(R.id.add_payment_card_btn);
		addCardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSecure()) {
					// With CLEAR_TOP, if the new-card screen is already in the task, the screens
					// above it are cleared instead of stacking another copy.
					Intent intent = new Intent(PaymentCardsActivity.this, NewPaymentCardActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					App.getInstance().showToast(R.string.payment_cards_security_issue_toast);
				}
			}
		});

		// list of cards
		cardAdapter = new PaymentCardAdapter(this, new ArrayList<PaymentCard>());
		cardsList = (ListView) findViewById(R.id.payment_cards_lv);
		cardsList.setAdapter(cardAdapter);
		cardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		cardsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				MessageDialog dialog = new MessageDialog(PaymentCardsActivity.this, getString(R.string.delete_payment_card), null);
				dialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The card id is read from the adapter when YES is pressed, using the
						// position captured at the long press.
						new DeleteCardTask(cardAdapter.getItem(position).id).execute();
					}
				});
				dialog.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
				return false;
			}
		});

		// payment info block
		infoBlock = findViewById(R.id.card_payment_info_block);
		infoHeaderTv = (TextView) findViewById(R.id.card_payment_info_header_tv);
		// Adds the underline flag to the existing paint flags, so the header reads as a link.
		infoHeaderTv.setPaintFlags(infoHeaderTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		infoHeaderTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggle. When the block is hidden, it replaces the list (or the security notice)
				// and the header switches to its hide label; the else branch restores them.
				// Example: block GONE gives header hide text, list GONE, block VISIBLE.
				if (infoBlock.getVisibility() == View.GONE) {
					infoHeaderTv.setText(getString(R.string.card_payment_info_hide));
					if (isSecure()) {
						cardsList.setVisibility(View.GONE);
					} else {
						securityTv.setVisibility(View.GONE);
					}
					infoBlock.setVisibility(View.VISIBLE);
				} else {
					infoHeaderTv.setText(getString(R.string.card_payment_info_show));
					if (isSecure()) {
						cardsList.setVisibility(View.VISIBLE);
					} else {
						securityTv.setVisibility(View.VISIBLE);
					}
					infoBlock.setVisibility(View.GONE);
				}				
			}
		});
		
		loadingBar = findViewById(R.id.loading_progress_bar);
		// The spinner image starts rotating here. Whether it is seen depends only on loadingBar's
		// visibility.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.progress_rotation);
		View progressIv = findViewById(R.id.loading_progress_iv);
		progressIv.startAnimation(animation);

		emptyTv = (TextView) findViewById(R.id.empty_payment_cards_tv);
		securityTv = (TextView) findViewById(R.id.card_payment_security_tv);
		
		// All content starts hidden, and LoadCardsTask decides what appears once loading ends.
		// Only the security notice may be shown up front, when isSecure() is false.
		cardsList.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		emptyTv.setVisibility(View.GONE);
		securityTv.setVisibility(View.GONE);
		
		if (!isSecure()) {
			securityTv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		tracker.setScreenName("PaymentCardsActivity");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		App.getInstance().restartIfNoSession();

		if (isSecure()) {
			loadCards();
		}
	}

	private boolean isSecure() {
		return true;
	}

	private class LoadCardsTask extends AsyncTask<Void, Void, CardListResponse> {

		@Override
		protected CardListResponse doInBackground(Void... params) {
			// Runs off the UI thread. A null reply is treated as a failed load in onPostExecute.
			return new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl()).getEspagoClients();
		}

		@Override
		protected void onPostExecute(CardListResponse result) {
			super.onPostExecute(result);

			if (result != null) {
				// Cleared before refilling so a reload never duplicates cards.
				cardAdapter.clear();

				// An empty card list shows the empty text in place of the list. Otherwise every
				// card is copied into the adapter and the list is shown.
				if (result.cards.isEmpty()) {
					cardAdapter.notifyDataSetChanged();
					cardsList.setVisibility(View.GONE);
					loadingBar.setVisibility(View.GONE);
					infoHeaderTv.setVisibility(View.VISIBLE);
					emptyTv.setVisibility(View.VISIBLE);
				} else {
					for (PaymentCard card : result.cards) {
						cardAdapter.add(card);
					}
					cardAdapter.notifyDataSetChanged();
					cardsList.setVisibility(View.VISIBLE);
					loadingBar.setVisibility(View.GONE);
					infoHeaderTv.setVisibility(View.VISIBLE);
					emptyTv.setVisibility(View.GONE);
				}

			} else {
				// On failure the adapter is not cleared, but the list is hidden and the empty text
				// is shown along with a toast.
				App.getInstance().showToast(R.string.payment_cards_update_failed);
				cardsList.setVisibility(View.GONE);
				loadingBar.setVisibility(View.GONE);
				infoHeaderTv.setVisibility(View.VISIBLE);
				emptyTv.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Before the request only the loading bar is visible; the list, header and empty text
			// are hidden.
			cardAdapter.notifyDataSetChanged();
			cardsList.setVisibility(View.GONE);
			infoHeaderTv.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);
			emptyTv.setVisibility(View.GONE);
		}
	}

	private class DeleteCardTask extends AsyncTask<Void, Void, Counter> {

		/**
		 * Id of the card to delete, fixed at construction.
		 */
		protected String cardId;

		public DeleteCardTask(String cardId) {
			this.cardId = cardId;
		}

		@Override
		protected Counter doInBackground(Void... params) {
			return new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl()).deleteLogin(cardId);
		}

		@Override
		protected void onPostExecute(Counter result) {
			// On success the returned count is stored as the cards count and the list is reloaded.
			// A null or unsuccessful result goes to the shared error helper, null included.
			if (result != null && result.isSucceeded()) {
				App.getInstance().setCardsCount(result.value);
				App.getInstance().showToast(R.string.payment_card_removed);
				PaymentCardsActivity.this.loadCards();

			} else {
				HttpErrorHelper.showError(PaymentCardsActivity.this, result, null);
			}
		}
	}
}
