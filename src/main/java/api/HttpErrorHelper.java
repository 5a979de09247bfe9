/*
 * Shows a one-button message dialog for a failed API call, with text from the response's error
 * message or a generic connection error when there is no response. Pressing OK may log the user
 * out or open the app's store listing, depending on the status. The caller's listener runs after
 * that.
 */
package api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.api.ApiResponse;
import app.dialog.MessageDialog;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

public class HttpErrorHelper {

  public static void showError(final Context context, final ApiResponse apiResponse, final DialogInterface.OnClickListener onClickListener) {
    final int errorCode;
    String message = context.getString(R.string.http_connection_error);
    if (apiResponse != null) {
      message = apiResponse.getErrorMessage(context);
    }

    // With no response the code is -2, which matches none of the codes the OK handler acts on, so
    // OK only forwards the click.
    if (apiResponse != null)
      errorCode = apiResponse.status;
    else
      errorCode = -2;

    Log.e("HttpErrorHelper", "Handle error code = " + errorCode + " msg = " + message);

    MessageDialog errorMessageDlg = new MessageDialog(context, message, null);
    errorMessageDlg.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Statuses 100 and 102 log the user out when OK is pressed, before the caller's listener
        // runs.
        if (errorCode == 100 || errorCode == 102) {
          App.getInstance().logout();
        }

        if (errorCode == 0) {
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
          // Starting an activity from a context that is not an Activity requires
          // FLAG_ACTIVITY_NEW_TASK, and the context here can be any Context.
          browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(browserIntent);
        }
        if (onClickListener != null) {
          onClickListener.onClick(dialog, which);
        }
      }
    });
    errorMessageDlg.show();
  }
}
