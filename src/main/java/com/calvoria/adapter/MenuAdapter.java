/*
 * Renders a list of IntentData menu entries as tiles, each with a title and either a remote image
 * or a local icon. An entry with a non-empty image URL loads it through the session's image
 * loader, with a spinner and an error label. An entry without one draws a Font Awesome glyph from
 * the string that Utilities.getResourceString returns for the entry's icon value, or the app logo
 * when that string is empty. Entries of type 1 use the primary colour and get no click listener.
 * All other entries use the accent colour and hand themselves to the session when tapped.
 */
package com.calvoria.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.utilities.FontIconDrawable;
import com.calvoria.helpers.utilities.FontSettings;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.IntentData;
import com.piegypt.app.R;
import com.squareup.picasso.Callback;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuRowHolder> {
    private Session session;
    private List<IntentData> intentDataList;
    private Context mContext;
    private int HeadingColor, PrimaryColor, iconSize;

    public MenuAdapter(AppCompatActivity act, List<IntentData> intentDataList) {
        this.mContext = act;
        session = new Session(act);
        this.intentDataList = intentDataList;
        HeadingColor = session.color().getAccentColor();
        PrimaryColor = session.color().getPrimaryColor();
        // Icon size is a third of the window width after subtracting 50. For example, a 1080-wide
        // window gives (1080 - 50) / 3 = 343, because integer division drops the fraction.
        iconSize = (Utilities.getWindowSize(act).x - 50) / 3;
    }

    @Override
    @NonNull
    public MenuRowHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_home_item, viewGroup, false);
        return new MenuRowHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MenuRowHolder holder, int position) {

        final IntentData item = intentDataList.get(position);

        if (item.getImageUrl() != null && !item.getImageUrl().isEmpty()) {

            // The spinner is shown before the request starts. Both callbacks below hide it.
            holder.img_progress.setVisibility(View.VISIBLE);
            // On success the spinner and any error label left by an earlier failure are hidden. On
            // failure the label is shown and bounced for 700 ms.
            session.imgLoader().load(item.getImageUrl()).into(holder.ItemIcon, new Callback() {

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

        } else {

            // A recycled holder may still load, or show the spinner or error label of, an earlier
            // remote image, and none of that applies to a local icon.
            session.imgLoader().cancelRequest(holder.ItemIcon);
            if (holder.img_progress.getVisibility() == View.VISIBLE) {
                holder.img_progress.setVisibility(View.GONE);
            }

            if (holder.img_error.getVisibility() == View.VISIBLE) {
                holder.img_error.setVisibility(View.GONE);
            }

            Drawable itemIconDrawable;

            // An empty result skips the glyph and falls back to the app logo drawable.
            String itemIconValue = Utilities.getResourceString(item.getIcon(), mContext);

            if (!itemIconValue.isEmpty()) {

                // The glyph follows the same colour rule as the title, primary for type 1 and
                // accent otherwise. Its size is the width-derived iconSize from the constructor.
                itemIconDrawable = new FontIconDrawable(mContext, itemIconValue, FontSettings.getFont(mContext, "fontawesome-webfont"))
                        .color((item.getType() == 1) ? PrimaryColor : HeadingColor)
                        .size(iconSize);

            } else {

                itemIconDrawable = ContextCompat.getDrawable(mContext, R.drawable.app_logo);
            }

            holder.ItemIcon.setImageDrawable(itemIconDrawable);
            // The content description is set only in this local-icon branch and uses the entry's
            // title.
            holder.ItemIcon.setContentDescription(item.getTitle());

        }

        holder.ItemTitle.setText(item.getTitle());
        holder.ItemTitle.setTextColor((item.getType() == 1) ? PrimaryColor : HeadingColor);

        // The listener passes the bound IntentData as-is to the session, so the entry's own type
        // and fields decide what opens.
        if (item.getType() != 1) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session.newIntent(item);
                }
            });
        } else {
            holder.itemView.setClickable(false);
        }
    }

    @Override
    public int getItemCount() {
        // The list passed to the constructor is held by reference, so this count changes with that
        // list.
        return intentDataList.size();
    }

    /**
     * Looks up the icon, spinner, error label and title views once per inflated tile.
     */
    class MenuRowHolder extends RecyclerView.ViewHolder {

        private ImageView ItemIcon;
        private ProgressBar img_progress;
        private TextView ItemTitle, img_error;

        MenuRowHolder(View view) {
            super(view);

            ItemIcon = view.findViewById(R.id.ItemIcon);
            img_progress = view.findViewById(R.id.img_progress);
            img_error = view.findViewById(R.id.img_error);
            ItemTitle = view.findViewById(R.id.ItemTitle);

        }

    }
}
