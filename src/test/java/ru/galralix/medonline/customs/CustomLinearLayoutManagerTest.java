/*
 * Measures a RecyclerView of three fixed-size items through CustomLinearLayoutManager twice. The
 * first pass uses an AT_MOST width, and the expected width is the first item's width plus its
 * margins. The second pass uses an EXACTLY width, which must be kept, while the height stays the
 * sum of the items' heights and margins.
 */
package ru.galralix.medonline.customs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The manager sizes its RecyclerView to the items (the constructor is protected). */
@RunWith(RobolectricTestRunner.class)
public class CustomLinearLayoutManagerTest {

    @Test
    public void sizesItsRecyclerViewToSummedHeightsAndTheFirstWidth() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        int[][] sizes = {{120, 30}, {260, 55}, {90, 80}};
        RecyclerView list = new RecyclerView(screen);
        CustomLinearLayoutManager manager = new CustomLinearLayoutManager();
        list.setLayoutManager(manager);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Each item takes its size from sizes, plus 5px top and bottom and 2px left and
                // right margins, so the outer sizes are 124x40, 264x65 and 94x90.
                RecyclerView.LayoutParams p = new RecyclerView.LayoutParams(sizes[position][0], sizes[position][1]);
                p.setMargins(2, 5, 2, 5);
                holder.itemView.setLayoutParams(p);
            }

            @Override
            public int getItemCount() {
                return sizes.length;
            }
        });
        // The 2000px bound is larger than every expected size, so the AT_MOST result is never
        // clipped by the spec.
        int spec = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST);
        list.measure(spec, spec);
        // 124 is the first item's 120 plus its 2+2 margins, not the widest item's 264.
        assertEquals(124, list.getMeasuredWidth());
        assertEquals(40 + 65 + 90, list.getMeasuredHeight());
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        int exact = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY);
        list.measure(exact, spec);
        assertEquals(500, list.getMeasuredWidth());
        assertEquals(40 + 65 + 90, list.getMeasuredHeight());
    }
}
