/*
 * Binds testimonial rows from Project items: the delegate's round image, name and designation, a
 * quote wrapped in image marker tokens for a QuoteTextView, and an optional reference link. The
 * constructor reads the language and the colors from a Session once. onBindViewHolder uses the
 * language to order the quote markers, and the Session to load the image and open the link.
 */
package com.calvoria.adapter;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.calvoria.helpers.customs.QuoteTextView;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.Project;
import com.piegypt.app.R;
import com.squareup.picasso.Callback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class TestimonialAdapter extends RecyclerView.Adapter<TestimonialAdapter.TestimonialViewHolder> {
    private int HeadingColor, TextColor;
    private Session session;
    /**
     * Read from the session preferences in the constructor, so a later change of language is not
     * seen by this adapter; it must be non-null for the check in onBindViewHolder.
     */
    private String lang;
    private List<Project> projectList;

    public TestimonialAdapter(AppCompatActivity activity, List<Project> projectList) {
        this.session = new Session(activity);
        this.lang = session.pref().getLang();
        this.projectList = projectList;
        HeadingColor = session.color().getAccentColor();
        TextColor = session.color().getTextColor();
    }

    @NonNull
    @Override
    public TestimonialViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_testimonial, viewGroup, false);
        return new TestimonialViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final TestimonialViewHolder holder, int position) {
        Project project = projectList.get(position);
        // An empty delegate image URL reaches the loader as null. Success hides the spinner and
        // any error label; failure shows the label, hides the spinner and bounces the label for
        // 700 ms.
        session.imgLoader().load(TextUtils.isEmpty(project.getDelegateImg()) ? null : project.getDelegateImg()).into(holder.delegateImgView, new Callback() {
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
        holder.delegateImgView.setBorderColor(HeadingColor);
        holder.delegateNameView.setTextColor(HeadingColor);
        holder.delegateNameView.setText(project.getDelegateName());
        holder.delegateDesignationView.setTextColor(TextColor);
        holder.delegateDesignationView.setText(project.getDelegateDesignation());
        holder.quoteTextView.setTextColor(TextColor);

        // For "ar" the end marker is placed before the comment and the start marker after it;
        // every other language gets start first and end last.
        if (lang.equals("ar")) {
            // %s inserts the toString() of the fromHtml result between the two marker tokens.
            holder.quoteTextView.setText(String.format("[img src=ic_testimonial_quote_end/] %s [img src=ic_testimonial_quote_start/]",
                    Utilities.fromHtml(project.getComment())));

        } else {
            holder.quoteTextView.setText(String.format("[img src=ic_testimonial_quote_start/] %s [img src=ic_testimonial_quote_end/]",
                    Utilities.fromHtml(project.getComment())));
        }
        final String link = project.getReferenceUrl();
        holder.webLinkView.setTextColor(HeadingColor);
        // A null or empty reference URL hides the link; a non-empty one shows it and opens that
        // URL through the session.
        if (link != null && !link.isEmpty()) {
            holder.webLinkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    session.browseUrl(link);
                }
            });
            holder.webLinkView.setVisibility(View.VISIBLE);
        } else {
            // A reused row keeps its earlier listener here, but the link is hidden, so it cannot
            // be tapped.
            holder.webLinkView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the list reference passed to the constructor.
        return projectList.size();
    }


    class TestimonialViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView delegateImgView;
        private TextView delegateNameView, delegateDesignationView, quoteTextView, webLinkView;
        private ProgressBar img_progress;
        private TextView img_error;

        TestimonialViewHolder(View view) {
            super(view);
            delegateImgView = view.findViewById(R.id.delegateImgView);
            img_progress = view.findViewById(R.id.img_progress);
            img_error = view.findViewById(R.id.img_error);
            delegateNameView = view.findViewById(R.id.delegateNameView);
            delegateDesignationView = view.findViewById(R.id.delegateDesignationView);
            // The cast requires the layout's quoteTextView to be a QuoteTextView; a different view
            // type throws ClassCastException when the row is created.
            quoteTextView = (QuoteTextView) view.findViewById(R.id.quoteTextView);
            webLinkView = view.findViewById(R.id.webLinkView);
        }
    }
}
