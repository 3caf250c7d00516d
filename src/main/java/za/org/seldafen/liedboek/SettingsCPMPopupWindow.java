/*
 * Shows a popup of display settings for a song: colour theme, font, text size, chords and empty
 * lines. The constructor inflates the layout, attaches shared click and toggle handlers, reads the
 * two toggle states from SharedPreferences and highlights the current font and theme. Each handler
 * updates a field on this object and passes the new value to the SettingsPopupListener at once, so
 * the host can apply it while the popup is still open. When the popup is dismissed, the fields are
 * written to the preferences file and the listener gets a final settingsDismissed call.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

public class  SettingsCPMPopupWindow extends PopupWindow {

    /**
     * Name of the preferences file that the constructor reads from and the dismiss handler writes
     * to; both must use it so saved toggles come back the next time the popup opens.
     */
    public static final String PREFS_NAME = "SettingsFile";
    Context context;

    WindowManager.LayoutParams lp;

    Button b_Increase;
    Button b_Decrease;
    Button b_Palatino;
    Button b_Georgia;
    Button b_BlackOnWhite;
    Button b_WhiteOnBlack;

    Button b_Theme3;
    Button b_Theme4;
    Button b_Theme5;
    Button b_Theme6;

    ToggleButton tb_Chords;
    ToggleButton tb_EmptyLines;

    /**
     * Text size is kept as a decimal string, as passed in and as saved, and TextSizeListener
     * parses it again on each click.
     */
    String fontSize;
    String font;
    /**
     * The current choices; every handler updates these before notifying the listener, and the
     * dismiss handler saves whatever they hold at that moment.
     */
    MainViewActivity.Themes theme;
    Boolean displayChords;
    Boolean displayEmptyLines;
    Boolean mrlLicenseValid;
    int songType;

    /**
     * Matches the clicked view by reference against the six theme buttons; a view that is none of
     * them leaves theme unchanged but still refreshes the highlights and re-sends the current
     * theme.
     */
    View.OnClickListener ThemeListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == b_BlackOnWhite) {
                theme = MainViewActivity.Themes.blackOnWhite;
            } else if (v == b_WhiteOnBlack) {
                theme = MainViewActivity.Themes.whiteOnBlack;
            } else if (v == b_Theme3) {
                theme = MainViewActivity.Themes.theme3;
            } else if (v == b_Theme4) {
                theme = MainViewActivity.Themes.theme4;
            } else if (v == b_Theme5) {
                theme = MainViewActivity.Themes.theme5;
            } else if (v == b_Theme6) {
                theme = MainViewActivity.Themes.theme6;
            }
            // theme.toString() needs a non-null theme, so the constructor must be given one.
            Utils.LogMsg(getClass().toString(), "onClick", "theme=" + theme.toString());
            setButtonSelections();
            listener.setTheme(theme);
        }
    };

    /**
     * Each of the two font buttons sets a fixed font string; setButtonSelections then highlights
     * b_Georgia only when font equals "Georgia" and highlights the other button otherwise.
     */
    View.OnClickListener FontListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.equals(b_Palatino)) {
                font = "Arial";
                Utils.LogMsg(getClass().toString(), "OnClickFont", "clicked palatino");

            } else if (v.equals(b_Georgia)) {
                font = "Georgia";
                Utils.LogMsg(getClass().toString(), "OnClickFont", "clicked georgia");
            }
            setButtonSelections();
            listener.setFont(font);
        }
    };

    View.OnClickListener TextSizeListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Steps the current size by exactly one with no clamping here: "14" plus increase
            // gives 15, which is stored back as "15". A fontSize that is not a number makes
            // parseInt throw NumberFormatException.
            int cpmFontSize = Integer.parseInt(fontSize);

            if (v.equals(b_Increase)) {
                Utils.LogMsg(getClass().toString(), "OnClickTextSize", "clicked increase");
                cpmFontSize++;
            } else if (v.equals(b_Decrease)) {
                Utils.LogMsg(getClass().toString(), "OnClickTextSize", "clicked decrease");
                cpmFontSize--;
            }
            fontSize = String.valueOf(cpmFontSize);
            // No highlight refresh follows, because no button marks a size.
            listener.setCPMFontSize(fontSize);
        }
    };

    /**
     * Android calls this only when the checked state actually changes, and that includes the
     * setChecked calls made in the constructor.
     */
    ToggleButton.OnCheckedChangeListener toggleChordListener = new ToggleButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Utils.LogMsg(getClass().toString(), "onCheckedChanged", "toggle state = " + String.valueOf(isChecked));
            displayChords = isChecked;
            Utils.LogMsg(getClass().toString(), "onCheckedChanged", "displayChords=" + displayChords);
            listener.displayChords(displayChords);
        }
    };

    ToggleButton.OnCheckedChangeListener toggleEmptyLineListener = new ToggleButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Utils.LogMsg(getClass().toString(), "onCheckedChanged", "toggle state = " + String.valueOf(isChecked));
            displayEmptyLines = isChecked;
            Utils.LogMsg(getClass().toString(), "onCheckedChanged", "displayEmptyLines=" + displayEmptyLines);
            listener.displayEmptyLines(displayEmptyLines);
        }
    };

    /**
     * Saves the five current choices under fixed keys that the constructor and the host read back;
     * theme is stored by its enum name.
     */
    PopupWindow.OnDismissListener PopupDismissListener = new PopupWindow.OnDismissListener() {
        public void onDismiss() {
            Utils.LogMsg(getClass().toString(), "onDismiss", "popup will dimiss, save setings");
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            Utils.LogMsg(getClass().toString(), "onDismiss", "writing user pref");
            editor.putString("theme", theme.toString());
            editor.putString("font", font);
            editor.putString("cpmFontSize", fontSize);
            editor.putBoolean("displayChords", displayChords);
            editor.putBoolean("displayEmptyLines", displayEmptyLines);
            // commit writes synchronously, so settingsDismissed runs only after the values are
            // stored.
            editor.commit();

            listener.settingsDismissed();
        }
    };

    private SettingsPopupListener listener;

    /**
     * t, f and fSize seed theme, font and fontSize, which are used as given; the chord and
     * empty-line states come from preferences instead of parameters.
     */
    public SettingsCPMPopupWindow(Context apkContext, SettingsPopupListener settingsPopupListener, MainViewActivity.Themes t, String f,
                                  String fSize, boolean mrlLicense, int songT) {
        super(apkContext);

        context = apkContext;
        theme = t;
        font = f;
        fontSize = fSize;
        mrlLicenseValid = mrlLicense;
        songType = songT;

        Utils.LogMsg(getClass().toString(), "SettingsPopupWindow", "setting layout");
        LayoutInflater inflater = LayoutInflater.from(apkContext);
        setContentView(inflater.inflate(R.layout.activity_cpm_settings, null));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Registered here so that any dismissal, however it is triggered, saves the settings.
        setOnDismissListener(PopupDismissListener);
        View contentView = getContentView();

        b_Decrease = (Button) contentView.findViewById(R.id.b_decrease);
        b_Increase = (Button) contentView.findViewById(R.id.b_increase);
        b_Georgia = (Button) contentView.findViewById(R.id.b_georgia);
        b_Palatino = (Button) contentView.findViewById(R.id.b_palatino);
        b_BlackOnWhite = (Button) contentView.findViewById(R.id.b_blackonwhite);
        b_WhiteOnBlack = (Button) contentView.findViewById(R.id.b_whiteonblack);

        b_Theme3 = (Button) contentView.findViewById(R.id.b_theme3);
        b_Theme4 = (Button) contentView.findViewById(R.id.b_theme4);
        b_Theme5 = (Button) contentView.findViewById(R.id.b_theme5);
        b_Theme6 = (Button) contentView.findViewById(R.id.b_theme6);

        tb_Chords = (ToggleButton) contentView.findViewById(R.id.toggleChords);
        tb_EmptyLines = (ToggleButton) contentView.findViewById(R.id.toggleEmptyLInes);

        // The listener must be set before the setChecked calls below, because those can fire the
        // toggle handlers, which call listener.
        listener = settingsPopupListener;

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
        tb_Chords.setOnCheckedChangeListener(toggleChordListener);
        tb_EmptyLines.setOnCheckedChangeListener(toggleEmptyLineListener);
        // When nothing is stored, chords default to shown and empty lines to hidden.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        displayChords = settings.getBoolean("displayChords", true);
        displayEmptyLines = settings.getBoolean("displayEmptyLines", false);

        TextView lbl = (TextView) contentView.findViewById(R.id.l_toggleChords);
        // With a valid licence, the chord toggle shows the stored choice; a stored true changes
        // the toggle from its default unchecked state, so toggleChordListener forwards it to the
        // host during construction.
        if (mrlLicense) {
            tb_Chords.setChecked(displayChords);
        }
        else
        {
            // Without a licence, the toggle is forced off and disabled and its label gets a grey
            // suffix; the displayChords field keeps its stored value, which the dismiss handler
            // writes back unchanged.
            tb_Chords.setChecked(false);
            tb_Chords.setEnabled(false);
            lbl.setText(lbl.getText() + " (Ongeldige lisensie)");
            lbl.setTextColor(Color.GRAY);
        }
        // Songs of type Utils.CUSTOMCPM also disable the toggle and grey its label, on top of
        // whatever the licence branch has set.
        if (songType == Utils.CUSTOMCPM)
        {
            lbl.setText(lbl.getText());
            lbl.setTextColor(Color.GRAY);
            tb_Chords.setEnabled(false);
        }

        // A stored true fires toggleEmptyLineListener here in the same way, sending the value to
        // the host before the popup is shown.
        tb_EmptyLines.setChecked(displayEmptyLines);

        setButtonSelections();
        Utils.LogMsg(getClass().toString(), "SettingsPopupWindow", "Done setup");
    }

    /**
     * Redraws the font and theme button backgrounds from font and theme. For example, theme4 marks
     * b_Theme4 as selected and sets the two colour buttons and b_Theme3 and b_Theme5 to plain,
     * then falls through to set b_Theme6 to plain after the chain. A null font throws on equals.
     */
    private void setButtonSelections() {
        if (font.equals("Georgia")) {
            b_Georgia.setBackgroundResource(R.drawable.rounded_white_button_selected);
            b_Palatino.setBackgroundResource(R.drawable.rounded_white_button);
        } else {
            b_Georgia.setBackgroundResource(R.drawable.rounded_white_button);
            b_Palatino.setBackgroundResource(R.drawable.rounded_white_button_selected);
        }

        if (theme == MainViewActivity.Themes.whiteOnBlack) {
            b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button_selected);
            b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button);

            b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3);
            b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4);
            b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5);
        } else if (theme == MainViewActivity.Themes.blackOnWhite) {
            b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button);
            b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button_selected);

            b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3);
            b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4);
            b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5);
        } else if (theme == MainViewActivity.Themes.theme3) {
            b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button);
            b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button);

            b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3_selected);
            b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4);
            b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5);
        } else if (theme == MainViewActivity.Themes.theme4) {
            b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button);
            b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button);

            b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3);
            b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4_selected);
            b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5);
        } else if (theme == MainViewActivity.Themes.theme5) {
            b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button);
            b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button);

            b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3);
            b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4);
            b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5_selected);
        } else if (theme == MainViewActivity.Themes.theme6) {
            b_WhiteOnBlack.setBackgroundResource(R.drawable.rounded_black_button);
            b_BlackOnWhite.setBackgroundResource(R.drawable.rounded_white_button);

            b_Theme3.setBackgroundResource(R.drawable.rounded_button_theme3);
            b_Theme4.setBackgroundResource(R.drawable.rounded_button_theme4);
            b_Theme5.setBackgroundResource(R.drawable.rounded_button_theme5);
            b_Theme6.setBackgroundResource(R.drawable.rounded_button_theme6_selected);
            // Returns early so that the line after the chain does not overwrite the selected
            // background of b_Theme6.
            return;
        } else {
            // A theme other than the six leaves every theme button as it was.
            return;
        }
        // Reached only for the first five themes, and it clears any earlier highlight on b_Theme6.
        b_Theme6.setBackgroundResource(R.drawable.rounded_button_theme6);
    }
}
