/*
 * Binds service rows, each with an image, a title in the accent color, a description passed
 * through Utilities.fromHtml, and a contact button tinted in the accent color. Each bind reads the
 * item at the position, starts its image load, and sets two listeners. The contact button opens a
 * contact dialog naming the service, and the row itself opens the service through
 * session.newIntent with type code 10. The Session built in the constructor supplies colors, image
 * loading, the dialog and navigation to every row.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.utilities.Drawables;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.IntentData;
import com.calvoria.models.ItemData;
import com.piegypt.app.R;
import com.squareup.picasso.Callback;

import java.util.List;

public class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.ServicesListRowHolder> {
    private Context mContext;
    private List<ItemData> serviceList;
    private Session session;
    /**
     * HeadingColor holds the accent color; it tints both the titles and the contact button.
     */
    private int HeadingColor, TextColor;

    public ServicesAdapter(AppCompatActivity mContext, List<ItemData> itemsList) {
        this.mContext = mContext;
        this.serviceList = itemsList;
        session = new Session(mContext);
        // Both colors are read once here, so every row shares them for as long as the adapter
        // lives.
        HeadingColor = session.color().getAccentColor();
        TextColor = session.color().getTextColor();

    }

    @NonNull
    @Override
    public ServicesListRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the inflated row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_services, parent, false);
        return new ServicesListRowHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ServicesListRowHolder holder, final int position) {
        // The item is read at the position bound. The listeners capture this service and title.
        final ItemData service = serviceList.get(position);
        final String title = service.getTitle();

        holder.tv_title.setTextColor(HeadingColor);
        holder.tv_title.setText(title);
        holder.tv_desc.setTextColor(TextColor);
        holder.tv_desc.setText(Utilities.fromHtml(service.getDesc()));

        // An empty image URL reaches the loader as null. On success the spinner and any error
        // label are hidden; on failure the label is shown, the spinner hidden and the label
        // bounced for 700 ms.
        session.imgLoader().load(TextUtils.isEmpty(service.getImageUrl()) ? null : service.getImageUrl()).into(holder.imv_img, new Callback() {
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

        final View.OnClickListener contactListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike product rows, there is no URL branch here: a service titled "Repair"
                // always gets the inquiry label followed by " (Repair)".
                session.contactDialog(mContext.getString(R.string.services_inquiry_label) + " (" + title + ")");
            }
        };
        // The contact button gets a selectable background built from the accent color.
        holder.contactBTN.setBackground(Drawables.getSelectableDrawableFor(HeadingColor));
        holder.contactBTN.setOnClickListener(contactListener);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentData data = new IntentData();
                data.setItemId(service.getId());
                // The row opens the service by its id with type code 10, where product rows use
                // 11.
                data.setType(10);
                session.newIntent(data);
            }
        });


    }

    @Override
    public int getItemCount() {
        // The count follows the list reference kept from the constructor.
        return serviceList.size();
    }

    /**
     * Finds the row's image, progress, error, text and button views once, at inflation.
     */
    class ServicesListRowHolder extends RecyclerView.ViewHolder {
        private ImageView imv_img;
        private ProgressBar img_progress;
        private TextView img_error, tv_title, tv_desc;
        private AppCompatButton contactBTN;

        ServicesListRowHolder(View view) {
            super(view);

            imv_img = view.findViewById(R.id.imv_img);
            img_progress = view.findViewById(R.id.img_progress);
            img_error = view.findViewById(R.id.img_error);
            tv_title = view.findViewById(R.id.tv_title);
            tv_desc = view.findViewById(R.id.tv_desc);
            contactBTN = view.findViewById(R.id.contactBTN);

        }

    }

}
