/*
 * Stand-in for com.woxthebox.draglistview.DragItem (the DragListView library, which no registry
 * serves). Written for this project from its callers; it is not that library's code.
 */
package com.woxthebox.draglistview;

import android.content.Context;
import android.view.View;

/**
 * The floating view shown in place of a row while it is dragged. It is inflated once from
 * layoutId; onBindDragView copies the dragged row's content into it when a drag starts.
 */
public class DragItem
{
    private final View mDragView;

    public DragItem(Context context, int layoutId)
    {
        mDragView = View.inflate(context, layoutId, null);
    }

    /**
     * Empty here; the library's default sets a snapshot of clickedView as dragView's background.
     */
    public void onBindDragView(View clickedView, View dragView)
    {
    }

    View getDragItemView()
    {
        return mDragView;
    }
}
