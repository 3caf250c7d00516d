/*
 * Stand-in for the Alphabetik library's com.alphabetik.Alphabetik (a vertical letter index shown
 * beside a list); this is not that library's code. It has only what SelekteerWeergaweViewActivity
 * uses: setAlphabet(String[]), the SectionIndexClickListener interface and its setter
 * onSectionIndexClickListener.
 */
package com.alphabetik;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Alphabetik extends LinearLayout {

    /**
     * Told about a tapped letter: the letter's view, its position in the alphabet and the letter
     * itself.
     */
    public interface SectionIndexClickListener {
        void onItemClick(View view, int position, String id);
    }

    private SectionIndexClickListener listener;

    public Alphabetik(Context context) {
        this(context, null);
    }

    public Alphabetik(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Replaces the letters with one row per entry, sharing the height equally. */
    public void setAlphabet(String[] alphabet) {
        removeAllViews();
        for (int i = 0; i < alphabet.length; i++) {
            final int position = i;
            final String letter = alphabet[i];
            TextView letterView = new TextView(getContext());
            letterView.setText(letter);
            letterView.setGravity(Gravity.CENTER);
            letterView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so it may be set after the alphabet.
                    if (listener != null && isEnabled()) {
                        listener.onItemClick(v, position, letter);
                    }
                }
            });
            addView(letterView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    /** Sets the listener told about letter taps. */
    public void onSectionIndexClickListener(SectionIndexClickListener listener) {
        this.listener = listener;
    }
}
