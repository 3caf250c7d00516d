/*
 * Stand-in for com.woxthebox.draglistview.swipe.ListSwipeItem (the DragListView library, which no
 * registry serves). Written for this project from its callers; it is not that library's code.
 */
package com.woxthebox.draglistview.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A row whose main view slides sideways to show a view behind it. No custom attributes: the
 * children are taken by order. The LAST child is the main (swipe) view, drawn on top. With three
 * children, child 0 is the left view (shown by a RIGHT swipe) and child 1 the right view (shown by
 * a LEFT swipe); with two, child 0 is shown for either swipe. Behind views are INVISIBLE until
 * the main view moves off them.
 */
public class ListSwipeItem extends RelativeLayout
{
    public enum SwipeDirection
    {
        LEFT, RIGHT, LEFT_AND_RIGHT, NONE
    }

    /**
     * Only APPEAR exists in this stub, and the style given to setSwipeInStyle is ignored; the
     * library also has a SLIDE style.
     */
    public enum SwipeInStyle
    {
        APPEAR
    }

    private View mSwipeView;
    private View mLeftView;
    private View mRightView;
    private SwipeDirection mSupportedDirection = SwipeDirection.LEFT_AND_RIGHT;

    public ListSwipeItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        int count = getChildCount();
        if (count > 0)
        {
            mSwipeView = getChildAt(count - 1);
        }
        if (count > 1)
        {
            mLeftView = getChildAt(0);
            mRightView = getChildAt(count - 2);
        }
        setSwipeTranslationX(0);
    }

    /** APPEAR is the only style: the behind view stays put while the main view slides off it. */
    public void setSwipeInStyle(SwipeInStyle style)
    {
    }

    public void setSupportedSwipeDirection(SwipeDirection direction)
    {
        mSupportedDirection = direction;
    }

    public SwipeDirection getSupportedSwipeDirection()
    {
        return mSupportedDirection;
    }

    /** The side the main view has been moved to, or NONE while it is closed. */
    public SwipeDirection getSwipedDirection()
    {
        float x = getSwipeTranslationX();
        return x < 0 ? SwipeDirection.LEFT : x > 0 ? SwipeDirection.RIGHT : SwipeDirection.NONE;
    }

    /** Closes the row, at once or sliding back. */
    public void resetSwipe(boolean animate)
    {
        if (animate)
        {
            animateSwipeTo(0, null);
        }
        else
        {
            stopSwipeAnimation();
            setSwipeTranslationX(0);
        }
    }

    void stopSwipeAnimation()
    {
        if (mSwipeView != null)
        {
            mSwipeView.animate().cancel();
        }
    }

    float getSwipeTranslationX()
    {
        return mSwipeView == null ? 0 : mSwipeView.getTranslationX();
    }

    /** x limited to the supported directions and the row width. */
    float clampSwipeTranslationX(float x)
    {
        boolean left = mSupportedDirection == SwipeDirection.LEFT || mSupportedDirection == SwipeDirection.LEFT_AND_RIGHT;
        boolean right = mSupportedDirection == SwipeDirection.RIGHT || mSupportedDirection == SwipeDirection.LEFT_AND_RIGHT;
        if (mSwipeView == null)
        {
            return 0;
        }
        return Math.max(left ? -getWidth() : 0, Math.min(right ? getWidth() : 0, x));
    }

    void setSwipeTranslationX(float x)
    {
        if (mSwipeView == null)
        {
            return;
        }
        mSwipeView.setTranslationX(x);
        if (mLeftView != null)
        {
            mLeftView.setVisibility(x > 0 || (x < 0 && mLeftView == mRightView) ? VISIBLE : INVISIBLE);
        }
        if (mRightView != null && mRightView != mLeftView)
        {
            mRightView.setVisibility(x < 0 ? VISIBLE : INVISIBLE);
        }
    }

    /** Slides the main view to x; endAction (may be null) runs when it gets there. */
    void animateSwipeTo(final float x, final Runnable endAction)
    {
        if (mSwipeView == null)
        {
            return;
        }
        stopSwipeAnimation();
        mSwipeView.animate().translationX(x).setDuration(200).withEndAction(new Runnable()
        {
            @Override
            public void run()
            {
                setSwipeTranslationX(x);
                if (endAction != null)
                {
                    endAction.run();
                }
            }
        });
    }
}
