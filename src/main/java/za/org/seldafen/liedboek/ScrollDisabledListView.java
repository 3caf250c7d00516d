package za.org.seldafen.liedboek;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ScrollDisabledListView extends ListView {
    
	/*
	 * This ListView subclass ignores move events so the list cannot be scrolled,
	 * and cancels a click when the touch is released over a different item.
	 */
	
    public ScrollDisabledListView(Context context) {
        super(context);
    }

    public ScrollDisabledListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollDisabledListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    private int mPosition;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked() & MotionEvent.ACTION_MASK;
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // Item under the finger at touch-down, or INVALID_POSITION if there is none. It is
            // compared against the item under the finger on release.
            mPosition = pointToPosition((int) event.getX(), (int) event.getY());
            // hand to super
            return super.dispatchTouchEvent(event);

        // Move events are consumed without reaching the ListView, so neither scrolling nor the
        // child views see them.
        case MotionEvent.ACTION_MOVE:
            // avoid scrolling
            return true;
            
        case MotionEvent.ACTION_UP:
            // check if still on the same view
            final int up_position = pointToPosition((int) event.getX(), (int) event.getY());
            // Releasing over another item, or outside any item, clears the pressed state and drops
            // the event so no click fires.
            if ( up_position != mPosition ) {
                // handle myself
                setPressed(false);
                invalidate();
                return true;
            }
            // hand to super
            return super.dispatchTouchEvent(event);
            
        default:
            return super.dispatchTouchEvent(event);
        }

    }
    
}
