/*
 * Stand-in for the support library's LinearLayoutManager (no reachable registry serves the support library): scrolls
 * the stand-in RecyclerView to a row and tells which row is the first one fully in view.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        if (recyclerView == null) return;
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                View row = recyclerView.rows.getChildAt(position);
                // Puts the row at the top, while the library scrolls only as far as needed.
                if (row != null) recyclerView.scrollTo(0, row.getTop());
            }
        });
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) return -1;
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0, count = recyclerView.rows.getChildCount(); i < count; i++) {
            View row = recyclerView.rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) return i;
        }
        return -1;
    }
}
