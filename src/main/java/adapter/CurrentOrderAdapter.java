/*
 * Shows the user's active orders. Each row has a state label, a four-step progress strip, the
 * pickup and destination addresses, the pickup time and action buttons. getView inflates a row
 * once, wires its buttons to the CurrentOrderListener, and on every call rebinds the text, step
 * icons and button visibility from the order's state id. getStateText and bindSteps both switch on
 * that id, and bindSteps passes step codes through bindStepImage to getStatusDrawable and
 * getStepBackground. Button handlers find their order through the holder's position field, which
 * each bind rewrites.
 */
package adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.geo.DateUtils;
import app.model.LongPair;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import model.Order;

import java.util.List;

public class CurrentOrderAdapter extends ArrayAdapter<Order> {
  /**
   * Kept for the string and drawable lookups in the state and step helpers.
   */
  private Context context;
  /**
   * May be null; every button handler checks it first, so with a null listener the buttons do
   * nothing.
   */
  private CurrentOrderListener listener;

  /**
   * Cancel, call and map get a LongPair of the order id and its corporate id; duplicate gets the
   * whole Order.
   */
  public interface CurrentOrderListener {
    void onCancel(LongPair item);
    void onDuplicate(Order item);
    void onCall(LongPair item);
    void onMap(LongPair item);
  }

  public CurrentOrderAdapter(Context context, CurrentOrderListener listener, List<Order> orders) {
    super(context, R.layout.adapter_current_order, orders);
    this.context = context;
    this.listener = listener;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    CurrentOrderViewHolder viewHolder;

    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.adapter_current_order, parent, false);
      viewHolder = new CurrentOrderViewHolder();
      // Listeners read the row's current position, since recycled views show other items
      final CurrentOrderViewHolder boundHolder = viewHolder;

      viewHolder.stateTv = (TextView) convertView.findViewById(R.id.state_tv);
      viewHolder.addressFromTv = (TextView) convertView.findViewById(R.id.address_from_tv);
      viewHolder.addressToTv = (TextView) convertView.findViewById(R.id.address_to_tv);
      viewHolder.addressToBlock = convertView.findViewById(R.id.address_to_block);
      viewHolder.pickupDateTv = (TextView) convertView.findViewById(R.id.pickup_date_tv);
      viewHolder.cancelBtn = (Button) convertView.findViewById(R.id.cancel_btn);
      viewHolder.duplicateBtn = (Button) convertView.findViewById(R.id.duplicate_btn);
      viewHolder.mapBtn = (Button) convertView.findViewById(R.id.map_btn);
      viewHolder.callBtn = (Button) convertView.findViewById(R.id.call_btn);
      viewHolder.step1Iv = (ImageView) convertView.findViewById(R.id.step_1_iv);
      viewHolder.step2Iv = (ImageView) convertView.findViewById(R.id.step_2_iv);
      viewHolder.step3Iv = (ImageView) convertView.findViewById(R.id.step_3_iv);
      viewHolder.step4Iv = (ImageView) convertView.findViewById(R.id.step_4_iv);

      viewHolder.cancelBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            // getItem is called at click time, not when the handler is wired, so the pair holds
            // the id and corporate id of the order the row shows at that moment.
            listener.onCancel(new LongPair(getItem(boundHolder.position).id, getItem(boundHolder.position).corporateId));
          }
        }
      });

      viewHolder.mapBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onMap(new LongPair(getItem(boundHolder.position).id, getItem(boundHolder.position).corporateId));
          }
        }
      });

      viewHolder.callBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onCall(new LongPair(getItem(boundHolder.position).id, getItem(boundHolder.position).corporateId));
          }
        }
      });

      // Hotel mode is checked only when a row is inflated, so a reused row keeps the duplicate
      // button state it was built with.
      if (App.getInstance().hasHotelMode()) {
        viewHolder.duplicateBtn.setVisibility(View.GONE);
      } else {
        viewHolder.duplicateBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (listener != null) {
              listener.onDuplicate(getItem(boundHolder.position));
            }
          }
        });
        viewHolder.duplicateBtn.setVisibility(View.VISIBLE);
      }

      convertView.setTag(viewHolder);

    } else {
      viewHolder = (CurrentOrderViewHolder) convertView.getTag();
    }
    // Written on every bind, on both the new-row and the reused-row path, so the handlers wired at
    // inflation always read this order's index.
    viewHolder.position = position;

    String stateText = getStateText(getItem(position).state.id);
    viewHolder.stateTv.setText(stateText);

    bindSteps(viewHolder, getItem(position).state.id);

    viewHolder.addressFromTv.setText(getItem(position).getFromPlace().toString());

    // Both branches set the block's visibility, so a reused row that hid it for an order with no
    // destination shows it again for an order that has one.
    if (getItem(position).getToPlace().toString().isEmpty()) {
      viewHolder.addressToBlock.setVisibility(View.GONE);
    } else {
      viewHolder.addressToTv.setText(getItem(position).getToPlace().toString());
      viewHolder.addressToBlock.setVisibility(View.VISIBLE);
    }

    String pickupDate = DateUtils.formatPickupDate(getContext(), getItem(position).pickupDate);
    viewHolder.pickupDateTv.setText(pickupDate);

    // Sets cancel, call and map visibility per state. For example, state 16 shows cancel and call
    // but no map. States 4 and 12 add map only when the App mode is 2. State 14 drops cancel and
    // shows map only in mode 2 when the destination has a location. Ids with no case, such as 3, 5
    // or 6, hide all three.
    switch (getItem(position).state.id) {
      case 0:
      case 1:
      case 2:
        viewHolder.cancelBtn.setVisibility(View.VISIBLE);
        viewHolder.callBtn.setVisibility(View.GONE);
        viewHolder.mapBtn.setVisibility(View.GONE);
        break;
      case 16:
        viewHolder.cancelBtn.setVisibility(View.VISIBLE);
        viewHolder.callBtn.setVisibility(View.VISIBLE);
        viewHolder.mapBtn.setVisibility(View.GONE);
        break;
      case 4:
      case 12:
        viewHolder.cancelBtn.setVisibility(View.VISIBLE);
        viewHolder.callBtn.setVisibility(View.VISIBLE);
        viewHolder.mapBtn.setVisibility((App.getInstance().getMode() == 2) ? View.VISIBLE : View.GONE);
        break;
      case 14:
        viewHolder.cancelBtn.setVisibility(View.GONE);
        viewHolder.callBtn.setVisibility(View.VISIBLE);
        viewHolder.mapBtn.setVisibility(((App.getInstance().getMode() == 2) && getItem(position).getToPlace().hasLocation()) ? View.VISIBLE : View.GONE);
        break;
      default:
        viewHolder.callBtn.setVisibility(View.GONE);
        viewHolder.cancelBtn.setVisibility(View.GONE);
        viewHolder.mapBtn.setVisibility(View.GONE);
        break;
    }

    return convertView;
  }

  /**
   * Maps state ids to labels. Some ids share a label: 3 and 11; 4, 5 and 12; 7 and 8. Ids with no
   * case, such as 15, get the unknown label; HistoryOrderAdapter uses the same table.
   */
  private String getStateText(int stateId) {
    switch (stateId) {
      case 0:
        return context.getString(R.string.current_order_state_new);
      case 1:
        return context.getString(R.string.current_order_state_term);
      case 2:
        return context.getString(R.string.current_order_state_waiting_on_taxi);
      case 3:
      case 11:
        return context.getString(R.string.current_order_state_waiting_for_approval);
      case 4:
      case 5:
      case 12:
        return context.getString(R.string.current_order_state_in_progress);
      case 6:
        return context.getString(R.string.current_order_state_closed);
      case 7:
      case 8:
        return context.getString(R.string.current_order_state_canceled);
      case 9:
        return context.getString(R.string.current_order_state_resignation);
      case 10:
        return context.getString(R.string.current_order_state_deleted);
      case 13:
        return context.getString(R.string.current_order_state_no_taxi);
      case 14:
        return context.getString(R.string.current_order_state_customer_in_car);
      case 16:
        return context.getString(R.string.current_order_state_term_reserved);
      default:
        return context.getString(R.string.current_order_state_unknown);
    }
  }

  /**
   * Picks four step codes per state, read from the first step to the last. For example, state 2
   * gives 3, 2, 4, 4: the first step shows the dimmed ok icon, the second the ok icon, and the
   * last two the waiting icon. States 7 to 10 and 13 give 1, 1, 1, 0: dimmed error icons, then a
   * full error icon on the last step. State 14 draws the same strip as the in-progress states.
   */
  private void bindSteps(CurrentOrderViewHolder holder, int stateId) {
    switch (stateId) {
      case 0: // Created
        bindStepImages(holder, 2, 4, 4, 4);
        break;
      case 1: // Term
        bindStepImages(holder, 5, 4, 4, 4);
        break;
      case 2: // Waiting for taxi
        bindStepImages(holder, 3, 2, 4, 4);
        break;
      case 3: // Waiting for approval
        bindStepImages(holder, 3, 2, 4, 4);
        break;
      case 4: // In progress
      case 5: // In progress
        bindStepImages(holder, 3, 3, 2, 4);
        break;
      case 6: // Closed
        bindStepImages(holder, 3, 3, 3, 2);
        break;
      case 16: // Term Reserved
        bindStepImages(holder, 5, 4, 4, 4);
        break;
      case 7: // Canceled
      case 8: // Canceled
        bindStepImages(holder, 1, 1, 1, 0);
        break;
      case 9: // Resignation
        bindStepImages(holder, 1, 1, 1, 0);
        break;
      case 10: // Deleted
        bindStepImages(holder, 1, 1, 1, 0);
        break;
      case 11: // Waiting for approval
        bindStepImages(holder, 3, 2, 4, 4);
        break;
      case 12: // In progress
        bindStepImages(holder, 3, 3, 2, 4);
        break;
      case 13: // Taxi not found
        bindStepImages(holder, 1, 1, 1, 0);
        break;
      case 14: // Customer in the car
        bindStepImages(holder, 3, 3, 2, 4);
        break;
      default:
        bindStepImages(holder, 4, 4, 4, 4);
        break;
    }
  }

  /**
   * Codes 0 to 3 and 5 get the circle background; every other code returns 0, and
   * setBackgroundResource(0) clears the background, so a waiting step on a reused view loses any
   * circle it had.
   */
  private int getStepBackground(int stepCode) {
    switch (stepCode) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 5:
        return R.drawable.circle;
      default:
        return 0;
    }
  }

  /**
   * Both image and background are set on every call, so no step keeps the look it had for an
   * earlier order.
   */
  private void bindStepImage(ImageView imageView, int stepCode) {
    imageView.setImageDrawable(getStatusDrawable(stepCode));
    imageView.setBackgroundResource(getStepBackground(stepCode));
  }

  /**
   * Each argument is a step code from getStatusDrawable.
   */
  private void bindStepImages(CurrentOrderViewHolder holder,
                              int step1Code, int step2Code, int step3Code, int step4Code) {
    bindStepImage(holder.step1Iv, step1Code);
    bindStepImage(holder.step2Iv, step2Code);
    bindStepImage(holder.step3Iv, step3Code);
    bindStepImage(holder.step4Iv, step4Code);
  }

  /**
   * Maps a step code to an icon: 0 error, 1 dimmed error, 2 ok, 3 dimmed ok and 5 term; 4 and any
   * other code fall through to the waiting icon.
   */
  private Drawable getStatusDrawable(int stepCode) {
    switch (stepCode) {
      case 0:
        return context.getResources().getDrawable(R.drawable.ic_status_error);
      case 1:
        return context.getResources().getDrawable(R.drawable.ic_status_error_disabled);
      case 2:
        return context.getResources().getDrawable(R.drawable.ic_status_ok);
      case 3:
        return context.getResources().getDrawable(R.drawable.ic_status_ok_disabled);
      case 5:
        return context.getResources().getDrawable(R.drawable.ic_status_term);
      default:
        return context.getResources().getDrawable(R.drawable.ic_status_waiting);
    }
  }

  static class CurrentOrderViewHolder {
    /**
     * Index of the order this row shows now; the button handlers read it when clicked.
     */
    private int position;
    private TextView stateTv;
    private View addressToBlock;
    private TextView addressFromTv;
    private TextView addressToTv;
    private TextView pickupDateTv;
    private Button callBtn;
    private Button cancelBtn;
    private Button duplicateBtn;
    private Button mapBtn;
    private ImageView step1Iv;
    private ImageView step2Iv;
    private ImageView step3Iv;
    private ImageView step4Iv;
  }
}
