/*
 * Checks that a DetachingRecyclerView in a real activity window shows an adapter's rows once
 * attached. It also checks that, once removed from its parent, the list drops the adapter and
 * empties its row container. Robolectric builds and starts the activity, so attaching and
 * detaching happen through the window as on a device.
 */
package com.dalvito.daddyyankeenewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }

    @Test
    public void showsTheAdaptersRowsAndDropsTheAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        root.addView(list);
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new Holder(new TextView(parent.getContext()));
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // The rows are expected inside the list's first child, a ViewGroup, not as direct children
        // of the list; with getItemCount returning 3, that group holds "row 0", "row 1" and "row
        // 2".
        ViewGroup rows = (ViewGroup) list.getChildAt(0);
        assertEquals(3, rows.getChildCount());
        assertEquals("row 2", ((TextView) rows.getChildAt(2)).getText().toString());

        // The rows reference is taken before removal, so the last assertion proves that the same
        // container was emptied rather than replaced.
        root.removeView(list);
        assertNull(list.getAdapter());
        assertEquals(0, rows.getChildCount());
    }
}
