/*
 * Stand-in for com.woxthebox.draglistview.swipe.ListSwipeHelper (the DragListView library, which
 * no registry serves). Written for this project from its callers; it is not that library's code.
 */
package com.woxthebox.draglistview.swipe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Swipes the ListSwipeItem rows of a RecyclerView sideways. A row let go past a quarter of its
 * width slides fully open (its main view off screen, the behind view showing) and stays open
 * until resetSwipedViews, a touch on another row, or a swipe back; otherwise it slides closed.
 */
public class ListSwipeHelper implements RecyclerView.OnItemTouchListener
{
    public interface OnSwipeListener
    {
        void onItemSwipeStarted(ListSwipeItem item);

        /** swipedDirection is LEFT or RIGHT for a row left open, NONE for one that closed. */
        void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection);
    }

    public static abstract class OnSwipeListenerAdapter implements OnSwipeListener
    {
        @Override
        public void onItemSwipeStarted(ListSwipeItem item)
        {
        }

        @Override
        public void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection)
        {
        }
    }

    private final int mTouchSlop;
    private OnSwipeListener mSwipeListener;
    private RecyclerView mRecyclerView;
    private ListSwipeItem mItem;
    private boolean mSwiping;
    private float mDownX;
    private float mDownY;
    private float mStartTranslationX;

    public ListSwipeHelper(Context context, OnSwipeListener listener)
    {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mSwipeListener = listener;
    }

    public void setSwipeListener(OnSwipeListener listener)
    {
        mSwipeListener = listener;
    }

    public void attachToRecyclerView(RecyclerView recyclerView)
    {
        mRecyclerView = recyclerView;
        recyclerView.addOnItemTouchListener(this);
    }

    public void resetSwipedViews(View exceptionView)
    {
        if (mRecyclerView == null)
        {
            return;
        }
        for (int i = 0; i < mRecyclerView.getChildCount(); i++)
        {
            View child = mRecyclerView.getChildAt(i);
            if (child != exceptionView && child instanceof ListSwipeItem)
            {
                ListSwipeItem item = (ListSwipeItem) child;
                if (item.getSwipedDirection() != ListSwipeItem.SwipeDirection.NONE)
                {
                    item.resetSwipe(true);
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
    {
        switch (e.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                mSwiping = false;
                mDownX = e.getX();
                mDownY = e.getY();
                View child = rv.findChildViewUnder(mDownX, mDownY);
                mItem = child instanceof ListSwipeItem ? (ListSwipeItem) child : null;
                resetSwipedViews(child);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - mDownX;
                if (mItem != null && !mSwiping && rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                        && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(e.getY() - mDownY))
                {
                    float start = mItem.getSwipeTranslationX();
                    if (mItem.clampSwipeTranslationX(start + dx) != start)
                    {
                        mSwiping = true;
                        mItem.stopSwipeAnimation();
                        mStartTranslationX = start;
                        mDownX = e.getX();
                        if (rv.getParent() != null)
                        {
                            rv.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        if (mSwipeListener != null)
                        {
                            mSwipeListener.onItemSwipeStarted(mItem);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mItem = null;
                break;
        }
        return mSwiping;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e)
    {
        if (!mSwiping || mItem == null)
        {
            return;
        }
        final ListSwipeItem item = mItem;
        switch (e.getActionMasked())
        {
            case MotionEvent.ACTION_MOVE:
                item.setSwipeTranslationX(item.clampSwipeTranslationX(mStartTranslationX + e.getX() - mDownX));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mSwiping = false;
                mItem = null;
                float x = item.getSwipeTranslationX();
                final ListSwipeItem.SwipeDirection direction = Math.abs(x) <= item.getWidth() / 4f
                        ? ListSwipeItem.SwipeDirection.NONE
                        : x < 0 ? ListSwipeItem.SwipeDirection.LEFT : ListSwipeItem.SwipeDirection.RIGHT;
                float target = direction == ListSwipeItem.SwipeDirection.NONE ? 0 : Math.signum(x) * item.getWidth();
                item.animateSwipeTo(target, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mSwipeListener != null)
                        {
                            mSwipeListener.onItemSwipeEnded(item, direction);
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
    }
}
