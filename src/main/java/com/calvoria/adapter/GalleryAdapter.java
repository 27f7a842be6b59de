/*
 * Shows image thumbnails in a RecyclerView and loads each item's medium-size URL with a progress
 * bar and an error label that bounces on failure. The adapter does not handle clicks itself.
 * RecyclerTouchListener is attached to the RecyclerView separately and reports taps and long
 * presses, with the adapter position, to a ClickListener.
 */
package com.calvoria.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.Images;
import com.piegypt.app.R;
import com.squareup.picasso.Callback;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.MyViewHolder> {

    private Context ctx;
    private ArrayList<Images> images;

    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView img_error;
        private ProgressBar img_progress;

        MyViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            // itemView is the view passed to super, so these lookups give the same result as using
            // view directly.
            img_progress = itemView.findViewById(R.id.img_progress);
            img_error = itemView.findViewById(R.id.img_error);
        }
    }


    public GalleryAdapter(Context context, ArrayList<Images> images) {
        this.ctx = context;
        this.images = images;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_thumbnail, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        Images img = images.get(position);
        // An empty medium URL is passed as null; either outcome hides the progress bar, and
        // failure shows the error label.
        Utilities.loadImg(ctx).load(TextUtils.isEmpty(img.getMedium()) ? null : img.getMedium()).into(holder.thumbnail, new Callback() {
            @Override
            public void onSuccess() {
                holder.img_progress.setVisibility(View.GONE);
                if (holder.img_error.getVisibility() == View.VISIBLE)
                    holder.img_error.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                if (holder.img_error.getVisibility() == View.GONE)
                    holder.img_error.setVisibility(View.VISIBLE);
                holder.img_progress.setVisibility(View.GONE);
                YoYo.with(Techniques.Bounce).duration(700).playOn(holder.img_error);
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Receives the child view and its adapter position, which can be RecyclerView.NO_POSITION if
     * the child is being removed or is not yet laid out.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }


    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private ClickListener clickListener;
        private GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {

            this.clickListener = clickListener;
            // The detector signals a completed single tap by returning true from onTouchEvent,
            // which onInterceptTouchEvent turns into onClick; long presses are delivered from
            // here.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Finds the row under the press point; presses over empty space are ignored.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            // Because of short-circuit evaluation, events reach the detector only when a row lies
            // under the touch and a listener exists, so touches over empty space never reach it.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false never claims the gesture, so scrolling and the rows' own touch
            // handling carry on as usual.
            return false;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

}
