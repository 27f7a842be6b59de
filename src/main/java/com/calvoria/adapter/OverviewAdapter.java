/*
 * Binds a list of BasicInfo rows into recycled item views. onCreateViewHolder inflates the row
 * layout and caches its three child views in OverviewViewHolder, and onBindViewHolder fills them
 * for one position. The constructor reads the colours and the icon size once from the Session, and
 * every row shares them. A tap goes back through the same Session, which receives the row's
 * IntentData.
 */
package com.calvoria.adapter;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.utilities.FontIconDrawable;
import com.calvoria.helpers.utilities.FontSettings;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.BasicInfo;
import com.calvoria.models.IntentData;
import com.piegypt.app.R;

import java.util.List;

/**
 * Rows of the about screen: a font icon, a title and an HTML body, laid out right to left when the
 * row's dir is "rtl". A row with intentData opens it when tapped.
 */
public class OverviewAdapter extends RecyclerView.Adapter<OverviewAdapter.OverviewViewHolder> {
    private AppCompatActivity activity;
    private List<BasicInfo> basicInfoList;
    private Session session;
    private int HeadingColor, TextColor, iconSize;

    public OverviewAdapter(AppCompatActivity activity, List<BasicInfo> basicInfoList) {
        this.activity = activity;
        // The list is kept by reference, not copied, so a caller that changes it must notify the
        // adapter.
        this.basicInfoList = basicInfoList;
        this.session = new Session(activity);
        HeadingColor = session.color().getAccentColor();
        TextColor = session.color().getTextColor();
        // The accent colour tints titles and icons, and the text colour tints bodies. iconSize is
        // 32 dp converted to pixels for this display.
        iconSize = Utilities.dpToPx(activity, 32);
    }

    @NonNull
    @Override
    public OverviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OverviewViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_overview_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OverviewViewHolder holder, int position) {
        BasicInfo info = basicInfoList.get(position);

        // Any dir other than exactly "rtl", null included, lays the row out left to right. Calling
        // equals on the literal needs no null check.
        boolean rtl = "rtl".equals(info.getDir());
        ViewCompat.setLayoutDirection(holder.itemView, rtl ? ViewCompat.LAYOUT_DIRECTION_RTL : ViewCompat.LAYOUT_DIRECTION_LTR);
        // With the layout direction already set, absolute RIGHT or LEFT puts the text on the row's
        // start side, vertically centred.
        int gravity = (rtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;

        // Both branches set visibility because holders are recycled. An empty glyph hides the icon
        // with GONE, so it takes no space.
        String glyph = Utilities.getResourceString(info.getIcon(), activity);
        if (!glyph.isEmpty()) {
            holder.iconView.setImageDrawable(new FontIconDrawable(activity, glyph,
                    FontSettings.getFont(activity, "fontawesome-webfont")).color(HeadingColor).size(iconSize));
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.GONE);
        }

        holder.titleView.setText(info.getTitle());
        holder.titleView.setTextColor(HeadingColor);
        holder.titleView.setGravity(gravity);
        // A null body becomes empty text, so a recycled holder does not keep the previous row's
        // body.
        holder.bodyView.setText(info.getBody() != null ? Utilities.fromHtml(info.getBody()) : "");
        holder.bodyView.setTextColor(TextColor);
        holder.bodyView.setGravity(gravity);

        // Holders are recycled, so both branches set the listener.
        final IntentData intentData = info.getIntentData();
        if (intentData != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session.newIntent(intentData);
                }
            });
        } else {
            // setOnClickListener makes the view clickable even for a null listener, so
            // setClickable(false) is needed to take tap feedback off rows that open nothing.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }
    }

    @Override
    public int getItemCount() {
        return basicInfoList.size();
    }

    /**
     * Looks up the three child views once per inflated row, so binding does no view lookups.
     */
    class OverviewViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView, bodyView;

        OverviewViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.overviewIcon);
            titleView = view.findViewById(R.id.overviewTitle);
            bodyView = view.findViewById(R.id.overviewBody);
        }
    }
}
