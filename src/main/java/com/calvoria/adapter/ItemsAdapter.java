/*
 * Binds a list of ItemData records to RecyclerView rows showing a title, an HTML-rendered
 * description, an optional date and category, and a circular image fetched through the session's
 * image loader. Theme colours are read from the session once, in the constructor, and applied on
 * every bind. Each bind picks a slide-in direction by comparing its position with the previous
 * bind's position, held in lastPosition. Tapping a row builds an IntentData from the adapter's
 * type and the item's id and title, and passes it to the session to navigate.
 */
package com.calvoria.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.IntentData;
import com.calvoria.models.ItemData;
import com.piegypt.app.R;
import com.squareup.picasso.Callback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ItemsListRowHolder> {
    private Session session;
    private List<ItemData> itemsList;
    private Context mContext;
    /**
     * Copied unchanged into every IntentData built on a tap, so every row of one adapter opens its
     * item with the same type.
     */
    private int type;
    private int PrimaryColor, HeadingColor, TextColor;
    /**
     * Position of the most recent bind. It starts at -1 so the first bind, at position 0, counts
     * as moving forward and gets the up-from-bottom animation.
     */
    private int lastPosition = -1;

    public ItemsAdapter(AppCompatActivity act, List<ItemData> itemsList, int type) {
        session = new Session(act);
        this.mContext = act;
        this.itemsList = itemsList;
        this.type = type;

        // The colours are stored as plain ints, so a theme change made after construction does not
        // reach this adapter.
        PrimaryColor = session.color().getPrimaryColor();
        HeadingColor = session.color().getAccentColor();
        TextColor = session.color().getTextColor();
    }

    @Override
    @NonNull
    public ItemsListRowHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_item, viewGroup, false);
        return new ItemsListRowHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemsListRowHolder holder, int position) {
        final ItemData itemData = itemsList.get(position);

        // Binding position 5 after 4 slides the row up from the bottom. Binding 3 after 4, as when
        // scrolling back, drops it down from the top.
        Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);
        lastPosition = position;

        // These are copied into final locals because the click listener below captures them, which
        // fixes them to this item for the life of that listener.
        final int itemId = itemData.getId();
        final String itemTitle = itemData.getTitle();

        holder.tv_title.setTextColor(HeadingColor);
        holder.tv_title.setText(itemTitle);

        holder.tv_desc.setTextColor(TextColor);
        holder.tv_desc.setText(Utilities.fromHtml(itemData.getDesc()));

        // The date is hidden first so that a recycled holder does not keep an earlier item's date.
        // It is shown again only for a non-null, non-empty value.
        holder.tv_date.setVisibility(View.GONE);
        if ((itemData.getDate() != null) && (!itemData.getDate().isEmpty())) {
            holder.tv_date.setText(Utilities.fromHtml(itemData.getDate()));
            holder.tv_date.setVisibility(View.VISIBLE);
        }

        // Uses the same reset-then-show order as the date, with the category drawn in the primary
        // colour.
        holder.tv_category.setVisibility(View.GONE);
        if ((itemData.getCategory() != null) && (!itemData.getCategory().isEmpty())) {
            holder.tv_category.setText(Utilities.fromHtml(itemData.getCategory()));
            holder.tv_category.setTextColor(PrimaryColor);
            holder.tv_category.setVisibility(View.VISIBLE);
        }

        // Whatever the result, the progress bar is hidden. The error label is shown and bounced on
        // failure and hidden on success.
        // An empty URL is passed as null, no image, because the loader refuses an empty path.
        session.imgLoader().load(TextUtils.isEmpty(itemData.getImageUrl()) ? null : itemData.getImageUrl()).into(holder.imv_img, new Callback() {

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
                YoYo.with(Techniques.Bounce)
                        .duration(700)
                        .playOn(holder.img_error);

            }

        });

        holder.imv_img.setBorderColor(HeadingColor);

        // Each bind sets a new listener, which replaces the one from the holder's previous item,
        // so a tap opens the item last bound to this row.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentData intentData = new IntentData();
                intentData.setType(type);
                intentData.setItemId(itemId);
                intentData.setTitle(itemTitle);
                session.newIntent(intentData);
            }
        };

        holder.itemView.setOnClickListener(onClickListener);

    }

    @Override
    public int getItemCount() {
        // The constructor's list is held by reference, so this count follows changes the caller
        // makes to that list once the adapter is notified.
        return itemsList.size();
    }

    /**
     * Looks up the row's views once, when the row is inflated, so that binds can reuse them
     * without searching the layout again.
     */
    class ItemsListRowHolder extends RecyclerView.ViewHolder {

        private ProgressBar img_progress;
        private CircleImageView imv_img;
        private TextView tv_title, tv_desc, tv_category, tv_date, img_error;

        ItemsListRowHolder(View view) {
            super(view);

            img_progress = view.findViewById(R.id.img_progress);
            imv_img = view.findViewById(R.id.imv_img);
            img_error = view.findViewById(R.id.img_error);
            tv_title = view.findViewById(R.id.tv_title);
            tv_desc = view.findViewById(R.id.tv_desc);
            tv_date = view.findViewById(R.id.tv_date);
            tv_category = view.findViewById(R.id.tv_category);
        }

    }
}
