/*
 * Shows a popup where the reader picks text size, font, colour theme and text alignment, keeping
 * the current choices in its own fields. The constructor takes the starting values, inflates the
 * layout, wires the buttons to four shared click listeners and highlights the chosen buttons. Each
 * click changes one field, redraws the highlights (size clicks do not) and passes the new value
 * straight to the SettingsPopupListener. When the popup is dismissed, all four values are written
 * to shared preferences and the listener is told the popup has closed.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;

public class SettingsPopupWindow extends PopupWindow {


  /**
   * Receives every change as it happens; it is assigned at the end of the constructor, before any
   * click can arrive.
   */
  private SettingsPopupListener listener;

  /**
   * Current selections, seeded by the constructor; setButtonSelections and onDismiss expect font,
   * textAlignment and theme to be non-null.
   */
  String font;
  String textAlignment;
  String fontSize;
  MainViewActivity.Themes theme;
  WindowManager.LayoutParams lp;

  Button b_Decrease;
  Button b_Increase;
  Button b_Georgia;
  Button b_Palatino;
  Button b_BlackOnWhite;
  Button b_WhiteOnBlack;
  Button b_Theme3;
  Button b_Theme4;
  Button b_Theme5;
  Button b_Theme6;
  ImageButton b_AlignLeft;
  ImageButton b_AlignCenter;
  ImageButton b_AlignRight;

  Context context;

  /**
   * Name of the private preference file that onDismiss writes the four settings into.
   */
  final public static String PREFS_NAME = "SettingsFile";

  /**
   * Shared by the three alignment image buttons; it tells them apart by reference, so a view that
   * matches none leaves textAlignment unchanged.
   */
  View.OnClickListener TextAlignmentListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (view == b_AlignLeft) {
        textAlignment = "left";
      } else if (view == b_AlignCenter) {
        textAlignment = "center";
      } else if (view == b_AlignRight) {
        textAlignment = "right";
      }
      Utils.LogMsg(getClass().toString(), "onClick", "textAlignment=" + textAlignment);
      // Redraws the highlights before notifying the listener, so the popup already shows the new
      // choice when the listener reacts.
      setButtonSelections();
      listener.setTexAlignment(textAlignment);
    }
  };

  /**
   * Shared by the six theme buttons; each one maps to a single Themes value, and any other view
   * keeps the previous theme.
   */
  View.OnClickListener ThemeListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (view == b_BlackOnWhite) {
        theme = MainViewActivity.Themes.blackOnWhite;
      } else if (view == b_WhiteOnBlack) {
        theme = MainViewActivity.Themes.whiteOnBlack;
      } else if (view == b_Theme3) {
        theme = MainViewActivity.Themes.theme3;
      } else if (view == b_Theme4) {
        theme = MainViewActivity.Themes.theme4;
      } else if (view == b_Theme5) {
        theme = MainViewActivity.Themes.theme5;
      } else if (view == b_Theme6) {
        theme = MainViewActivity.Themes.theme6;
      }
      // Calls theme.toString(), so this throws if theme is still null and the click matched no
      // button.
      Utils.LogMsg(getClass().toString(), "onClick", "theme=" + theme.toString());
      setButtonSelections();
      listener.setTheme(theme);
    }
  };

  /**
   * Two font buttons share this listener; any other view keeps the previous font.
   */
  View.OnClickListener FontListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // The b_Palatino button stores "Arial"; setButtonSelections treats every font other than
      // "Georgia" as this button.
      if (view.equals(b_Palatino)) {
        font = "Arial";
        Utils.LogMsg(getClass().toString(),"OnClickFont","clicked palatino");
      } else if (view.equals(b_Georgia)) {
        font = "Georgia";
        Utils.LogMsg(getClass().toString(),"OnClickFont","clicked georgia");
      }
      setButtonSelections();
      listener.setFont(font);
    }
  };

  /**
   * Steps the size by exactly one per click, for example "18" becomes "19" on increase or "17" on
   * decrease.
   */
  View.OnClickListener TextSizeListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // fontSize must hold a plain integer string, or parseInt throws NumberFormatException here.
      int v = Integer.parseInt(fontSize);
      if (view.equals(b_Increase)) {
        Utils.LogMsg(getClass().toString(),"OnClickTextSize","clicked increase");
        v++;
      } else if (view.equals(b_Decrease)) {
        Utils.LogMsg(getClass().toString(),"OnClickTextSize","clicked decrease");
        v--;
      }

      // The size has no button highlight, so only the listener is told and setButtonSelections is
      // not called.
      fontSize = String.valueOf(v);
      listener.setFontSize(fontSize);

    }
  };

  /**
   * Saves the settings only when the popup closes, so changes made while it is open are not
   * persisted until then.
   */
  PopupWindow.OnDismissListener PopupDismissListener = new OnDismissListener() {
    @Override
    public void onDismiss() {

      Utils.LogMsg(getClass().toString(),"onDismiss","popup will dimiss, save setings");
      // Values are stored as strings under the keys "theme", "font", "fontSize" and
      // "textAlignment"; the theme uses its toString() text.
      SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sp.edit();
      Utils.LogMsg(getClass().toString(),"onDismiss", "writing user pref");
      editor.putString("theme", theme.toString()); // Storing string
      editor.putString("font", font); // Storing string
      editor.putString("fontSize", fontSize); // Storing string
      editor.putString("textAlignment", textAlignment); // Storing string
      // commit() writes synchronously, so the values are on disk before settingsDismissed runs.
      editor.commit(); // commit changes

      // Sent after saving, so the listener can rely on the preference file already holding the
      // final values.
      listener.settingsDismissed();
    }
  };

  /**
   * The theme, font, size and alignment arguments become the starting state; fontMenusEnabled
   * false greys out the size, font and alignment buttons while theme buttons stay active.
   */
  public SettingsPopupWindow(Context context, SettingsPopupListener listener,
                             MainViewActivity.Themes theme,
                             String font, String textSize, String align, boolean fontMenusEnabled) {
    super(context);
    this.context = context;
    this.theme = theme;
    this.font = font;
    this.fontSize = textSize;
    this.textAlignment = align;
    Utils.LogMsg(getClass().toString(),"SettingsPopupWindow", "setting layout");
    // The content view must be set before findViewById below, which searches inside it.
    setContentView(LayoutInflater.from(context).inflate(
            R.layout.activity_settings, null));
    setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
    // Registered here so that every way of closing the popup goes through the save path.
    setOnDismissListener(PopupDismissListener);

    View v = getContentView();

    b_Decrease = (Button) v.findViewById(R.id.b_decrease);
    b_Increase = (Button) v.findViewById(R.id.b_increase);
    b_Georgia = (Button) v.findViewById(R.id.b_georgia);
    b_Palatino = (Button) v.findViewById(R.id.b_palatino);
    b_BlackOnWhite = (Button) v.findViewById(R.id.b_blackonwhite);
    b_WhiteOnBlack = (Button) v.findViewById(R.id.b_whiteonblack);
    b_Theme3 = (Button) v.findViewById(R.id.b_theme3);
    b_Theme4 = (Button) v.findViewById(R.id.b_theme4);
    b_Theme5 = (Button) v.findViewById(R.id.b_theme5);
    b_Theme6 = (Button) v.findViewById(R.id.b_theme6);
    b_AlignLeft = (ImageButton) v.findViewById(R.id.b_alignleft);
    b_AlignCenter = (ImageButton) v.findViewById(R.id.b_alignCenter);
    b_AlignRight = (ImageButton) v.findViewById(R.id.b_alignright);


    // The disabled buttons still get click listeners below; what disabling does to them depends on
    // Utils.
    if(!fontMenusEnabled){
      Utils.disableTextButton(context, b_Decrease);
      Utils.disableTextButton(context, b_Increase);
      Utils.disableTextButton(context, b_Georgia);
      Utils.disableTextButton(context, b_Palatino);

      Utils.disableButtonWithImage(b_AlignLeft);
      Utils.disableButtonWithImage(b_AlignCenter);
      Utils.disableButtonWithImage(b_AlignRight);

    }

    // Each group of buttons shares one listener, which identifies the clicked button by comparing
    // views.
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
    b_AlignLeft.setOnClickListener(TextAlignmentListener);
    b_AlignCenter.setOnClickListener(TextAlignmentListener);
    b_AlignRight.setOnClickListener(TextAlignmentListener);
    this.listener = listener;
    // Draws the starting highlights from the constructor arguments, so the popup opens showing the
    // current settings.
    setButtonSelections();
    Utils.LogMsg(getClass().toString(),"SettingsPopupWindow","Done setup");
  }




  /**
   * Sets the highlighted background on the chosen button of each group and the plain background on
   * the rest; a null theme, or an alignment other than "left", "center" or "right", leaves that
   * group untouched.
   */
  private void setButtonSelections() {
    //requires user pref loaded before set on listener
    if (font.equals("Georgia")) {
      b_Georgia.setBackgroundResource(R.drawable.rounded_white_button_selected);
      b_Palatino.setBackgroundResource(R.drawable.rounded_white_button);
    } else {//palatino - arial
      b_Georgia.setBackgroundResource(R.drawable.rounded_white_button);
      b_Palatino.setBackgroundResource(R.drawable.rounded_white_button_selected);
    }

    // Each branch resets all six theme buttons, so the highlight moves cleanly when the theme
    // changes.
    if (theme == MainViewActivity.Themes.whiteOnBlack) {
      b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button_selected);
      b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button);
      b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3);
      b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4);
      b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5);
      b_Theme6.setBackgroundResource(R.drawable.rounded_button_theme6);
    } else if (theme == MainViewActivity.Themes.blackOnWhite) {
      b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button);
      b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button_selected);
      b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3);
      b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4);
      b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5);
      b_Theme6.setBackgroundResource(R.drawable.rounded_button_theme6);
    } else if (theme == MainViewActivity.Themes.theme3) {
      b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button);
      b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button);
      b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3_selected);
      b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4);
      b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5);
      b_Theme6.setBackgroundResource(R.drawable.rounded_button_theme6);
    }
    else if (theme == MainViewActivity.Themes.theme4) {
      b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button);
      b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button);
      b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3);
      b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4_selected);
      b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5);
      b_Theme6.setBackgroundResource(R.drawable.rounded_button_theme6);
    }
    else if (theme == MainViewActivity.Themes.theme5) {
      b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button);
      b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button);
      b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3);
      b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4);
      b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5_selected);
      b_Theme6.setBackgroundResource(R.drawable.rounded_button_theme6);
    }
    else if (theme == MainViewActivity.Themes.theme6) {
      b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button);
      b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button);
      b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3);
      b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4);
      b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5);
      b_Theme6.setBackgroundResource(R.drawable.rounded_button_theme6_selected);
    }

    // String comparison is exact and case-sensitive, so "Left" would match no branch.
    if (textAlignment.equals("left")) {
      b_AlignLeft.setBackgroundResource(R.drawable.rounded_white_button_selected);
      b_AlignCenter.setBackgroundResource(R.drawable.rounded_white_button);
      b_AlignRight.setBackgroundResource(R.drawable.rounded_white_button);
    } else if (textAlignment.equals("center")) {
      b_AlignLeft.setBackgroundResource(R.drawable.rounded_white_button);
      b_AlignCenter.setBackgroundResource(R.drawable.rounded_white_button_selected);
      b_AlignRight.setBackgroundResource(R.drawable.rounded_white_button);
    } else if (textAlignment.equals("right")) {
      b_AlignLeft.setBackgroundResource(R.drawable.rounded_white_button);
      b_AlignCenter.setBackgroundResource(R.drawable.rounded_white_button);
      b_AlignRight.setBackgroundResource(R.drawable.rounded_white_button_selected);
    }

  }


}
