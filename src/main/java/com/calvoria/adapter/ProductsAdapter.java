/*
 * Binds product rows in a RecyclerView, each showing a title, a price and an image, with the title
 * and price strips tinted in the session's primary and accent colors. onBindViewHolder reads the
 * item at the bound position and starts the image load. It then wires three kinds of click: the
 * whole row opens the item through session.newIntent, the contact button browses the product URL
 * or opens a contact dialog, and any extra buttons carried by the item browse their own URLs. The
 * Session built in the constructor is shared by every row and supplies colors, image loading and
 * navigation.
 */
package com.calvoria.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.utilities.Drawables;
import com.calvoria.models.Button;
import com.calvoria.models.IntentData;
import com.calvoria.models.ItemData;
import com.piegypt.app.R;
import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ItemsListRowHolder> {
    private Context mContext;
    private List<ItemData> itemsList;
    private Session session;
    /**
     * Read once in the constructor, so every row uses the same two colors for as long as this
     * adapter lives.
     */
    private int PrimaryColor, AccentColor;

    public ProductsAdapter(AppCompatActivity mContext, List<ItemData> itemsList) {
        this.mContext = mContext;
        this.itemsList = itemsList;
        // One Session per adapter, built from the activity; every listener set in onBindViewHolder
        // goes through it.
        session = new Session(mContext);
        PrimaryColor = session.color().getPrimaryColor();
        AccentColor = session.color().getAccentColor();
    }

    @NonNull
    @Override
    public ItemsListRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the layout's parameters resolve against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_product, parent, false);
        return new ItemsListRowHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemsListRowHolder holder, final int position) {
        // The item is read at the position bound. The listeners below capture this product and
        // title, and each rebind replaces them.
        final ItemData product = itemsList.get(position);
        final String title = product.getTitle();

        holder.tv_title.setText(title);
        holder.tv_price.setText(product.getPrice());

        // An empty image URL is handed to the loader as null. The callback acts on the holder
        // captured here: success hides the spinner and any error label, and failure shows the
        // label, hides the spinner and bounces the label for 700 ms.
        session.imgLoader().load(TextUtils.isEmpty(product.getImageUrl()) ? null : product.getImageUrl()).into(holder.imv_img, new Callback() {
            @Override
            public void onSuccess() {
                holder.img_progress.setVisibility(View.GONE);
                if (holder.img_error.getVisibility() == View.VISIBLE) {
                    holder.img_error.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError() {
                if (holder.img_error.getVisibility() == View.GONE) {
                    holder.img_error.setVisibility(View.VISIBLE);
                }
                holder.img_progress.setVisibility(View.GONE);
                YoYo.with(Techniques.Bounce).duration(700).playOn(holder.img_error);
            }
        });
        holder.priceLayout.setBackgroundColor(AccentColor);
        holder.title_layout.setBackgroundColor(PrimaryColor);
        final View.OnClickListener contactListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty product URL takes precedence over the dialog. With a null or empty
                // URL, a product titled "Desk" gives the inquiry label followed by " (Desk)".
                if (product.getUrl() != null && !product.getUrl().isEmpty()) {
                    session.browseUrl(product.getUrl());
                } else {
                    session.contactDialog(mContext.getString(R.string.product_inquiry_label) + " (" + title + ")");
                }
            }
        };
        holder.contactBTN.setBackground(Drawables.getSelectableDrawableFor(AccentColor));
        holder.contactBTN.setOnClickListener(contactListener);

        // Tapping anywhere on the row opens the product by its id, with type code 11, through the
        // session.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentData data = new IntentData();
                data.setItemId(product.getId());
                data.setType(11);
                session.newIntent(data);
            }
        });

        // A null or empty button array hides the button strip; only a non-empty array rebuilds it.
        if (product.getButtons() != null && product.getButtons().length > 0) {
            ArrayList<Button> buttons = new ArrayList<>(Arrays.asList(product.getButtons()));
            // The strip is emptied before adding, so a reused row does not keep the buttons of the
            // product it showed before.
            holder.btnLayout.removeAllViews();
            for (int j = 0; j < buttons.size(); j++) {
                Button button = buttons.get(j);
                AppCompatButton appButton = new AppCompatButton(mContext);
                appButton.setText(button.getTitle());
                // Each button starts with the primary color; a non-empty color string on the
                // button is resolved through the session colors instead.
                int btnColor = PrimaryColor;

                if (button.getColor() != null && !button.getColor().isEmpty()) {
                    btnColor = session.color().getColor(button.getColor());
                }
                // Each button fills the strip's width and takes only the height its text needs.
                appButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                appButton.setBackground(Drawables.getSelectableDrawableFor(btnColor));

                appButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A button with a null or empty URL is still shown, but tapping it does
                        // nothing.
                        if (button.getUrl() != null && !button.getUrl().isEmpty()) {
                            session.browseUrl(button.getUrl());
                        }
                    }
                });
                holder.btnLayout.addView(appButton);
            }
            holder.btnLayout.setVisibility(View.VISIBLE);
        } else {
            // Buttons added by an earlier bind stay inside the hidden strip until a later
            // non-empty bind clears them.
            holder.btnLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The adapter keeps the list reference given to the constructor, so this count follows
        // later changes to that list.
        return itemsList.size();
    }

    /**
     * Looks up each child view once per inflated row, so binds reuse the references instead of
     * searching the view tree again.
     */
    class ItemsListRowHolder extends RecyclerView.ViewHolder {
        private ImageView imv_img;
        private ProgressBar img_progress;
        private TextView img_error, tv_title, tv_price;
        private LinearLayout priceLayout, title_layout, btnLayout;
        private AppCompatButton contactBTN;

        ItemsListRowHolder(View view) {
            super(view);
            priceLayout = view.findViewById(R.id.priceLayout);
            title_layout = view.findViewById(R.id.title_layout);
            btnLayout = view.findViewById(R.id.btnLayout);
            imv_img = view.findViewById(R.id.imv_img);
            img_progress = view.findViewById(R.id.img_progress);
            img_error = view.findViewById(R.id.img_error);
            tv_title = view.findViewById(R.id.title);
            tv_price = view.findViewById(R.id.tv_price);
            contactBTN = view.findViewById(R.id.contactBTN);
        }
    }


}
