/*
 * Shows a popup of buttons for choosing a colour theme, a font and a text size, and keeps the
 * current choices in the fields theme, font and fontSize. Each click updates the matching field
 * and passes the new value straight to the SettingsPopupListener so the caller can apply it at
 * once. Theme and font clicks also refresh which button is drawn as selected. When the popup is
 * dismissed, the three values are saved to the SettingsFile preferences and the listener is told
 * the popup closed.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

public class AgterwerkSettingsPopupWindow extends PopupWindow {

	// Class members
	private SettingsPopupListener listener;
	Context context;
	MainViewActivity.Themes theme;
	String font;
	String fontSize;
	boolean enableFont;
	
	Button b_Decrease, b_Increase,
		   b_Georgia, b_Palatino,
		   b_BlackOnWhite, b_WhiteOnBlack, b_Theme3, b_Theme4, b_Theme5, b_Theme6;
	
	// Static class members
	public static final String PREFS_NAME = "SettingsFile";
	
	WindowManager.LayoutParams lp;
	
	/**
	 * Preconditions: theme must be non-null, because the dismiss handler calls theme.toString().
	 * fontSize must parse as an int, or the first size click throws NumberFormatException. font
	 * must be non-null when enableFont is true, because setButtonSelections calls font.equals.
	 */
	public AgterwerkSettingsPopupWindow(final Context context, final SettingsPopupListener listener, MainViewActivity.Themes theme, String font, String fontSize, boolean enableFont){
		
		super(context);

		this.context = context;
		this.theme = theme;
		this.font = font;
		this.fontSize = fontSize;
		this.enableFont = enableFont;
		Utils.LogMsg(this.getClass().toString(), "SettingsPopupWindow", "setting layout");
		// The layout is inflated with no parent, so its root layout params are not applied. That
		// is why the width and height are set explicitly just below.
		setContentView(LayoutInflater.from(context).inflate(R.layout.activity_agterwerk_settings, null));
		
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		
		// Field initializers run right after super(context) and before the rest of this body, so
		// PopupDismissListener and the click listeners below are already assigned at this point.
		setOnDismissListener(PopupDismissListener);
		
	    View layout = getContentView();
	    
	    // findViewById only works here because setContentView has already been called above; in
	    // the other order getContentView would not hold the inflated layout.
	    b_Decrease = (Button)layout.findViewById(R.id.b_decrease);
	    b_Increase = (Button)layout.findViewById(R.id.b_increase);
	    b_Georgia = (Button)layout.findViewById(R.id.b_georgia);
	    b_Palatino = (Button)layout.findViewById(R.id.b_palatino);   
	    b_BlackOnWhite = (Button)layout.findViewById(R.id.b_blackonwhite); 
	    b_WhiteOnBlack = (Button)layout.findViewById(R.id.b_whiteonblack);
	    b_Theme3 = (Button)layout.findViewById(R.id.b_theme3);
	    b_Theme4 = (Button)layout.findViewById(R.id.b_theme4);
	    b_Theme5 = (Button)layout.findViewById(R.id.b_theme5);
	    b_Theme6 = (Button)layout.findViewById(R.id.b_theme6);
	    
	    // When font changes are turned off, the two size buttons and the two font buttons are
	    // passed to the Utils disable helpers. setButtonSelections also skips restyling the font
	    // buttons in this case, so their disabled look is not overwritten.
	    if (!enableFont) {
	    	Utils.disableButtonWithImage(b_Increase);
	    	Utils.disableButtonWithImage(b_Decrease);
	    	Utils.disableTextButton(context, b_Georgia);
	    	Utils.disableTextButton(context, b_Palatino);
	    }
	    
	    b_Increase.setOnClickListener(TextSizeListener);
	    b_Decrease.setOnClickListener(TextSizeListener);
	    b_Georgia.setOnClickListener(FontListener);
	    b_Palatino.setOnClickListener(FontListener);
	    b_BlackOnWhite.setOnClickListener(ThemeListener);
	    b_WhiteOnBlack.setOnClickListener(ThemeListener);
	    b_Theme3.setOnClickListener(ThemeListener);
	    b_Theme4.setOnClickListener(ThemeListener);
	    b_Theme5.setOnClickListener(ThemeListener);
	    b_Theme6.setOnClickListener(ThemeListener);
	    
	    this.listener = listener;
   
	    // Draws the initial highlight for the theme and font passed in, before the user clicks
	    // anything.
	    setButtonSelections();
	    Utils.LogMsg(this.getClass().toString(), "SettingsPopupWindow", "Done setup");
	}

	 /**
	  * Matches the clicked view by reference against the six theme buttons. If the view matches
	  * none of them, theme stays as it was, but the highlight is still redrawn and the theme is
	  * still sent to the listener.
	  */
	 View.OnClickListener ThemeListener = new Button.OnClickListener(){
		  @Override
		  public void onClick(View v) {
			  if (v==b_BlackOnWhite) {
				  theme = MainViewActivity.Themes.blackOnWhite;
			  }
			  else if (v==b_WhiteOnBlack) {
				  theme = MainViewActivity.Themes.whiteOnBlack;
			  } 
			  else if (v==b_Theme3) {
				  theme = MainViewActivity.Themes.theme3;
			  }
			  else if(v==b_Theme4) {
				  theme = MainViewActivity.Themes.theme4;
			  }
			  else if(v==b_Theme5) {
				  theme = MainViewActivity.Themes.theme5;
			  }
			  else if(v==b_Theme6) {
				  theme = MainViewActivity.Themes.theme6;
			  }
			  
			  Utils.LogMsg(getClass().toString(), "onClick", "theme=" + theme.toString());
			  setButtonSelections();
			  // Sends the theme on every click, not only on dismiss, so the caller can show it
			  // straight away. Saving to preferences happens later, in onDismiss.
			  listener.setTheme(theme);
		  }
	   };
	    
	    /**
	     * Stores one of two fixed font strings. setButtonSelections only checks for "Georgia", so
	     * any other stored value highlights the second font button.
	     */
	    View.OnClickListener FontListener = new Button.OnClickListener(){
		  @Override
		  public void onClick(View v) {
			  if (v.equals(b_Palatino)) {
				  font = "Arial";
				  Utils.LogMsg(this.getClass().toString(), "OnClickFont", "clicked palatino");
			  } else if(v.equals(b_Georgia)) {
				  font = "Georgia";
				  Utils.LogMsg(this.getClass().toString(), "OnClickFont", "clicked georgia");
			  }
			  setButtonSelections();
			  listener.setFont(font);
		  }
	   };
	   	 
	    /**
	     * Parses the stored size again on every click. For example, "18" with the increase button
	     * gives 19, which is stored and sent as "19". The value has no upper or lower bound, and
	     * no highlight is redrawn because no size button shows a selected state.
	     */
	    View.OnClickListener TextSizeListener = new Button.OnClickListener(){
		  @Override
		  public void onClick(View v) {
			  int fontSizeInt = Integer.parseInt(fontSize);
			  if (v.equals(b_Increase)) { // plus button
				  Utils.LogMsg(this.getClass().toString(), "OnClickTextSize", "clicked increase");
				  fontSizeInt++;
			  } else if(v.equals(b_Decrease)) { // minus button
				  Utils.LogMsg(this.getClass().toString(), "OnClickTextSize", "clicked decrease");
				  fontSizeInt--;  
			  } 
			  fontSize = String.valueOf(fontSizeInt);
			  listener.setFontSize(fontSize);
		  }
	   };
	   
	   /**
	    * Runs once whenever the popup closes. It saves the last chosen theme, font and size,
	    * whether or not the user changed them.
	    */
	   OnDismissListener PopupDismissListener = new OnDismissListener () {
		@Override
		public void onDismiss() {
			Utils.LogMsg(this.getClass().toString(), "onDismiss", "popup will dimiss, save setings");
			// The keys written below are the ones to read back when restoring settings.
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			Utils.LogMsg(this.getClass().toString(), "onDismiss", "writing user pref");  	   
			
			editor.putString("theme", theme.toString());
			editor.putString("agterwerkFont", font);
			editor.putString("agterwerkFontSize", fontSize);
			
			// commit writes the values synchronously before settingsDismissed is called, so the
			// listener can read the saved values back straight away.
			editor.commit();
			
			listener.settingsDismissed();
		}
	   };
	   
	   
	   /**
	    * Each theme branch sets all six theme backgrounds, giving the selected variant to exactly
	    * one button and the plain variant to the other five. A theme value that matches none of
	    * the branches leaves the current backgrounds unchanged.
	    */
	   private void setButtonSelections () {
		   if (theme == MainViewActivity.Themes.whiteOnBlack) {
			   b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button_selected);
			   b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button);
			   b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3);
			   b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4);
			   b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5);			   
			   b_Theme6.setBackgroundResource(R.drawable.rounded_button_theme6);
		   }
		   else if (theme == MainViewActivity.Themes.blackOnWhite) {
			   b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button);
			   b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button_selected);
			   b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3);
			   b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4);
			   b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5);
			   b_Theme6.setBackgroundResource(R.drawable.rounded_button_theme6);
		   } else if(theme == MainViewActivity.Themes.theme3) {
			   b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button);
			   b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button);
			   b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3_selected);
			   b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4);
			   b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5);
			   b_Theme6.setBackgroundResource(R.drawable.rounded_button_theme6);
		   } else if(theme == MainViewActivity.Themes.theme4) {
			   b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button);
			   b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button);
			   b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3);
			   b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4_selected);
			   b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5);
			   b_Theme6.setBackgroundResource(R.drawable.rounded_button_theme6);
		   } else if(theme == MainViewActivity.Themes.theme5) {
			   b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button);
			   b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button);
			   b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3);
			   b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4);
			   b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5_selected);
			   b_Theme6.setBackgroundResource(R.drawable.rounded_button_theme6);
		   } else if(theme == MainViewActivity.Themes.theme6) {
			   b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button);
			   b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button);
			   b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3);
			   b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4);
			   b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5);
			   b_Theme6.setBackgroundResource(R.drawable.rounded_button_theme6_selected);
		   }
		   
		   if (enableFont) {
			   // Any font value other than "Georgia" marks the second font button as selected.
			   if (font.equals("Georgia")) {
				  
				   b_Georgia.setBackgroundResource(R.drawable.rounded_white_button_selected);
				   b_Palatino.setBackgroundResource(R.drawable.rounded_white_button);
			   }
			   else {
				   b_Georgia.setBackgroundResource(R.drawable.rounded_white_button);
				   b_Palatino.setBackgroundResource(R.drawable.rounded_white_button_selected);
			   }
		   }
		   
	   }
}
