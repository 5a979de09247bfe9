/*
 * Drives the card payment of one order, passed in the intent extra "payment", through a small
 * state machine that setState renders and handleResult advances. Each server call runs in its own
 * AsyncTask, and its onPostExecute reports to handleResult with a step number and an action code.
 * handleResult first writes a non-zero action into paymentInfo.state, then picks the next screen
 * from the current state and the step. A charge that returns a redirect URL moves to the 3D-secure
 * state, opens that URL in the browser and polls the payment through a Timer, DelayedStatusCheck
 * and StatusCheckRunnable until a final order state arrives. The poll hops back to the UI thread
 * before touching the activity, while the delayed browser opening only starts an intent from the
 * timer thread.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import api.HttpApiConnection;
import payment.token.CardTokenClient;
import payment.token.result.CvvTokenResult;

import app.api.ChargeResponse;
import app.api.ApiResponse;
import app.api.PaymentResponse;
import app.api.PaymentStateResponse;
import app.api.CardResponse;

import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;

import format.MoneyFormat;

import app.geo.GeoUtils;

import app.model.Order;
import app.model.PaymentCard;
import app.model.PaymentResult;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.view.PreferenceItem;

import java.util.Timer;
import java.util.TimerTask;

/* 
 * activity for paying an order with a payment card
 */

public class PaymentActivity extends Activity 
{
    // activity state enumeration
    protected final static int               STATE_CLIENT_INFO            = 1;
    protected final static int               STATE_CLIENT_INFO_CVV_INPUT  = 2;
    protected final static int               STATE_CLIENT_INFO_3D_SECURE  = 4;
    protected final static int               STATE_ERROR                  = 3;
    
    protected View                           continueBlock;
    protected View                           paymentBlock;
    protected View                           errorBlock;
    protected View                           cvvHeader;
    protected View                           acceptBlock;
    protected View                           logosBlock;
    protected View                           secureBlock;
    protected View                           secureProgressBlock;
    
    protected TextView                       continueAddressView;
    protected TextView                       addressView;
    protected TextView                       amountView;
    protected TextView                       cardNumberView;
    protected TextView                       errorView;
    protected TextView                       acceptPolicyView;
    
    protected ImageView                      secureProgressImage;
    
    protected Button                         okButton;
    protected Button                         payButton;
    protected Button                         cancelButton;
    protected Button                         secureConfirmButton;
    
    protected EditText                       cvvInput;
    protected PreferenceItem                 acceptPolicyItem;
    
    /**
     * Current screen state; the STATE_ values are only compared for equality, and setState is the
     * one place that changes this field together with the views. Nothing is shown for the initial
     * value until PaymentInfoTask or showError calls setState.
     */
    protected int                            state = STATE_CLIENT_INFO;
    /**
     * Order being paid, read from the intent in onCreate; handleResult overwrites its state with
     * each non-zero action code, and its orderTime is the id sent with every payment request,
     * charge and poll.
     */
    protected Order                   paymentInfo = null;
    /**
     * Card details from PaymentInfoTask; stays null when that reply is missing or its status is
     * not -1, which setState shows as the no-client text with paying disabled.
     */
    protected PaymentCard                   cardInfo = null;
    /**
     * Result of the last charge, replaced on every PaymentCreateTask reply; its redirectUrl
     * decides whether handleResult enters the 3D-secure state and what the confirm button opens.
     */
    protected PaymentResult                paymentResult = null;
    
    /**
     * Single shared loading dialog: showProgress reuses it while it exists and dismissProgress
     * drops it, so each task's onPreExecute and onPostExecute show and hide one dialog.
     */
    protected LoadingDialog            progressDialog  = null;
    
    private Tracker                            tracker;
    
    /**
     * Timer for the next delayed status poll; at most one is pending because scheduleStatusCheck
     * cancels the previous one first.
     */
    private Timer                             pollTimer  = null;
    
    /**
     * Timer for the delayed browser opening after a charge with a redirect URL; showError and
     * onDestroy cancel it.
     */
    private Timer                             urlTimer   = null;
    
    
    /**
     * Schedules one PaymentStatusTask run after delay milliseconds on a fresh Timer. Because
     * handleResult reschedules only after each poll reply, polls are spaced 10000 ms after the
     * previous reply rather than at a fixed rate.
     */
    private void scheduleStatusCheck(long orderId, long delay)
    {
        cancelStatusCheck();
        
        pollTimer = new Timer();
        pollTimer.schedule(new DelayedStatusCheck(this, orderId), delay);
    }
    
    /**
     * Dismisses and forgets the dialog so the next showProgress builds a new one; does nothing
     * when no dialog is held.
     */
    private void dismissProgress()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
    /**
     * The timer thread starts the browser intent after the delay; the timer is cancelled when the
     * screen shows an error or is destroyed, so the browser then no longer opens.
     */
    private void openUrlDelayed(final String url, long delay)
    {
        urlTimer = new Timer();
        urlTimer.schedule(new TimerTask() {
            public void run()
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }, delay);
    }
    
    /**
     * Shows the progress area of the 3D-secure block and starts the rotation animation on its
     * image; setState calls it each time it enters that state.
     */
    private void showSecureProgress()
    {
        secureProgressBlock.setVisibility(View.VISIBLE);
        
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.progress_rotation);
        secureProgressImage.startAnimation(animation);
    }
    
    /**
     * Creates the dialog only when none is held, then sets the message from the string resource
     * and shows it.
     */
    private void showProgress(int resource)
    {
        if (progressDialog == null)
        {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.setMessage(this.getString(resource));
        progressDialog.show();
    }
    
    /**
     * Cancels and drops the pending poll timer, if any; a PaymentStatusTask that has already
     * started still delivers its reply to handleResult, where STATE_ERROR matches no branch.
     */
    private void cancelStatusCheck()
    {
        if (pollTimer != null)
        {
            pollTimer.cancel();
            pollTimer = null;
        }
    }
    
    /**
     * Switching to the error state also stops any pending status poll and browser opening, so no
     * later poll result can move the screen out of the error view.
     */
    protected void showError(String message)
    {
        errorView.setText(message);
        
        setState(STATE_ERROR);
        cancelStatusCheck();
        // urlTimer is cancelled but kept, so a later call cancels it again without effect.
        if (urlTimer != null)
        {
            urlTimer.cancel();
        }
    }
    
    /**
     * Stores the new state, then shows the blocks and buttons of that screen and hides the others;
     * an unknown value only updates the field. The views must already be looked up in onCreate
     * before the first call.
     */
    protected void setState(int newstate)
    {
        state = newstate;
        
        switch (state)
        {
            case STATE_ERROR:
            {
                // Error screen: only the error text and an enabled OK button remain, and cancel is
                // disabled; OK then finishes the activity through its click handler.
                continueBlock.setVisibility(View.GONE);
                secureBlock.setVisibility(View.GONE);
                paymentBlock.setVisibility(View.GONE);
                acceptBlock.setVisibility(View.GONE);
                logosBlock.setVisibility(View.GONE);
                errorBlock.setVisibility(View.VISIBLE);
                
                okButton.setText(R.string.OK);
                okButton.setVisibility(View.VISIBLE);
                okButton.setEnabled(true);
                payButton.setVisibility(View.GONE);
                secureConfirmButton.setVisibility(View.GONE);
                cancelButton.setEnabled(false);
            }
            break;
            
            case STATE_CLIENT_INFO:
            {
                // Confirmation screen showing the origin of the order's route; the OK button here
                // sends action 2 through PaymentRequestTask.
                continueAddressView.setText(paymentInfo.route.origin.toString());
                continueBlock.setVisibility(View.VISIBLE);
                secureBlock.setVisibility(View.GONE);
                paymentBlock.setVisibility(View.GONE);
                acceptBlock.setVisibility(View.GONE);
                logosBlock.setVisibility(View.GONE);
                errorBlock.setVisibility(View.GONE);
                
                payButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                secureConfirmButton.setVisibility(View.GONE);
            }
            break;
            
            case STATE_CLIENT_INFO_3D_SECURE:
            {
                continueBlock.setVisibility(View.GONE);
                secureBlock.setVisibility(View.VISIBLE);
                paymentBlock.setVisibility(View.GONE);
                acceptBlock.setVisibility(View.GONE);
                logosBlock.setVisibility(View.GONE);
                errorBlock.setVisibility(View.GONE);
                
                okButton.setVisibility(View.GONE);
                payButton.setVisibility(View.GONE);
                secureConfirmButton.setVisibility(View.VISIBLE);
                
                cancelButton.setEnabled(true);
                
                showSecureProgress();
            }
            break;
            
            case STATE_CLIENT_INFO_CVV_INPUT:
            {
                // No card data: the CVV field and header are hidden and paying is disabled, which
                // the pay handler relies on because it reads cardInfo.saved.
                if (cardInfo == null)
                {
                    cvvInput.setVisibility(View.GONE);
                    cvvHeader.setVisibility(View.GONE);
                    acceptBlock.setVisibility(View.GONE);
                    cardNumberView.setText(this.getString(R.string.payment_client_info_no_espago_client));
                    payButton.setEnabled(false);
                }
                else if ((cardInfo.saved != null) && cardInfo.saved)
                {
                    // Saved card (saved is a Boolean and null counts as not saved): no CVV is
                    // asked, and paying goes straight to PaymentCreateTask with a null token.
                    cvvInput.setVisibility(View.GONE);
                    cvvHeader.setVisibility(View.GONE);
                    acceptBlock.setVisibility(View.VISIBLE);
                    
                    cardNumberView.setText(this.getString(R.string.card_number_prefix) + cardInfo.lastDigits);
                    payButton.setEnabled(true);
                }
                else
                {
                    // Card not saved: the CVV must be entered, checked by validateInput and
                    // tokenized by CardCvvTask before the charge.
                    cvvInput.setVisibility(View.VISIBLE);
                    cvvHeader.setVisibility(View.VISIBLE);
                    acceptBlock.setVisibility(View.VISIBLE);
                    
                    cardNumberView.setText(this.getString(R.string.card_number_prefix) + cardInfo.lastDigits);
                    payButton.setEnabled(true);
                }
                
                // Layout shared by all three card cases, applied after the branch above.
                continueBlock.setVisibility(View.GONE);
                secureBlock.setVisibility(View.GONE);
                paymentBlock.setVisibility(View.VISIBLE);
                acceptBlock.setVisibility(View.VISIBLE);
                logosBlock.setVisibility(View.VISIBLE);
                errorBlock.setVisibility(View.GONE);
                
                payButton.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.GONE);
                secureConfirmButton.setVisibility(View.GONE);
            }
            break;
        }
    }
    
    /**
     * Informational dialog that keeps the current state: its OK does nothing and it cannot be
     * cancelled otherwise, so after a null reply the screen and its buttons stay as they were.
     */
    protected void showMessage(String message)
    {
        MessageDialog md = new MessageDialog(this, message, null);
        
        md.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            }
        });
        
        md.setCancelable(false);
        md.show();
    }
    
    //
    // step: 1 - payment state request, 2 - charge, 3 - card tokenizing, 4 - payment status check
    //
    
    protected void handleResult(int step, int action, ApiResponse response)
    {
        // direct impact on local state
        if (action != 0)
        {
            // Applies the action to the local order before the transition logic; steps 2 and 3
            // always pass 0, and a poll passes the server's order state. State and step pairs not
            // handled below, such as any reply arriving in STATE_ERROR, stop after this write.
            paymentInfo.state = action;
        }
        
        // state transition control
        if ((state == STATE_CLIENT_INFO) && (step == 1))
        {
            // Reply to the request sent from the confirmation screen: status -1 with action 2
            // moves to card input and action 6 to the cancel text; any other action leaves the
            // screen as it is. E.g. OK sends action 2, the server answers status -1,
            // paymentInfo.state becomes 2 and setState(STATE_CLIENT_INFO_CVV_INPUT) runs.
            if ((response != null) && (response.status == -1))
            {
                if (action == 2)
                {
                    setState(STATE_CLIENT_INFO_CVV_INPUT);
                }
                else if (action == 6)
                {
                    showError(this.getString(R.string.payment_client_info_payment_canceled));
                }
            }
            else
            {
                // A non-null reply with another status shows the server's message on the error
                // screen, while a null reply only pops the unknown-reason dialog and keeps the
                // screen; the same split is used in every branch below.
                if (response != null)
                {
                    showError(response.getErrorMessage(this));
                }
                else
                {
                    showMessage(this.getString(R.string.payment_client_info_unknown_reason));
                }
            }
        }
        else if ((state == STATE_CLIENT_INFO_CVV_INPUT) && (step == 1))
        {
            // On the card screen the only step 1 requests sent carry the cancel action 6, so only
            // that action changes the screen.
            if ((response != null) && (response.status == -1))
            {
                if (action == 6)
                {
                    showError(this.getString(R.string.payment_client_info_payment_canceled));
                }
            }
            else
            {
                if (response != null)
                {
                    showError(response.getErrorMessage(this));
                }
                else
                {
                    showMessage(this.getString(R.string.payment_client_info_unknown_reason));
                }
            }
        }
        else if ((state == STATE_CLIENT_INFO_CVV_INPUT) && (step == 2))
        {
            if ((response != null) && (response.status == -1))
            {
                // Charge accepted: a non-empty redirectUrl leads to the 3D-secure state; without
                // one the success text is shown on the final screen through showError.
                if ((paymentResult != null) && (paymentResult.redirectUrl != null) && !paymentResult.redirectUrl.isEmpty())
                {
                    // Timing: the browser opens 3000 ms after this reply and the first poll runs
                    // 10000 ms after it, while the screen already shows the 3D-secure block with
                    // its spinner.
                    openUrlDelayed(paymentResult.redirectUrl, 3000L);
                    setState(STATE_CLIENT_INFO_3D_SECURE);
                    
                    scheduleStatusCheck(paymentInfo.orderTime, 10000L);
                }
                else 
                {
                    showError(this.getString(R.string.payment_client_info_payment_success));
                }
            }
            else
            {
                if (response != null)
                {
                    // When the charge returned a result with failed false and a non-empty
                    // errorMessage, that message is shown; otherwise the response's own error text
                    // is used.
                    if ((paymentResult != null) && !paymentResult.failed && !paymentResult.errorMessage.equals(""))
                    {
                        showError(paymentResult.errorMessage);
                    }
                    else
                    {
                        showError(response.getErrorMessage(this));
                    }
                }
                else
                {
                    showMessage(this.getString(R.string.payment_client_info_unknown_reason));
                }
            }
        }
        else if ((state == STATE_CLIENT_INFO_CVV_INPUT) && (step == 3))
        {
            // CardCvvTask reports here only with a null response, when it got no token; a token
            // goes on to PaymentCreateTask instead.
            if (response == null)
            {
                showMessage(this.getString(R.string.payment_client_info_unknown_reason));
            }
        }
        else if ((state == STATE_CLIENT_INFO_3D_SECURE) && (step == 1))
        {
            // In the 3D-secure state step 1 replies come from the cancel requests; action 6 shows
            // the cancel text and any other action ends on the unknown-reason error.
            if ((response != null) && (response.status == -1))
            {
                if (action == 6)
                {
                    showError(this.getString(R.string.payment_client_info_payment_canceled));
                }
                else
                {
                    showError(this.getString(R.string.payment_client_info_unknown_reason));
                }
            }
            else
            {
                if (response != null)
                {
                    showError(response.getErrorMessage(this));
                }
                else
                {
                    showMessage(this.getString(R.string.payment_client_info_unknown_reason));
                }
            }
        }
        else if ((state == STATE_CLIENT_INFO_3D_SECURE) && (step == 4))
        {
            // Poll reply, where action is the order's state from the server: 7 polls again in
            // 10000 ms, 3 ends on the success text and 6 on the cancel text; any other value,
            // including 0 from a reply without an order, ends on the unknown-reason error.
            if ((response != null) && (response.status == -1))
            {
                if (action == 7)
                {
                    scheduleStatusCheck(paymentInfo.orderTime, 10000L);
                }
                else if (action == 3)
                {
                    showError(this.getString(R.string.payment_client_info_payment_success));
                }
                else if (action == 6)
                {
                    showError(this.getString(R.string.payment_client_info_payment_canceled));
                }
                else 
                {
                    showError(this.getString(R.string.payment_client_info_unknown_reason));
                }
            }
            else
            {
                // A null poll reply shows only the dialog and schedules no further poll, so the
                // screen stays in the 3D-secure state without polling while the confirm button
                // still works.
                if (response != null)
                {
                    showError(response.getErrorMessage(this));
                }
                else
                {
                    showMessage(this.getString(R.string.payment_client_info_unknown_reason));
                }
            }
        }
    }
    
    /**
     * Returns the string resource of the first problem, or 0 when paying may go ahead. The CVV is
     * checked only for a card that is not saved, then the policy checkbox, which onCreate
     * pre-checks. E.g. an unsaved card whose CVV text fails isThreeDigitCode returns
     * card_cvv_incorrect before the policy is looked at.
     */
    protected int validateInput()
    {
        if (cardInfo != null)
        {
            if ((cardInfo.saved == null) || !cardInfo.saved)
            {
                if (!GeoUtils.isThreeDigitCode(cvvInput.getText().toString()))
                {
                    return R.string.card_cvv_incorrect;
                }
            }
        }
        if (!acceptPolicyItem.isChecked())
        {
            return R.string.card_policy_not_accepted;
        }
        return 0;
    }
    
    /**
     * In the error state back just closes; otherwise it asks and, on yes, sends the cancel action
     * 6 with finishOnSuccess, so any non-null reply closes the activity whatever its status, and a
     * null reply goes through handleResult step 1.
     */
    @Override
    public void onBackPressed()
    {
        if (state == STATE_ERROR)
        {
            finish();
        }
        else
        {
            MessageDialog md = new MessageDialog(PaymentActivity.this, this.getString(R.string.payment_back_button_question), null);
            
            md.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    new PaymentRequestTask(paymentInfo.orderTime, 6, null, true).execute();
                }
            });
            md.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    // just do nothing
                }
            });
            md.show();
        }
    }
  
    /**
     * Builds the screen, wires the handlers, then reads the order and starts PaymentInfoTask; the
     * first visible state is set only by that task or by showError.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Follows the device sensor for orientation only when the app setting asks for it.
        if (App.getInstance().isScreenOrientationSensor()) 
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); 
        }
        
        // In hotel mode the window is fullscreen and keeps the screen on.
        if (App.getInstance().hasHotelMode())
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        
        // Fetched here so onResume can report the screen view with it.
        tracker = App.getInstance().getAnalyticsTracker();
        
        setContentView(R.layout.activity_payment);
        
        // Keeps the keyboard hidden when the screen opens, even though the layout contains the CVV
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        // The top bar repeats the back button logic, including the cancel request that finishes on
        // any non-null reply.
        findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view)
            {
                if (state == STATE_ERROR)
                {
                    finish();
                }
                else
                {
                    MessageDialog md = new MessageDialog(PaymentActivity.this, PaymentActivity.this.getString(R.string.payment_back_button_question), null);
                    
                    md.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            new PaymentRequestTask(paymentInfo.orderTime, 6, null, true).execute();
                        }
                    });
                    md.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            // just do nothing
                        }
                    });
                    md.show();
                }
            }
        });
        
        // All view lookups happen before any setState or showError call below, which use these
        // fields without null checks.
        paymentBlock = this.findViewById(R.id.payment_block);
        errorBlock = this.findViewById(R.id.payment_error_block);
        cvvHeader = this.findViewById(R.id.payment_cvv_header);
        acceptBlock = this.findViewById(R.id.payment_accept_block);
        logosBlock = this.findViewById(R.id.payment_logos_block);
        continueBlock = this.findViewById(R.id.payment_continue_block);
        secureBlock = this.findViewById(R.id.payment_3d_secure_block);
        secureProgressBlock = this.findViewById(R.id.payment_3d_secure_progress);
        
        okButton = (Button)this.findViewById(R.id.payment_ok_btn);
        payButton = (Button)this.findViewById(R.id.payment_pay_btn);
        cancelButton = (Button)this.findViewById(R.id.payment_cancel_btn);
        
        secureConfirmButton = (Button)this.findViewById(R.id.payment_3d_secure_confirm_btn);
        
        continueAddressView = (TextView)this.findViewById(R.id.payment_continue_address_tv);
        addressView = (TextView)this.findViewById(R.id.payment_address_tv);
        amountView = (TextView)this.findViewById(R.id.payment_amount_tv);
        cardNumberView = (TextView)this.findViewById(R.id.payment_card_number_tv);
        errorView = (TextView)findViewById(R.id.payment_error_tv);
        acceptPolicyView = (TextView)findViewById(R.id.payment_accept_policy_tv);
        
        secureProgressImage = (ImageView)findViewById(R.id.payment_3d_secure_progress_iv);
        
        cvvInput = (EditText)findViewById(R.id.payment_cvv_et);
        acceptPolicyItem = (PreferenceItem)findViewById(R.id.payment_accept_pi);
        
        //
        // button handlers
        //
        
        okButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view)
            {
                // OK sends action 2 only from the confirmation screen and closes the activity from
                // the error screen; setState hides it in the other states.
                if (state == STATE_CLIENT_INFO)
                {
                    new PaymentRequestTask(paymentInfo.orderTime, 2, null).execute();
                }
                else if (state == STATE_ERROR)
                {
                    finish();
                }
            }
        });
        
        payButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
                // validateInput runs before the confirmation dialog, so invalid input only shows
                // its message and sends nothing.
                final int res = validateInput();
                if (res == 0)
                {
                    MessageDialog md = new MessageDialog(PaymentActivity.this, PaymentActivity.this.getString(R.string.are_you_sure_want_to_pay), null);
                    
                    md.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            // Saved cards are charged directly with a null token; otherwise the
                            // entered CVV is tokenized first and CardCvvTask starts the charge
                            // with the token id. cardInfo is non-null here because setState
                            // disables the pay button without it.
                            if ((cardInfo.saved != null) && cardInfo.saved)
                            {
                                new PaymentCreateTask(paymentInfo.orderTime, null).execute();
                            }
                            else
                            {
                                new CardCvvTask(cvvInput.getText().toString()).execute();
                            }
                        }
                    });
                    md.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            // just do nothing
                        }
                    });
                    md .show();
                }
                else
                {
                    new MessageDialog(PaymentActivity.this, PaymentActivity.this.getString(res), null).show();
                }
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
                // Cancel asks only outside the error screen; its action 6 request, unlike back,
                // always reports through handleResult, which then shows the cancel text on status
                // -1.
                if (state != STATE_ERROR)
                {
                    MessageDialog md = new MessageDialog(PaymentActivity.this, PaymentActivity.this.getString(R.string.are_you_sure_want_to_cancel_payment), null);
                    
                    md.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            new PaymentRequestTask(paymentInfo.orderTime, 6, null).execute();
                        }
                    });
                    md.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            // just do nothing
                        }
                    });
                    md .show();
                }
            }
        });
        
        secureConfirmButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view)
            {
                String url = null;
                // URL choice: the charge's redirectUrl first, then paymentInfo.vehicle when it is
                // non-empty. E.g. when the activity opens with order state 7, no charge has run,
                // so paymentResult is null and vehicle is used.
                if ((paymentResult != null) && (paymentResult.redirectUrl != null)&& !paymentResult.redirectUrl.isEmpty())
                {
                    url = paymentResult.redirectUrl;
                }
                else if ((paymentInfo != null) && (paymentInfo.vehicle !=null) && !paymentInfo.vehicle.isEmpty())
                {
                    url = paymentInfo.vehicle;
                }
                
                // Outside the 3D-secure state, or with no URL at all, the press ends on the
                // redirect error screen.
                if ((state == STATE_CLIENT_INFO_3D_SECURE) && (url != null))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    PaymentActivity.this.startActivity(intent);
                }
                else
                {
                    showError(PaymentActivity.this.getString(R.string.payment_3d_secure_redirect_error));
                }
            }
        });
        
        //
        // controls click handlers
        //
        
        acceptPolicyItem.setChecked(true);
        // Tapping the row flips the checkbox that validateInput reads; the policy text beside it
        // opens the policy page instead.
        acceptPolicyItem.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view)
            {
                acceptPolicyItem.toggle();
            }
        });
        
        acceptPolicyView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Nothing opens when getPrivacyPolicyUrl returns an empty string.
                String url = App.getInstance().getPrivacyPolicyUrl();
                if (!url.isEmpty())
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    PaymentActivity.this.startActivity(intent);
                }
            }
        });
        
        // 
        // retrieve available data and make API call(s)
        //
        
        try
        {
            // A missing extra or an exception while reading it leaves paymentInfo null, which the
            // next check turns into the error screen.
            paymentInfo = getIntent().getParcelableExtra("payment");
        }
        catch (Exception e)
        {
            paymentInfo = null;
        }
        
        // Only order states 1, 2 and 7 are accepted; PaymentInfoTask later maps 1 to the
        // confirmation screen, 7 to the 3D-secure state and 2 to card input.
        if ((paymentInfo == null) || ((paymentInfo.state != 1) && (paymentInfo.state != 2) && (paymentInfo.state != 7)))
        {
            showError(this.getString(R.string.payment_client_info_unknown_reason));
        }
        else
        {
            // Summary fields are filled once; the card is then fetched with paymentInfo.driverName
            // as reference, and the first screen is chosen only when that reply arrives.
            addressView.setText(paymentInfo.route.origin.toString());
            amountView.setText(MoneyFormat.format(paymentInfo.price));
            
            new PaymentInfoTask(paymentInfo.driverName).execute();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Stops the status poll and browser opening so they no longer fire for a destroyed
        // activity, and closes the progress dialog with its window.
        cancelStatusCheck();
        if (urlTimer != null)
        {
            urlTimer.cancel();
        }
        dismissProgress();
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        
        tracker.setScreenName("PaymentActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        
        App.getInstance().restartIfNoSession();
    }
    
    //
    // AsyncTask for actions on payment
    //
    
    private class PaymentRequestTask extends AsyncTask<Void, Void, PaymentStateResponse> 
    {
        /**
         * Sends one action code for the order through setPaymentState and reports the reply to
         * handleResult as step 1, with the action it sent.
         */
        private long    orderId;
        private int     action;
        private String  comment;
        /**
         * When true, as used by back and the top bar, a non-null reply closes the activity instead
         * of going to handleResult.
         */
        private boolean finishOnSuccess = false;
        
        public PaymentRequestTask(long id, int action, String comment)
        {
            this.orderId = id;
            this.action = action;
            this.comment = comment;
        }
        
        public PaymentRequestTask(long id, int action, String comment, boolean finish)
        {
            this.orderId = id;
            this.action = action;
            this.comment = comment;
            this.finishOnSuccess = finish;
        }
        
        @Override
        protected PaymentStateResponse doInBackground(Void... p) 
        {
            // Every task builds a new connection per request from the current app credentials and
            // API URL.
            HttpApiConnection con = new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl());
            
            return con.setPaymentState(orderId, action, comment);
        }

        @Override
        protected void onPostExecute(PaymentStateResponse response) 
        {
            super.onPostExecute(response);
            
            // The dialog is dismissed before finishing or handling the reply, so it does not stay
            // over the next screen.
            dismissProgress();
            
            if ((this.finishOnSuccess) && (response != null))
            {
                finish();
            }
            else
            {
                handleResult(1, action, response);
            }
        }

        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            
            showProgress(R.string.please_wait);
        }
    }

    /**
     * Turns the entered CVV into a token with the card gateway URL and keys from App and, on
     * success, chains into PaymentCreateTask with the token id; without a token it reports step 3
     * with a null response.
     */
    protected class CardCvvTask extends AsyncTask<Void, Void, CvvTokenResult> 
    {
        private String  cvv;
        
        public CardCvvTask(String cvv)
        {
            this.cvv = cvv;
        }
        
        @Override
        protected CvvTokenResult doInBackground(Void... p) 
        {
            CardTokenClient client = new CardTokenClient(App.getInstance().getCardGatewayUrl(), 
                    App.getInstance().getCardGatewayPublicKey(), App.getInstance().getCardGatewayPrivateKey());
            
            return client.createCvvToken(cvv);
        }

        @Override
        protected void onPostExecute(CvvTokenResult response) 
        {
            super.onPostExecute(response);
            
            // Dismisses its own dialog before PaymentCreateTask's onPreExecute shows a new one.
            dismissProgress();
            
            if ((response != null) && (response.token != null))
            {
                new PaymentCreateTask(paymentInfo.orderTime, response.token.id).execute();
            }
            else
            {
                handleResult(3, 0, null);
            }
        }

        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            showProgress(R.string.please_wait);
        }
    }
    
    /**
     * Charges the order, with a CVV token or null for a saved card, and reports the reply as step
     * 2 with action 0, so the charge itself never changes paymentInfo.state.
     */
    private class PaymentCreateTask extends AsyncTask<Void, Void, ChargeResponse> 
    {
        private long    orderId;
        private String  cardToken;
        
        public PaymentCreateTask(long id, String token)
        {
            this.orderId = id;
            this.cardToken = token;
        }
        
        @Override
        protected ChargeResponse doInBackground(Void... p) 
        {
            HttpApiConnection con = new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl());
            
            return con.espagoCharge(orderId, cardToken);
        }

        @Override
        protected void onPostExecute(ChargeResponse response) 
        {
            super.onPostExecute(response);
            
            dismissProgress();
            
            // paymentResult is replaced on every reply and set to null when there is no reply or
            // no address, so handleResult and the confirm button never act on a previous charge's
            // redirect.
            if (response != null)
            {
                if (response.address != null)
                {
                    paymentResult = response.address;
                }
                else
                {
                    paymentResult = null;
                }
            }
            else 
            {
                paymentResult = null;
            }
            
            handleResult(2, 0, response);
        }

        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            showProgress(R.string.please_wait);
        }
    }
    
    /**
     * Fetches the card details and then picks the first screen from the order state the activity
     * was opened with; onCreate starts it once.
     */
    private class PaymentInfoTask extends AsyncTask<Void, Void, CardResponse> 
    {
        private String  reference;
        
        public PaymentInfoTask(String reference)
        {
            this.reference = reference;
        }
        
        @Override
        protected CardResponse doInBackground(Void... p) 
        {
            HttpApiConnection con = new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl());
            
            return con.getEspagoClient(reference);
        }

        @Override
        protected void onPostExecute(CardResponse response) 
        {
            super.onPostExecute(response);
            
            // A failed lookup keeps cardInfo null but still continues, so the card screen shows
            // the no-client case with paying disabled.
            if ((response != null) && (response.status == -1))
            {
                cardInfo = response.card;
            }
            
            // State 7 resumes in the 3D-secure state and starts polling after 10000 ms without
            // opening the browser; setState runs before dismissProgress, so the screen is in place
            // when the dialog closes.
            if (paymentInfo.state == 1)
            {
                setState(STATE_CLIENT_INFO);
            }
            else if (paymentInfo.state == 7)
            {
                setState(STATE_CLIENT_INFO_3D_SECURE);
                scheduleStatusCheck(paymentInfo.orderTime, 10000L);
            }
            else 
            {
                setState(STATE_CLIENT_INFO_CVV_INPUT);
            }
            
            dismissProgress();
        }

        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            showProgress(R.string.please_wait);
        }
    }
    
    /**
     * Polls one payment and reports it as step 4, passing the order's state as the action, or 0
     * when the reply or its order is missing. It is package-visible so StatusCheckRunnable can
     * create it, and it shows no dialog, so polling runs behind the 3D-secure spinner.
     */
    class PaymentStatusTask extends AsyncTask<Void, Void, PaymentResponse>
    {
        private long    paymentId;
        
        public PaymentStatusTask(long id)
        {
            this.paymentId = id;
        }
        
        @Override
        protected PaymentResponse doInBackground(Void... p) 
        {
            HttpApiConnection con = new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl());
            
            return con.getPaymentById(paymentId);
        }

        @Override
        protected void onPostExecute(PaymentResponse response) 
        {
            super.onPostExecute(response);
            
            handleResult(4, ((response != null) && (response.order != null)) ? response.order.state : 0, response);
        }

        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
        }
    }
}
