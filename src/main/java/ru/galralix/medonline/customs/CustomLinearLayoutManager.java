/*
 * LinearLayoutManager that measures every adapter item itself and sizes the RecyclerView to fit
 * them all. onMeasure walks the items through measureChild, which gets each view from the
 * Recycler, measures it with margins into a shared two-slot array and recycles it. Sizes are
 * summed along the orientation, while the first item's size is used across it. A parent spec of
 * EXACTLY overrides either result.
 */
package ru.galralix.medonline.customs;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CustomLinearLayoutManager extends LinearLayoutManager
{
    /**
     * Reused width and height slot pair for every item; if measuring an item throws, the previous
     * item's values stay and are counted again.
     */
    private int[] childSizes = new int[2];

    // Measures the view at the given adapter position and stores its size including margins in sizeInfo
    private void measureChild(RecyclerView.Recycler recycler, int position,
                              int widthSpec, int heightSpec, int[] sizeInfo) {
        try {
            View child = recycler.getViewForPosition(position);

            if (child != null) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();

                // getChildMeasureSpec combines the given spec, this manager's padding and the
                // item's own layout width into the spec used to measure the child.
                int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                        getPaddingLeft() + getPaddingRight(), layoutParams.width);
                int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                        getPaddingTop() + getPaddingBottom(), layoutParams.height);
                child.measure(childWidthSpec, childHeightSpec);
                sizeInfo[0] = child.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                sizeInfo[1] = child.getMeasuredHeight() + layoutParams.bottomMargin + layoutParams.topMargin;
                // Giving the view back to the Recycler lets it be reused for the next position
                // instead of staying held here.
                recycler.recycleView(child);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);

        int height = 0;
        int width = 0;

        // Every item is measured on every pass, so the cost grows with the list. For example, a
        // vertical list with items 100, 120 and 80 tall, the first 300 wide, measures 300 by 300;
        // an empty adapter gives 0 by 0 unless a spec is EXACTLY.
        for (int i = 0; i < getItemCount(); i++) {
            measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childSizes);
            if (getOrientation() == HORIZONTAL) {
                width = width + childSizes[0];

                if (i == 0) {
                    // Only the first item sets the cross-axis size, so a taller or wider later
                    // item does not enlarge it.
                    height = childSizes[1];
                }
            } else {
                height = height + childSizes[1];
                if (i == 0) {
                    width = childSizes[0];
                }
            }
        }
        // Only EXACTLY is honoured; an AT_MOST limit is not applied, so the summed size can exceed
        // what the parent offered.
        if (widthMode == View.MeasureSpec.EXACTLY) {
            width = widthSize;
        }
        if (heightMode == View.MeasureSpec.EXACTLY) {
            height = heightSize;
        }

        setMeasuredDimension(width, height);
    }

    // RecyclerView calls onMeasure with the item count set only when auto-measure is off.
    @Override
    public boolean isAutoMeasureEnabled() {
        return false;
    }

    protected CustomLinearLayoutManager() {
        // Protected, so instances come only from subclasses or classes in this package.
        super(null);
    }

}
