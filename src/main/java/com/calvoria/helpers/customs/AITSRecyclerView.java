/*
 * A RecyclerView that trades visibility with a separate empty view as its adapter's contents
 * change. setAdapter moves one shared observer from the old adapter to the new one and runs it
 * once right away. While firstStart is true, the observer hides both views; after that it shows
 * the empty view and hides the list when there are no items, or the reverse. setFirstStart does
 * not re-run the check, so the change shows on the next full data change or setAdapter call;
 * setEmptyView should come before setAdapter so the first check can see it.
 */
package com.calvoria.helpers.customs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class AITSRecyclerView extends RecyclerView {
    private View emptyView;
    private boolean firstStart = true;
    /**
     * Only onChanged is overridden, so item-range notices such as notifyItemInserted leave
     * visibility as it was.
     */
    private AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            RecyclerView.Adapter<?> adapter = getAdapter();

            // No item count is read here; with both an adapter and an empty view present, both are
            // hidden.
            if (firstStart || adapter == null || emptyView == null) {
                if (adapter != null && emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                    setVisibility(GONE);
                }
            } else {
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    setVisibility(GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    setVisibility(VISIBLE);
                }
            }
        }
    };
    public AITSRecyclerView(Context context) {
        super(context);
    }

    public AITSRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AITSRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer follows only the adapter this view holds.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }

        // Syncs visibility with the new adapter before it sends any notice; with a null adapter or
        // no empty view, nothing changes.
        emptyObserver.onChanged();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }
    public void setFirstStart(boolean firstStart) {
        this.firstStart = firstStart;
    }
}
