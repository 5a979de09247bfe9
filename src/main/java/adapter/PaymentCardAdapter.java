/*
 * Lists saved payment cards, each row showing a brand icon and the card's last digits after a
 * prefix string. getView reuses rows through a holder stored in the tag. On each bind, getCardIcon
 * maps the card type to a drawable and the number text is built again. This adapter always hides
 * the error block in each row.
 */
package adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanenor.tma.taxifixy.R;

import app.model.PaymentCard;

import java.util.List;

public class PaymentCardAdapter extends ArrayAdapter<PaymentCard> {

    /**
     * Used to get the number prefix string and the brand drawables.
     */
    private Context context;

  public PaymentCardAdapter(Context context, List<PaymentCard> paymentCards) {
    super(context, R.layout.adapter_payment_card, paymentCards);
        this.context = context;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    PaymentCardViewHolder viewHolder;

    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.adapter_payment_card, parent, false);
      viewHolder = new PaymentCardViewHolder();

      viewHolder.iconIv = (ImageView) convertView.findViewById(R.id.card_icon_iv);
      viewHolder.numberTv = (TextView) convertView.findViewById(R.id.card_number_tv);
        viewHolder.errorBlock = convertView.findViewById(R.id.error_block);

      convertView.setTag(viewHolder);

    } else {
      viewHolder = (PaymentCardViewHolder) convertView.getTag();
    }

    Drawable cardIcon = getCardIcon(getItem(position).type);
    // An unknown type shows no icon, so a recycled row drops the previous card's brand.
    if (cardIcon != null) {
      viewHolder.iconIv.setImageDrawable(cardIcon);
    } else {
      viewHolder.iconIv.setImageDrawable(null);
    }
    // The text is the prefix string followed directly by lastDigits; no separator is added between
    // them.
    viewHolder.numberTv.setText(context.getString(R.string.card_number_prefix) + getItem(position).lastDigits);
      // Hidden on every bind, so no row shows it, whatever card it holds.
      viewHolder.errorBlock.setVisibility(View.GONE);

    return convertView;
  }

    /**
     * Matches the exact codes VI, MC and MD with String equality, so matching is case-sensitive;
     * "vi" or any other code returns null.
     */
    private Drawable getCardIcon(String paymentCardType) {
        switch (paymentCardType) {
            case "VI":
                return context.getResources().getDrawable(R.drawable.ic_card_vi);
            case "MC":
                return context.getResources().getDrawable(R.drawable.ic_card_mc);
            case "MD":
                return context.getResources().getDrawable(R.drawable.ic_card_md);
            default:
                break;
        }

        return null;
    }

  static class PaymentCardViewHolder {
    private ImageView iconIv;
    private TextView numberTv;
      private View errorBlock;
  }
}
