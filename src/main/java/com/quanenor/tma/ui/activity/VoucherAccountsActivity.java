/*
 * Manages the user's saved voucher accounts. The screen lists every saved entry the voucher API
 * still accepts and lets the user add one by typed voucher code, typed account code or QR scan, or
 * delete one from its details dialog. Adding runs FetchVoucherAccountTask, which shows a details
 * dialog, and then UpdateVoucherAccountTask(1). That stores the entry in App and reloads the list
 * through LoadVoucherAccountsTask. The load re-verifies each stored entry, fills the adapter and
 * voucherAccountsByKey, and silently removes entries that no longer verify. Each onResume repeats
 * the load, so the list follows App's stored accounts.
 */
package com.quanenor.tma.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import api.HttpApiConnection;
import api.HttpErrorHelper;

import adapter.VoucherAccountAdapter;

import app.api.VoucherAccountResponse;

import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.dialog.VoucherAccountDialog;
import app.dialog.VoucherDetailsDialog;

import app.geo.NetworkUtils;

import app.model.SearchFilter;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.voucher.api.VoucherApi;
import app.voucher.api.VoucherApi.MultiVerificationResult;
import app.voucher.api.VoucherApi.VerificationDetails;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class VoucherAccountsActivity extends Activity {
	private VoucherAccountAdapter voucherAccountsAdapter;
	private ListView voucherAccountsListView;
	private View loadingProgressBar;
	private TextView emptyStateTextView;
	private LoadingDialog progressDialog;

	private Tracker tracker;
	/**
	 * True while a camera permission request is outstanding. onScanRequested resets it before
	 * asking again.
	 */
	private boolean cameraPermissionPending = false;
	/**
	 * onRequestPermissionsResult handles only this code and passes any other to the superclass.
	 */
	private final int permissionRequestCode = 124;

	/**
	 * Maps each entry shown in the list to the full verification list returned with it.
	 * LoadVoucherAccountsTask fills it, and a tap on an entry reads it to build the details
	 * dialog.
	 */
	private HashMap<VoucherApi.VerificationDetails, ArrayList<VoucherApi.VerificationDetails>> voucherAccountsByKey
			= new HashMap<VoucherApi.VerificationDetails, ArrayList<VoucherApi.VerificationDetails>>();

	private void fetchVoucherAccount(SearchFilter searchFilter) {
		new FetchVoucherAccountTask(searchFilter).execute();
	}

	private class FetchVoucherAccountTask extends AsyncTask<Void, Void, MultiVerificationResult> {
		SearchFilter voucherRequest;

		public FetchVoucherAccountTask(SearchFilter voucherRequest) {
			this.voucherRequest = voucherRequest;
		}

		@Override
		protected MultiVerificationResult doInBackground(Void... params) {
			VoucherApi voucherApi = new VoucherApi();
			// A non-empty category (the typed account code) takes precedence. Only without one is
			// the text sent, so exactly one of the two reaches multiVerification.
			if (!TextUtils.isEmpty(voucherRequest.category)) {
				return voucherApi.multiVerification(App.getInstance().getCorporates(), null, voucherRequest.category);
			}
			else {
				return voucherApi.multiVerification(App.getInstance().getCorporates(), voucherRequest.text, null);
			}
		}

		@Override
		protected void onPostExecute(final MultiVerificationResult response) {
			super.onPostExecute(response);
			dismissProgress();
			// -1 marks a successful verification
			if (response == null || response.errorCode != -1) {
				new MessageDialog(VoucherAccountsActivity.this,
						getString(R.string.failed_to_get_voucher_account_detials), null).show();
				return;
			}

			// Starts at 2, so an empty verification list still produces an error message for code
			// 2. The first detail that isRetryable accepts opens the details dialog and ends the
			// loop. Rejected ones overwrite the code, so the last one wins: codes [5, 7], both
			// rejected, show the message for 7.
			int mainErrorCode = 2;
			for (final VerificationDetails verificationDetails : response.verifications) {
				if (!VoucherApi.isRetryable(verificationDetails.errorCode)) {
					mainErrorCode = verificationDetails.errorCode;
					continue;
				}
				mainErrorCode = -1;

				VoucherDetailsDialog detailsDialog = new VoucherDetailsDialog(VoucherAccountsActivity.this,
						verificationDetails, response.verifications);
				detailsDialog.setPositiveButton(R.string.add, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SearchFilter voucherRequest = new SearchFilter();
						// The saved request is built from the verified entry's qrCodeValue, not
						// from what the user typed.
						voucherRequest.text = verificationDetails.qrCodeValue;
						new UpdateVoucherAccountTask(1, voucherRequest).execute();
					}
				});
				detailsDialog.setNegativeButton(R.string.cancel, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				});
				detailsDialog.show();

				break;
			}

			// -1 here means a details dialog was opened, so no error is shown.
			if (mainErrorCode != -1) {
				new MessageDialog(VoucherAccountsActivity.this,
						getString(VoucherApi.getErrorMessageRes(mainErrorCode)), null).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(R.string.please_wait);
		}
	}

	/**
	 * Requests CAMERA only if it is missing. When it is already granted, the scanner opens at
	 * once; otherwise the permission callback opens it.
	 */
	private void requestCameraPermission() {
		List<String> permissionsToRequest = new ArrayList<String>();

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED)
		{
			permissionsToRequest.add(Manifest.permission.CAMERA);
		}

		if(!permissionsToRequest.isEmpty()) {
			cameraPermissionPending = true;
			String[] permissions = new String[permissionsToRequest.size()];
			permissions = permissionsToRequest.toArray(permissions);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				requestPermissions(permissions, permissionRequestCode);
			}
		}
		else {
			cameraPermissionPending = false;
			openVoucherScanner();
		}
	}

	/**
	 * Re-verifies every account stored in App, one network call each, to rebuild the list.
	 */
	private class LoadVoucherAccountsTask extends AsyncTask<Void, Void, ArrayList<VerificationDetails>> {
		ArrayList<SearchFilter> pendingRequests;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Read on the UI thread before doInBackground uses the list.
			pendingRequests = App.getInstance().getVoucherAccounts();
			voucherAccountsListView.setVisibility(View.GONE);
			loadingProgressBar.setVisibility(View.VISIBLE);
			emptyStateTextView.setVisibility(View.GONE);
		}

		@Override
		protected ArrayList<VerificationDetails> doInBackground(Void... params) {
			// A null result means nothing is stored; onPostExecute then leaves the adapter
			// untouched.
			if (pendingRequests == null || pendingRequests.isEmpty()) {
				return null;
			}

			ArrayList<VerificationDetails> result = new ArrayList<VoucherApi.VerificationDetails>();
			VoucherApi voucherApi = new VoucherApi();
			for (SearchFilter voucherRequest : pendingRequests) {
				// A null result from a failed call is skipped, so that account is missing from
				// this load.
				MultiVerificationResult apiResult = voucherApi.multiVerification(App.getInstance().getCorporates(), voucherRequest.text, null);
				VerificationDetails verificationDetails = null;
				if (apiResult != null) {
					// Keeps the first detail isRetryable accepts, or else the last one in the
					// list. When the overall errorCode is not -1, a kept accepted detail takes its
					// qrCodeValue from the stored request text. Example: codes [rejected,
					// accepted] keep the second.
					for (VerificationDetails details : apiResult.verifications) {
						verificationDetails = details;
						if (VoucherApi.isRetryable(details.errorCode)) {
							if (apiResult.errorCode != -1) {
								verificationDetails.qrCodeValue = voucherRequest.text;
							}
							break;
						}
					}
					if (verificationDetails != null) {
						// Keyed by the same object that goes into the adapter, so the item-click
						// lookup finds this list.
						voucherAccountsByKey.put(verificationDetails, apiResult.verifications);
						result.add(verificationDetails);
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(final ArrayList<VerificationDetails> response) {
			super.onPostExecute(response);
			if (response != null) {
				voucherAccountsAdapter.clear();
				for (VerificationDetails details : response) {
					// Accepted entries are shown. Any other entry is removed from the server and
					// from App in the background through action 3, without a reload.
					if (VoucherApi.isRetryable(details.errorCode)) {
						voucherAccountsAdapter.add(details);
					}
					else {
						SearchFilter voucherRequest = new SearchFilter();
						voucherRequest.text = details.qrCodeValue;
						new UpdateVoucherAccountTask(3, voucherRequest).execute();
					}
				}
			}
			// An empty adapter shows the empty-state text and a toast, whether the load failed or
			// every entry was dropped.
			if (!voucherAccountsAdapter.isEmpty()) {
				voucherAccountsAdapter.notifyDataSetChanged();
				voucherAccountsListView.setVisibility(View.VISIBLE);
				loadingProgressBar.setVisibility(View.GONE);
				emptyStateTextView.setVisibility(View.GONE);
			}
			else {
				App.getInstance().showToast(R.string.voucher_accounts_update_failed);
				voucherAccountsListView.setVisibility(View.GONE);
				loadingProgressBar.setVisibility(View.GONE);
				emptyStateTextView.setVisibility(View.VISIBLE);
			}
		}

	}

	// action: 1 - add, 2 - remove, 3 - remove in the background without refreshing the list
	private class UpdateVoucherAccountTask extends AsyncTask<Void, Void, VoucherAccountResponse> {
		/**
		 * Action 3 reaches the server as a remove (2) but skips the progress dialog and the
		 * reload: action 3 calls addOrRemoveVoucherAccount(2, request).
		 */
		private int action;
		private SearchFilter request;

		public UpdateVoucherAccountTask(int action, SearchFilter request) {
			this.action = action;
			this.request = request;
		}

		@Override
		protected VoucherAccountResponse doInBackground(Void... params) {
			HttpApiConnection con = new HttpApiConnection(App.getInstance().getCredentials(),
					App.getInstance().getApiUrl());
			return con.addOrRemoveVoucherAccount((action == 3) ? 2 : action, request);
		}

		@Override
		protected void onPostExecute(final VoucherAccountResponse response) {
			super.onPostExecute(response);
			if (action != 3) {
				dismissProgress();
			}
			// On success App's stored list changes first, so refreshVoucherAccounts re-reads the
			// new list. A failure shows an error for every action, including 3.
			if (response != null && response.isSucceeded()) {
				if (action == 1) {
					App.getInstance().addVoucherAccount(request);
					refreshVoucherAccounts();
				}
				else if (action == 2) {
					App.getInstance().removeVoucherAccount(request);
					refreshVoucherAccounts();
				}
				else if (action == 3) {
					App.getInstance().removeVoucherAccount(request);
				}
			}
			else {
				Log.e("VoucherAccountsActivity", "AddRemoveVoucherAccount failed");
				HttpErrorHelper.showError(VoucherAccountsActivity.this, response, null);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (action != 3) {
				showProgress(R.string.please_wait);
			}
		}
	}

	/**
	 * Reuses one lazily created dialog, replacing its message on each call.
	 */
	private void showProgress(int stringId) {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
		}
		progressDialog.setMessage(getString(stringId));
		progressDialog.show();
	}

	/**
	 * Nulls the field, so the next showProgress builds a fresh dialog.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private final int SCAN_VOUCHER_ACTIVITY_ID = 1;
	private void openVoucherScanner() {
		Intent intent = new Intent(VoucherAccountsActivity.this, VoucherScannerActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, SCAN_VOUCHER_ACTIVITY_ID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for this request code continues. The voucherId extra becomes
		// the voucher text to verify.
		if (requestCode == SCAN_VOUCHER_ACTIVITY_ID && resultCode == RESULT_OK) {
			SearchFilter voucherRequest = new SearchFilter();
			voucherRequest.text = data.getStringExtra("voucherId");
			fetchVoucherAccount(voucherRequest);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (App.getInstance().isScreenOrientationSensor()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		if (App.getInstance().hasHotelMode()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		tracker = App.getInstance().getAnalyticsTracker();

		setContentView(R.layout.activity_voucher_accounts);
		// Tapping the top bar closes the screen.
		this.findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.add_voucher_account_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The add dialog opens only when NetworkUtils.ensureNetwork returns true.
				if (NetworkUtils.ensureNetwork(VoucherAccountsActivity.this)) {
					VoucherAccountDialog voucherDialog = new VoucherAccountDialog(VoucherAccountsActivity.this);
					voucherDialog.setListener(new VoucherAccountDialog.VoucherAccountCallback() {
						@Override
						public void onVoucherCodeEntered(String code) {
							SearchFilter voucherRequest = new SearchFilter();
							voucherRequest.text = code;
							fetchVoucherAccount(voucherRequest);
						}

						@Override
						public void onAccountCodeEntered(String code) {
							SearchFilter voucherRequest = new SearchFilter();
							voucherRequest.category = code;
							fetchVoucherAccount(voucherRequest);
						}

						@Override
						public void onScanRequested() {
							// Cleared first; requestCameraPermission sets it again if a request is
							// needed. Below API 23 the scanner opens directly.
							cameraPermissionPending = false;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
								requestCameraPermission();
							}
							else {
								openVoucherScanner();
							}
						}
					});
					voucherDialog.show();
				}
			}
		});
		this.findViewById(R.id.cashless_tips_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = App.getInstance().getPrivacyPolicyUrl();
				if (!url.isEmpty()) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://service.taxi.example/instrukcje/platnosci-bezgotowkowe/"));
					startActivity(intent);
				}
			}
		});

		// Starts empty; LoadVoucherAccountsTask fills it.
		voucherAccountsAdapter = new VoucherAccountAdapter(this, new ArrayList<VerificationDetails>());
		voucherAccountsAdapter.setShowLimit(false);
		voucherAccountsAdapter.setDimmable(false);
		voucherAccountsListView = (ListView)findViewById(R.id.voucher_accounts_lv);
		voucherAccountsListView.setAdapter(voucherAccountsAdapter);
		voucherAccountsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long viewId) {
				// Items in the adapter are the same objects stored as map keys, so this returns
				// the verification list saved with the entry.
				VoucherDetailsDialog voucherDialog = new VoucherDetailsDialog(VoucherAccountsActivity.this, voucherAccountsAdapter.getItem(position),
						voucherAccountsByKey.get(voucherAccountsAdapter.getItem(position)));
				final VerificationDetails verificationDetails = voucherAccountsAdapter.getItem(position);
				voucherDialog.setPositiveButton(R.string.delete, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MessageDialog msg = new MessageDialog(VoucherAccountsActivity.this,
								VoucherAccountsActivity.this.getString(R.string.are_you_sure_to_delete_voucher_account), null);
						msg.setPositiveButton(R.string.YES, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SearchFilter voucherRequest = new SearchFilter();
								voucherRequest.text = verificationDetails.qrCodeValue;
								// Runs only after the second confirmation. Action 2 reloads the
								// list on success.
								new UpdateVoucherAccountTask(2, voucherRequest).execute();
							}
						});
						msg.setNegativeButton(R.string.NO, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						});
						msg.show();
					}
				});
				voucherDialog.setNegativeButton(R.string.cancel, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				});
				voucherDialog.show();
			}
		});
		loadingProgressBar = this.findViewById(R.id.loading_progress_bar);
		View progress = this.findViewById(R.id.loading_progress_iv);
		progress.startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_rotation));
		emptyStateTextView = (TextView)findViewById(R.id.empty_voucher_accounts_tv);
		// All three views start hidden until onResume's refresh picks which to show.
		voucherAccountsListView.setVisibility(View.GONE);
		loadingProgressBar.setVisibility(View.GONE);
		emptyStateTextView.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super, so no progress dialog stays open once the activity is destroyed.
		dismissProgress();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// jesli nie nasz kod, to wywolujemy dziedziczony
		if(requestCode != permissionRequestCode){
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else {
			// CAMERA is prefilled as granted and then overwritten by the real results. Empty
			// result arrays therefore count as granted, while a denied CAMERA (-1) fails the check
			// below.
			Map<String, Integer> perms = new HashMap<String, Integer>();
			// Initial
			perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

			// Fill with result
			for (int i = 0; i < permissions.length; i++) {
				perms.put(permissions[i], grantResults[i]);
			}

			boolean cameraPerm = (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

			// On denial the flag stays set and no scanner opens.
			if(cameraPerm){
				cameraPermissionPending = false;
				openVoucherScanner();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		tracker.setScreenName("VoucherAccountsActivity");
		tracker.send(new HitBuilders.ScreenViewBuilder()
				.build());

		// Runs before the reload, so the list is rebuilt on every resume, including returns from
		// the scanner.
		App.getInstance().restartIfNoSession();

		refreshVoucherAccounts();
	}

	/**
	 * With stored accounts, the list is reloaded in the background. Without any, the empty state
	 * shows at once, with no toast.
	 */
	private void refreshVoucherAccounts() {
		if (App.getInstance().getVoucherAccounts() != null && !App.getInstance().getVoucherAccounts().isEmpty()) {
			new LoadVoucherAccountsTask().execute();
		}
		else {
			voucherAccountsAdapter.clear();
			voucherAccountsAdapter.notifyDataSetChanged();
			voucherAccountsListView.setVisibility(View.GONE);
			loadingProgressBar.setVisibility(View.GONE);
			emptyStateTextView.setVisibility(View.VISIBLE);
		}
	}
}
