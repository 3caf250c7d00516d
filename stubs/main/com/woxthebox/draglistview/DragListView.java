/*
 * Stand-in for com.woxthebox.draglistview.DragListView (the DragListView library, which no
 * registry serves). Written for this project from its callers; it is not that library's code.
 */
package com.woxthebox.draglistview;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.woxthebox.draglistview.swipe.ListSwipeHelper;

/**
 * A RecyclerView in a FrameLayout. Rows are reordered by dragging their grab view (through
 * ItemTouchHelper) and, once a swipe listener is set, swiped open through ListSwipeHelper.
 */
public class DragListView extends FrameLayout
{
    /**
     * This stub reports only the start and end of a drag; the library's listener also has
     * onItemDragging, called with the position and coordinates while the row moves.
     */
    public interface DragListListener
    {
        void onItemDragStarted(int position);

        void onItemDragEnded(int fromPosition, int toPosition);
    }

    public static abstract class DragListListenerAdapter implements DragListListener
    {
        @Override
        public void onItemDragStarted(int position)
        {
        }

        @Override
        public void onItemDragEnded(int fromPosition, int toPosition)
        {
        }
    }

    public interface DragListCallback
    {
        boolean canDragItemAtPosition(int dragPosition);

        boolean canDropItemAtPosition(int dropPosition);
    }

    public static abstract class DragListCallbackAdapter implements DragListCallback
    {
        @Override
        public boolean canDragItemAtPosition(int dragPosition)
        {
            return true;
        }

        @Override
        public boolean canDropItemAtPosition(int dropPosition)
        {
            return true;
        }
    }

    private final RecyclerView mRecyclerView;
    private final ItemTouchHelper mTouchHelper;
    private ListSwipeHelper mSwipeHelper;
    private DragListListener mDragListListener;
    private DragListCallback mDragListCallback;
    private DragItem mDragItem;
    private boolean mCanDragHorizontally = true;
    private boolean mCanNotDragAboveTop;
    private boolean mCanNotDragBelowBottom;
    private int mDragFromPosition = RecyclerView.NO_POSITION;

    public DragListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setMotionEventSplittingEnabled(false);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Attached first, so an ongoing drag takes the touch events before the swipe helper.
        mTouchHelper = new ItemTouchHelper(new DragCallback());
        mTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    public RecyclerView getRecyclerView()
    {
        return mRecyclerView;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager)
    {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(DragItemAdapter adapter, boolean hasFixedItemSize)
    {
        adapter.mDragListView = this;
        mRecyclerView.setHasFixedSize(hasFixedItemSize);
        mRecyclerView.setAdapter(adapter);
    }

    public void setCanDragHorizontally(boolean canDragHorizontally)
    {
        mCanDragHorizontally = canDragHorizontally;
    }

    /** When true the first row stays first: it cannot be dragged and nothing is dropped on it. */
    public void setCanNotDragAboveTopItem(boolean canNotDragAboveTop)
    {
        mCanNotDragAboveTop = canNotDragAboveTop;
    }

    /** When true the last row stays last: it cannot be dragged and nothing is dropped on it. */
    public void setCanNotDragBelowBottomItem(boolean canNotDragBelowBottom)
    {
        mCanNotDragBelowBottom = canNotDragBelowBottom;
    }

    public void setCustomDragItem(DragItem dragItem)
    {
        mDragItem = dragItem;
    }

    public void setDragListListener(DragListListener listener)
    {
        mDragListListener = listener;
    }

    public void setDragListCallback(DragListCallback callback)
    {
        mDragListCallback = callback;
    }

    public void setSwipeListener(ListSwipeHelper.OnSwipeListener swipeListener)
    {
        if (mSwipeHelper == null)
        {
            mSwipeHelper = new ListSwipeHelper(getContext(), swipeListener);
            mSwipeHelper.attachToRecyclerView(mRecyclerView);
        }
        else
        {
            mSwipeHelper.setSwipeListener(swipeListener);
        }
    }

    /** Closes every swiped-open row except exceptionView (which may be null). */
    public void resetSwipedViews(View exceptionView)
    {
        if (mSwipeHelper != null)
        {
            mSwipeHelper.resetSwipedViews(exceptionView);
        }
    }

    boolean startDrag(RecyclerView.ViewHolder holder)
    {
        if (mDragFromPosition != RecyclerView.NO_POSITION || !canDrag(holder.getAdapterPosition()))
        {
            return false;
        }
        resetSwipedViews(null);
        mTouchHelper.startDrag(holder);
        return true;
    }

    private boolean isFixedPosition(int position)
    {
        int count = mRecyclerView.getAdapter() == null ? 0 : mRecyclerView.getAdapter().getItemCount();
        return position == RecyclerView.NO_POSITION
                || (mCanNotDragAboveTop && position == 0)
                || (mCanNotDragBelowBottom && position == count - 1);
    }

    private boolean canDrag(int position)
    {
        return !isFixedPosition(position)
                && (mDragListCallback == null || mDragListCallback.canDragItemAtPosition(position));
    }

    private boolean canDrop(int position)
    {
        return !isFixedPosition(position)
                && (mDragListCallback == null || mDragListCallback.canDropItemAtPosition(position));
    }

    private void endDrag(RecyclerView.ViewHolder holder)
    {
        if (mDragItem != null)
        {
            removeView(mDragItem.getDragItemView());
        }
        holder.itemView.setAlpha(1f);
        int from = mDragFromPosition;
        mDragFromPosition = RecyclerView.NO_POSITION;
        if (mDragListListener != null)
        {
            mDragListListener.onItemDragEnded(from, holder.getAdapterPosition());
        }
    }

    private class DragCallback extends ItemTouchHelper.Callback
    {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            if (mCanDragHorizontally)
            {
                dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            return makeMovementFlags(canDrag(viewHolder.getAdapterPosition()) ? dragFlags : 0, 0);
        }

        @Override
        public boolean isLongPressDragEnabled()
        {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled()
        {
            return false;
        }

        @Override
        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target)
        {
            return canDrop(target.getAdapterPosition());
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
        {
            ((DragItemAdapter) recyclerView.getAdapter()).changeItemPosition(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
        {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
        {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState != ItemTouchHelper.ACTION_STATE_DRAG || viewHolder == null)
            {
                return;
            }
            mDragFromPosition = viewHolder.getAdapterPosition();
            if (mDragItem != null)
            {
                // The row itself moves unseen; the bound drag view is drawn over it instead.
                View dragView = mDragItem.getDragItemView();
                mDragItem.onBindDragView(viewHolder.itemView, dragView);
                removeView(dragView);
                addView(dragView, new LayoutParams(viewHolder.itemView.getWidth(), viewHolder.itemView.getHeight()));
                placeDragView(viewHolder, 0, 0);
                viewHolder.itemView.setAlpha(0f);
            }
            if (mDragListListener != null)
            {
                mDragListListener.onItemDragStarted(mDragFromPosition);
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive)
        {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && mDragItem != null)
            {
                placeDragView(viewHolder, dX, dY);
            }
        }

        private void placeDragView(RecyclerView.ViewHolder viewHolder, float dX, float dY)
        {
            View dragView = mDragItem.getDragItemView();
            dragView.setTranslationX(mRecyclerView.getLeft() + viewHolder.itemView.getLeft() + dX);
            dragView.setTranslationY(mRecyclerView.getTop() + viewHolder.itemView.getTop() + dY);
        }

        @Override
        public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds,
                                                int totalSize, long msSinceStartScroll)
        {
            // No auto-scroll at an end of the list, so the helper stops asking for frames there.
            if (!recyclerView.canScrollVertically(viewSizeOutOfBounds) && !recyclerView.canScrollHorizontally(viewSizeOutOfBounds))
            {
                return 0;
            }
            return super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
        }

        @Override
        public void clearView(RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder)
        {
            super.clearView(recyclerView, viewHolder);
            if (mDragFromPosition == RecyclerView.NO_POSITION)
            {
                return;
            }
            if (recyclerView.isComputingLayout())
            {
                // The listener may change the adapter, which is not allowed during a layout.
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        endDrag(viewHolder);
                    }
                });
            }
            else
            {
                endDrag(viewHolder);
            }
        }
    }
}
