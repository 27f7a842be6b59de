/*
 * Binds search results, one row each: an icon and a title in the accent color, and a body passed
 * through Utilities.fromHtml in the text color. The colors come from a Session made in the
 * constructor and stay fixed after that. The same Session opens a row's intent data when the row
 * is tapped.
 */
package com.calvoria.adapter;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.SearchData;
import com.piegypt.app.R;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchRowHolder> {
    private int HeadingColor, TextColor;
    private Session session;
    private List<SearchData> searchDataList;

    public SearchAdapter(AppCompatActivity activity, List<SearchData> searchDataList) {
        this.session = new Session(activity);
        this.searchDataList = searchDataList;
        // Headings use the session's accent color; both values are read once, here.
        HeadingColor = session.color().getAccentColor();
        TextColor = session.color().getTextColor();
    }

    @NonNull
    @Override
    public SearchRowHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_search_item, viewGroup, false);
        return new SearchRowHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SearchRowHolder searchRowHolder, int position) {
        final SearchData item = searchDataList.get(position);
        // ItemIcon only gets its color here; this adapter never sets its text.
        searchRowHolder.ItemIcon.setTextColor(HeadingColor);
        searchRowHolder.ItemTitle.setText(item.getTitle());
        searchRowHolder.ItemTitle.setTextColor(HeadingColor);
        searchRowHolder.ItemBody.setTextColor(TextColor);
        // The body goes through Utilities.fromHtml, while the title is set as given.
        searchRowHolder.ItemBody.setText(Utilities.fromHtml(item.getBody()));
        // Only rows that carry intent data open something; a reused row without it loses the
        // listener of the row it showed before.
        if (item.getIntentData() != null) {
            searchRowHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener reads the intent data of the item captured when this row was
                    // bound.
                    session.newIntent(item.getIntentData());
                }
            });
        } else {
            searchRowHolder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the list handed to the constructor, which the adapter keeps by
        // reference.
        return searchDataList.size();
    }

    /**
     * Holds the three text views found once when the row is inflated.
     */
    class SearchRowHolder extends RecyclerView.ViewHolder {
        private TextView ItemIcon, ItemTitle, ItemBody;

        SearchRowHolder(View view) {
            super(view);
            ItemIcon = view.findViewById(R.id.ItemIcon);
            ItemTitle = view.findViewById(R.id.ItemTitle);
            ItemBody = view.findViewById(R.id.ItemBody);
        }
    }


}
