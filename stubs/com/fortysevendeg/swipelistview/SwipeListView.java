/*
 * Replacement for the SwipeListView library (a list UI library that no registry here serves): a
 * ListView whose rows have a front view (tag "front") over a back view (tag "back"). A tap on the
 * front calls onClickFrontView; with open-on-long-press set, a long press opens the row, hiding the
 * front so the back view's buttons can be reached, and a tap on the back closes it again. In
 * multi-choice mode dismissSelected hands the chosen positions to onDismiss. There is no swipe
 * gesture or animation.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SwipeListView extends ListView {

    public static final int SWIPE_MODE_BOTH = 1;
    public static final int SWIPE_ACTION_REVEAL = 0;

    private BaseSwipeListViewListener listener = new BaseSwipeListViewListener();
    private int swipeMode = SWIPE_MODE_BOTH;
    private int swipeActionLeft = SWIPE_ACTION_REVEAL;
    private int swipeActionRight = SWIPE_ACTION_REVEAL;
    private float offsetLeft;
    private float offsetRight;
    private long animationTime;
    private boolean openOnLongPress;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        this.listener = listener;
    }

    /** Binds a row's front and back views to its position; the adapter calls it for every row. */
    public void recycle(View row, final int position) {
        final View front = row.findViewWithTag("front");
        final View back = row.findViewWithTag("back");
        if (front == null)
            return;
        front.setVisibility(View.VISIBLE);
        front.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickFrontView(position);
            }
        });
        front.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!openOnLongPress || back == null)
                    return false;
                listener.onStartOpen(position, swipeActionRight, true);
                front.setVisibility(View.GONE);
                listener.onOpened(position, true);
                return true;
            }
        });
        if (back != null) {
            back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClickBackView(position);
                    if (front.getVisibility() != View.VISIBLE) {
                        listener.onStartClose(position, true);
                        front.setVisibility(View.VISIBLE);
                        listener.onClosed(position, true);
                    }
                }
            });
        }
    }

    public int getCountSelected() {
        return getCheckedItemCount();
    }

    /** Ends the selection and hands the chosen positions, highest first, to onDismiss. */
    public void dismissSelected() {
        SparseBooleanArray checked = getCheckedItemPositions();
        List<Integer> chosen = new ArrayList<Integer>();
        for (int i = 0; checked != null && i < checked.size(); i++) {
            if (checked.valueAt(i))
                chosen.add(checked.keyAt(i));
        }
        int[] positions = new int[chosen.size()];
        for (int i = 0; i < positions.length; i++)
            positions[i] = chosen.get(positions.length - 1 - i);
        for (int position : positions)
            setItemChecked(position, false);
        listener.onDismiss(positions);
        listener.onListChanged();
    }

    public void unselectedChoiceStates() {
        clearChoices();
        invalidateViews();
    }

    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    public void setSwipeActionLeft(int swipeActionLeft) {
        this.swipeActionLeft = swipeActionLeft;
    }

    public void setSwipeActionRight(int swipeActionRight) {
        this.swipeActionRight = swipeActionRight;
    }

    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    public void setOffsetRight(float offsetRight) {
        this.offsetRight = offsetRight;
    }

    public void setAnimationTime(long animationTime) {
        this.animationTime = animationTime;
    }

    public void setSwipeOpenOnLongPress(boolean openOnLongPress) {
        this.openOnLongPress = openOnLongPress;
    }
}
