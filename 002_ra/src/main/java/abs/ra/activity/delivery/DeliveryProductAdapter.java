/*
 * Supplies the rows of the delivery product list. Each row shows one DeliveryProduct from the
 * constructor's list with its description, size, code, scheme, an optional tube and the deliver
 * and pick-up quantities. getView reuses recycled row views through a ViewHolder kept in each
 * view's tag, then sets the status icons: a red exclamation mark for straight-even-return products
 * whose planned quantities differ or are both "0", an edit icon in place of a missing pick-up
 * count, and a tick for products with a transaction, which hides the mark. Tapping the mark opens
 * an explanatory dialog.
 */
package abs.ra.activity.delivery;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DeliveryProduct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The list is stored by reference and never changed here; the activity builds a new adapter on
 * each refresh instead of updating this one.
 */
public class DeliveryProductAdapter extends BaseAdapter {

    /** Temporary List. */
    private List<DeliveryProduct> temporarylist;
    /** Activity. */
    private Activity activity;
    /** Context. */
    private Context context;
    /** Layout inflater.*/
    private LayoutInflater inflater;
    /** View Holder.*/
    private ViewHolder holder;

    /**
     * Constructor.
     *
     * @param context Context
     * @param activity Activity
     * @param temporarylist Temporary List
     */
    public DeliveryProductAdapter(final Context context, final Activity activity,
                                  final List<DeliveryProduct> temporarylist ) {

        this.context = context;
        this.activity = activity;
        this.temporarylist = temporarylist;
        // The inflater is taken from the activity, so rows inflate with the activity's theme;
        // context is used only for string resources.
        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // A null list gives an empty list view.
        if (temporarylist != null) {
            return temporarylist.size();
        } else {
            return 0;
        }
    }

    public DeliveryProduct getItem(int position) {

        // Positions at or past the end give null instead of throwing, and getItemId turns that
        // into ID 0.
        return (temporarylist.size() > position) ? temporarylist.get(position) : null;
    }

    public long getItemId(int position) {
        final DeliveryProduct deliveryPickProduct = getItem(position);
        return deliveryPickProduct!= null ? deliveryPickProduct.getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // Only a new row is inflated and has its child views looked up; a recycled row takes its
        // holder from its tag. The holder field is shared and is valid only for the row being
        // bound now.
        if (convertView == null) {
            v = inflater.inflate(R.layout.list_delivery_pickup, null);
            holder = new ViewHolder();
            holder.txtDelivProdSizeDesc = v
                    .findViewById(R.id.txtDelivProdSizeDesc);

            holder.txtDelivProdCode = v
                    .findViewById(R.id.txtDelivProdCode);

            holder.txtDeliveryDelivScheme = v
                    .findViewById(R.id.txtDeliveryDelivScheme);

            holder.txtDelivTube = v
                    .findViewById(R.id.txtDelivTube);

            holder.txtDelivPickUpQty = v
                    .findViewById(R.id.txtDelivPickUpQty);

            holder.txtDelivQty = v
                    .findViewById(R.id.txtDelivQty);

            holder.imgDelivMark = v
                    .findViewById(R.id.imgDelivMark);

            holder.imgDelivDone = v
                    .findViewById(R.id.imgDelivDone);

            holder.editImage = v
                    .findViewById(R.id.editImage);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Reads the list directly rather than through getItem, so position must be below the list
        // size.
        final DeliveryProduct delivProduct = temporarylist.get(position);

        if (delivProduct == null) {
            return v;
        } else {
            // The size is appended unless it is exactly "-" or "."; for example, "Towel" with size
            // "L" shows "Towel L", and with size "-" just "Towel".
            if (!"-"
                    .equals(delivProduct.getSizeDescription()) && !"."
                    .equals(delivProduct.getSizeDescription())) {
                holder.txtDelivProdSizeDesc
                        .setText(delivProduct.getProductDescription() + " "
                                + delivProduct.getSizeDescription());
            } else {
                holder.txtDelivProdSizeDesc
                        .setText(delivProduct.getProductDescription());
            }

            holder.txtDelivProdCode
            .setText(delivProduct.getProductCode());

            holder.txtDeliveryDelivScheme
            .setText(delivProduct.getDeliverySchemeCode());

            // The tube line shows only when the app's laundry code equals "BDE"; any other code,
            // including null, hides it.
            if (!"BDE"
                    .equals(RouteAssistantApp.getLaundryCode())) {
                holder.txtDelivTube.setVisibility(View.GONE);
            } else {
                holder.txtDelivTube.setVisibility(View.VISIBLE);

                holder.txtDelivTube.setText(context.getResources().getString(R.string.txtTube) + " " + delivProduct.getTube());
            }

            // Deliver qty
            if (delivProduct.getActualDeliverQty() != null) {
                // An entered actual quantity replaces the planned one.
                holder.txtDelivPickUpQty
                .setText(String.valueOf(delivProduct.getActualDeliverQty()));
            } else {
                holder.txtDelivPickUpQty.setText(delivProduct.getToDeliverQty());
            }

            // By default, the qty is visible
            holder.txtDelivQty.setVisibility(View.VISIBLE);
            // Both visibilities are reset on every bind because a recycled row keeps the state of
            // the product it last showed.
            holder.editImage.setVisibility(View.INVISIBLE);

            // Pick-up qty
            if (delivProduct.getActualPickUpQty() != null) {
                holder.txtDelivQty.setText(String
                        .valueOf(delivProduct.getActualPickUpQty()));
            } else {
                holder.txtDelivQty.setText(delivProduct.getToPickUpQty());
                // Only for not (ST/ER flag) products.
                if (delivProduct.isEnterPickYN() && !delivProduct.isStraightEvenReturnYN()) {
                    // For example, enter-pick set, the straight-even-return flag clear and no
                    // actual pick-up quantity shows editImage in place of the number.
                    holder.txtDelivQty.setVisibility(View.INVISIBLE);
                    holder.editImage.setVisibility(View.VISIBLE);
                }
            }
            // Exclamation mark (Red icon)
            holder.imgDelivMark.setVisibility(View.GONE);

            // Same test as the activity's red exclamation check. For example, planned deliver "4"
            // and pick-up "2" shows the mark at full alpha while unconfirmed, or dimmed to 95 once
            // a transaction exists.
            if (delivProduct.isStraightEvenReturnYN()) {
                if (!delivProduct.getToDeliverQty().equals(delivProduct.getToPickUpQty())
                        || (delivProduct.getToDeliverQty().equals("0") && delivProduct.getToPickUpQty().equals("0"))
                ) {
                    holder.imgDelivMark.setVisibility(View.VISIBLE);
                    if (delivProduct.getTransactionID() == null) {
                        holder.imgDelivMark.setEnabled(true);
                        Drawable actionIcon = holder.imgDelivMark.getDrawable();
                        // mutate keeps the alpha change on this view's drawable instead of every
                        // drawable sharing the same state.
                        actionIcon.mutate().setAlpha(255);
                        holder.imgDelivMark.setImageDrawable(actionIcon);
                    } else {
                        holder.imgDelivMark.setEnabled(false);
                        Drawable actionIcon = holder.imgDelivMark.getDrawable();
                        actionIcon.mutate().setAlpha(95);
                        holder.imgDelivMark.setImageDrawable(actionIcon);
                    }
                }
            }

            // A listener is attached on every bind, replacing the previous product's listener,
            // even while the mark is hidden.
            holder.imgDelivMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Show popup message
                    showMessage(delivProduct);
                }
            });

            // The tick is reset first, then shown only for products with a transaction; in that
            // case it also hides the mark, whatever the test above decided.
            holder.imgDelivDone.setVisibility(View.GONE);

            // The tick icon is only displayed when we confirm the Product
            if (delivProduct.getTransactionID() != null) {
                holder.imgDelivDone.setVisibility(View.VISIBLE);
                // DO NOT SHOW EXCLAMATION MARK (RED COLOR)
                holder.imgDelivMark.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Call specific Alert Dialog for exclamation mark item.
     *
     * @param delivProduct Delivery Product information
     */
    public void showMessage(final DeliveryProduct delivProduct) {

        // Picks the message by the same conditions as the mark: different planned quantities give
        // the first message and both "0" give the second. With equal non-zero quantities the
        // dialog has only a title and OK.
        if (delivProduct != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(context.getResources().getString(R.string.titleExclamationMark));
            if (!delivProduct.getToDeliverQty().equals(delivProduct.getToPickUpQty())) {
                builder.setMessage(context.getResources().getString(R.string.msgExclamationMarkMessage1));
            } else {
                if (delivProduct.getToDeliverQty().equals("0") && delivProduct.getToPickUpQty().equals("0")) {
                    builder.setMessage(context.getResources().getString(R.string.msgExclamationMarkMessage2));
                }
            }

            builder.setPositiveButton(context.getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row stays clickable; the activity's click listener decides from the stop's visited
        // state whether a tap does anything.
        return true;
    }

    /**
     * Holder for the views of a delivery product row.
     *
     */
    static class ViewHolder {
        /** Text view for product size description.*/
        TextView txtDelivProdSizeDesc;
        /** Text view for product code.*/
        TextView txtDelivProdCode;
        /** Text view for Delivery scheme code.*/
        TextView txtDeliveryDelivScheme;
        /** Text view for tube.*/
        TextView txtDelivTube;
        /** Text view for deliver qty.*/
        TextView txtDelivPickUpQty;
        /** Text view for pick-up qty.*/
        TextView txtDelivQty;
        /** Image view for exclamation mark (red color). */
        ImageView imgDelivMark;
        /** Image view for confirmed (tick). */
        ImageView imgDelivDone;
        /** Image view for deliver product edit count. */
        ImageView editImage;
    }
}
