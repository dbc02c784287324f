// Stand-in for the support library's android.support.v7.widget.RecyclerView: a vertical ScrollView whose rows are one bound ViewHolder per adapter item (meant for short lists).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private int pendingScrollPosition = NO_POSITION;

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The adapter position this holder was last bound to, or NO_POSITION once its row is gone. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Rebinds every row of the view showing this adapter, adding or dropping rows to match the count. */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rows are rebound at once, inside this call, while the support library only marks
                // the data as changed and rebinds on the next layout pass.
                recyclerView.bindRows();
            }
        }
    }

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = createRows(context);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rows = createRows(context);
    }

    private LinearLayout createRows(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return layout;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, true);
    }

    /**
     * Shows the new adapter's items. With removeAndRecycleExistingViews false the present rows are
     * kept and rebound by the new adapter, which must then take the old adapter's view holders.
     */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        if (removeAndRecycleExistingViews) {
            removeRows(0);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        bindRows();
    }

    /** Rows never change this view's own size (that comes from its layout params), so there is nothing to skip. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    @SuppressWarnings("unchecked")
    private void bindRows() {
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            ViewHolder holder;
            if (i < holders.size()) {
                holder = holders.get(i);
            } else {
                // Every row is created with view type 0, while the support library asks the
                // adapter's getItemViewType for each position.
                holder = adapter.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
        removeRows(count);
    }

    private void removeRows(int from) {
        while (holders.size() > from) {
            ViewHolder holder = holders.remove(holders.size() - 1);
            holder.position = NO_POSITION;
            rows.removeView(holder.itemView);
        }
    }

    /** Puts the row's top at the top of the list once the rows are laid out. */
    void scrollToPosition(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pendingScrollPosition >= 0 && pendingScrollPosition < holders.size()) {
            View row = holders.get(pendingScrollPosition).itemView;
            scrollTo(0, rows.getTop() + row.getTop() - getPaddingTop());
        }
        pendingScrollPosition = NO_POSITION;
    }

    /** The first row whose whole height lies in the visible part of the list, or NO_POSITION. */
    int findFirstCompletelyVisibleItemPosition() {
        int visibleTop = getScrollY() + getPaddingTop();
        int visibleBottom = getScrollY() + getHeight() - getPaddingBottom();
        if (visibleBottom <= visibleTop) {
            return NO_POSITION;
        }
        for (int i = 0; i < holders.size(); i++) {
            View row = holders.get(i).itemView;
            if (rows.getTop() + row.getTop() >= visibleTop && rows.getTop() + row.getBottom() <= visibleBottom) {
                return i;
            }
        }
        return NO_POSITION;
    }
}
