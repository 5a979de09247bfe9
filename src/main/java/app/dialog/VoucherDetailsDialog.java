/*
 * Shows a voucher's company, job name and formatted QR code value, plus a height-capped list of
 * the given limit entries whose error code VoucherApi.isRetryable accepts. QrCodeLoadTask fetches
 * the QR image off the main thread while a rotating loader runs. onCreate fixes the button texts
 * and whether the negative button shows, using what setPositiveButton and setNegativeButton
 * stored, so those must be called before the dialog is first shown. The listeners themselves are
 * read at click time. Cancelling the dialog calls the negative listener, just as the negative
 * button does.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import adapter.VoucherAccountLimitAdapter;

import app.geo.GeoUtils;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import java.util.ArrayList;

import app.voucher.api.VoucherApi;
import app.voucher.api.VoucherApi.VerificationDetails;

public class VoucherDetailsDialog extends Dialog {

	private VerificationDetails voucher;
	private ArrayList<VerificationDetails> voucherLimits;
	/**
	 * Both listeners receive this dialog and a which value of 0 in every case.
	 */
	DialogInterface.OnClickListener positiveListener = null, negativeListener = null;
	CharSequence positiveText = null, negativeText = null;

	public VoucherDetailsDialog(Context context, VerificationDetails details, ArrayList<VerificationDetails> limits) {
		super(context);
		voucher = details;
		voucherLimits = limits;
	}

	/**
	 * Sizes the list to show all rows without scrolling, up to maxHeight. Each row is built
	 * through the adapter and measured with unspecified width and height, then the row heights and
	 * dividers are summed. For example, three 40 px rows with a 2 px divider give 120 + 4 = 124
	 * px, which a maxHeight of 100 cuts to 100. Returns false and changes nothing when the list
	 * has no adapter.
	 */
	protected boolean fitListViewHeight(ListView view, int maxHeight) {
		Adapter adapter = view.getAdapter();
		boolean result = false;
		if (adapter != null) {
			int adapterCount = adapter.getCount();
			int totalHeight = 0;

			for (int i = 0; i < adapterCount; i++) {
				View item = adapter.getView(i, null, view);
				item.measure(0, 0);
				totalHeight += item.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = view.getLayoutParams();
			// With zero items there is no divider, so an empty list gets a height of zero.
			int dividersHeight = view.getDividerHeight() * Math.max(adapterCount - 1, 0);
			int desiredHeight = totalHeight + dividersHeight;
			params.height = desiredHeight > maxHeight ? maxHeight : desiredHeight;
			view.setLayoutParams(params);
			view.requestLayout();
			result = true;
		}
		return result;
	}

	/**
	 * The label is a string resource id resolved right away; if no negative listener is set when
	 * onCreate runs, the left button and its separator are hidden.
	 */
	public void setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
		negativeListener = listener;
		negativeText = getContext().getText(negativeButtonText);
	}

	public void setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
		positiveListener = listener;
		positiveText = getContext().getText(positiveButtonText);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_voucher_account_details);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(
				params);
		getWindow().setBackgroundDrawable(
				ContextCompat.getDrawable(getContext(),
						R.drawable.dialog_background));
		TextView qrCodeTv    = (TextView) findViewById(R.id.qr_code_tv);
		TextView companyTv   = (TextView) findViewById(R.id.voucher_details_dialog_company_tv);
		TextView jobNameTv   = (TextView) findViewById(R.id.voucher_details_dialog_job_name_tv);
		TextView limitsLabel = (TextView) findViewById(R.id.voucher_details_dialog_limits_label_tv);
		ListView limitsLv    = (ListView) findViewById(R.id.voucher_details_dialog_limits_lv);

		if (voucher.companyName != null && voucher.companyName.length() > 0) {
			companyTv.setText(voucher.companyName);
		}
		if (voucher.jobName != null && voucher.jobName.length() > 0) {
			jobNameTv.setText(voucher.jobName);
		}
		if (voucher.qrCodeValue != null) {
			qrCodeTv.setText(GeoUtils.formatCardNumber(voucher.qrCodeValue));
		}
		// A null or empty list hides both the label and the list; otherwise both are shown even if
		// the filter below keeps no entries.
		if (voucherLimits == null || voucherLimits.isEmpty()) {
			limitsLabel.setVisibility(View.GONE);
			limitsLv.setVisibility(View.GONE);
		} else {
			// The adapter starts empty and is filled only with entries that pass the retry check,
			// so skipped entries never appear.
			VoucherAccountLimitAdapter adapter = new VoucherAccountLimitAdapter(getContext(), new ArrayList<VoucherApi.VerificationDetails>());
			limitsLv.setAdapter(adapter);
			for (VerificationDetails details : voucherLimits) {
				if (VoucherApi.isRetryable(details.errorCode)) adapter.add(details);
			}
			adapter.notifyDataSetChanged();
			// Runs after the adapter holds its final items, since the height is computed from the
			// rows present at that moment.
			fitListViewHeight(limitsLv,
					getContext().getResources().getDimensionPixelSize(R.dimen.list_view_in_dialog_max_height));
			limitsLabel.setVisibility(View.VISIBLE);
			limitsLv.setVisibility(View.VISIBLE);
		}
		Button button = (Button) findViewById(R.id.right_bottom_btn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (positiveListener != null) positiveListener.onClick(VoucherDetailsDialog.this, 0);
				dismiss();
			}
		});
		if (positiveText != null) button.setText(positiveText);
		button = (Button) findViewById(R.id.left_bottom_btn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (negativeListener != null) negativeListener.onClick(VoucherDetailsDialog.this, 0);
				dismiss();
			}
		});
		if (negativeText != null) button.setText(negativeText);
		if (negativeListener == null) {
			findViewById(R.id.separator).setVisibility(View.GONE);
			button.setVisibility(View.GONE);
		}
		// Covers cancellation such as the back key, which closes the dialog without going through
		// either button.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (negativeListener != null) negativeListener.onClick(VoucherDetailsDialog.this, 0);
			}
		});
		ImageView qrCodeIv = (ImageView) findViewById(R.id.imageView);
		ImageView progressIv = (ImageView) findViewById(R.id.loader_iv);
		new QrCodeLoadTask(voucher.qrCodeUrl, qrCodeIv, progressIv).execute();
	}

	/**
	 * Downloads the QR bitmap in the background; onPreExecute and onPostExecute run on the main
	 * thread, so all view changes happen there. On failure a toast is shown and the image is left
	 * as it was. In both cases the loader stops and turns INVISIBLE, which keeps its layout space.
	 */
	private class QrCodeLoadTask extends AsyncTask<Void, Void, Void> {
		ImageView qrImageView;
		ImageView loaderView;
		String url;
		Bitmap bitmap;

		public QrCodeLoadTask(String url, ImageView qrImageView, ImageView loaderView) {
			this.qrImageView = qrImageView;
			this.url = url;
			this.loaderView = loaderView;
			bitmap = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			bitmap = GeoUtils.downloadBitmap(url);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (bitmap != null) {
				qrImageView.setImageBitmap(bitmap);
			} else {
				App.getInstance().showToast(R.string.qr_code_download_failure);
			}
			loaderView.clearAnimation();
			loaderView.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loaderView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_rotation));
		}
	}
}
