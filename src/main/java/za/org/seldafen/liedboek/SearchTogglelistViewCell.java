/*
 * A list row holding a toggle button and a label that let the user choose whether one song type is
 * searched. After the row is inflated, init must be called; it stores the type and the listener,
 * applies the colour scheme, sets the initial checked state and only then registers the change
 * callback. Each later toggle reports the stored song type and the new state to the listener.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class SearchTogglelistViewCell extends RelativeLayout {
	
	public ToggleButton tb_shouldSearch;
	public int songType;
	private SearchCheckChangedListener listener;

	public SearchTogglelistViewCell(Context context) {
		super(context);
	}
	
	public SearchTogglelistViewCell(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public SearchTogglelistViewCell(Context context, AttributeSet attrs,
	        int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	public SearchTogglelistViewCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Must run after the row's children exist, since it looks them up with findViewById.
	 */
	public void init(int iSongType, boolean bSearch, ColorScheme scheme, SearchCheckChangedListener listener) {
		songType = iSongType;
		this.listener = listener;
		
		this.setBackgroundColor(scheme.getContentBGColor());
		
		tb_shouldSearch = (ToggleButton) findViewById(R.id.tb_shouldSearch);
		tb_shouldSearch.setChecked(bSearch);
		
		// Only theme3 gets the text colour and the additive background tint on the toggle.
		if (scheme.theme == MainViewActivity.Themes.theme3) {
			tb_shouldSearch.setTextColor(scheme.getContentFGColor());
			tb_shouldSearch.getBackground().setColorFilter(scheme.getToggleButtonBGColor(), PorterDuff.Mode.ADD);
		}
		
		TextView l_label = (TextView) findViewById(R.id.l_label);
		l_label.setText("Soek deur " + Utils.songTypeToStringPlural(iSongType) + ": ");
		l_label.setTextColor(scheme.getContentFGColor());
		
		// Registered after setChecked, so the initial state set above does not fire the callback.
		tb_shouldSearch.setOnCheckedChangeListener(onCheckedChangeListener);
		
	}
	
	/**
	 * Reads songType and listener when each change happens, so they must have been set by init
	 * first.
	 */
	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			listener.updateShouldSearchForSongType(songType, isChecked);
		}
		
	};
}
