/*
 * Hosts the settings screen: a ListView whose rows come from the fixed OBJECTS table, each row
 * inflated and wired by the adapter according to its view type. Toggle rows change the screen-on
 * flag and the WIFIOnlyPlayback flag and write each change at once to the SettingsFile
 * preferences. The license row sends the typed key to an MRLLicenseChecker, which reports back
 * through updateLicenseValidity; that stores the result and refreshes the row through setLicViews.
 * Leaving by back or by the up arrow goes through returnToSongsView, which sends the current
 * values to the screen named by parentView.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import za.org.seldafen.liedboek.MainViewActivity.Themes;

/**
 * Implements MRLLicenseCheckListener so the checker created in checkNewLicense can hand its result
 * to updateLicenseValidity.
 */
public class AppSettings extends AppCompatActivity  implements MRLLicenseCheckListener {

    private ListView listView;
    private SettingsAdapter adapter;

    private boolean disableAutoLock;
    private boolean WIFIOnlyPlayback;

    private String parentView;

    /**
     * Built lazily by whichever of applyThemeLocal or the row initialisers runs first, then shared
     * by all of them so every row uses the same colours.
     */
    private ColorScheme cs;

    /**
     * These view fields point into the license row and stay null until the adapter first builds
     * that row; each rebuild of the row reassigns them to the newest copy, so code touching them
     * must allow for null.
     */
    Button b_check_license;
    TextView tv_verval_datum;
    EditText ed_mrl_lic;
    /**
     * Key and expiry date are loaded from preferences in onCreate, replaced by each check result,
     * and handed to the main screen on return.
     */
    private String mrlLicenseKey;
    private String mrlExpiryDate;
    /**
     * False until a check reports VALID; onCreate does not read it back from preferences.
     */
    private boolean mrlLicenseValid;
    MRLLicenseChecker mrlLicenseChecker;

    ToggleButton autoLockToggleButton;
    ToggleButton wifiOnlyPlaybackToggleButton;

    /**
     * Set to the activity itself in onCreate; listeners and the adapter use it for preferences,
     * inflation and styling.
     */
    Context mContext;

    private Themes theme;

    /**
     * Null until checkNewLicense first runs; setLicViews shows an empty label while it is null.
     */
    private MRLLicenseChecker.LICENSESTATUS licensestatus;

    /**
     * Each row's first argument is its view type. Headers precede the row they label, so
     * reordering entries must keep each pair together.
     */
    public static final Object[] OBJECTS = {
            new SettingsOpgaweBaseItem(SettingsOpgaweBaseItem.ITEM_VIEW_TYPE_HEADER_Level_1,"Beperk musieksnitte tot WiFi"),
            new SettingsOpgaweBaseItem(SettingsOpgaweBaseItem.ITEM_VIEW_TYPE_WIFIONLYPLAYBACK,""),
            new SettingsOpgaweBaseItem(SettingsOpgaweBaseItem.ITEM_VIEW_TYPE_HEADER_Level_1,"Skerm-sluit"),
            new SettingsOpgaweBaseItem(SettingsOpgaweBaseItem.ITEM_VIEW_TYPE_AUTOLOCK,""),
            new SettingsOpgaweBaseItem(SettingsOpgaweBaseItem.ITEM_VIEW_TYPE_HEADER_Level_1,"Flam-lisensie"),
            new SettingsOpgaweBaseItem(SettingsOpgaweBaseItem.ITEM_VIEW_TYPE_CPMLIC,""),
            new SettingsOpgaweBaseItem(SettingsOpgaweBaseItem.ITEM_VIEW_TYPE_HEADER_Level_1,"Chordpro-liedere"),
            new SettingsOpgaweBaseItem(SettingsOpgaweBaseItem.ITEM_VIEW_TYPE_DROPBOX,"")
    };

    /**
     * Styles the action bar and the list background according to the
     * selected theme (set in settings)
     */
    private void applyThemeLocal(boolean callInvalidate){

        if(cs == null){
            cs = new ColorScheme(theme,this);
        }

        Utils.LogMsg(this.getClass().toString(), "applyThemeLocal", "entered");
        Utils.LogMsg(this.getClass().toString(), "applyThemeLocal", "theme="+theme.toString());

        android.support.v7.app.ActionBar actionbar = null;
        // getSupportActionBar is guarded so a failure here only skips the action bar styling,
        // while the list background below is still applied.
        try{
            actionbar = getSupportActionBar();
        }catch (NullPointerException nPE){
            Utils.LogMsg(this.getClass().toString(), "applyThemeLocal", nPE.getMessage());
        }
        if(actionbar != null) {
            /* Set the action bar background colour */
            ColorDrawable backgroundColor = new ColorDrawable(cs.getActionBarBGColor());
            actionbar.setBackgroundDrawable(backgroundColor);
            this.getResources().getIdentifier("up", "id", "android");
            Utils.LogMsg(this.getClass().toString(), "applyThemeLocal", "Up (back) is displayed");

            // The back arrow is tinted with the action bar foreground colour; SRC_ATOP keeps the
            // icon's shape and replaces its colour.
            Drawable customBackIndicator = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white);
            customBackIndicator.setColorFilter(cs.getActionBarFGColor(), PorterDuff.Mode.SRC_ATOP);
            actionbar.setHomeAsUpIndicator(customBackIndicator);

        }else{
            Utils.LogMsg(this.getClass().toString(), "applyThemeLocal", "actionBar was null");
        }

        listView.setBackgroundColor(cs.getContentBGColor());

        // Passing true rebuilds the options menu; onCreate passes false.
        if(callInvalidate){
            invalidateOptionsMenu();
        }

    }

    /**
     * Keeps the screen on while auto lock is disabled
     */
    private void setAutoLock(){
        // FLAG_KEEP_SCREEN_ON belongs to this activity's window, so the setting takes effect only
        // while this window is showing.
        try {
            if(disableAutoLock){
                Utils.LogMsg(this.getClass().toString(), "disableAutoLock", "disabling auto lock");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }else{
                Utils.LogMsg(this.getClass().toString(), "disableAutoLock", "enabling auto lock");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }catch(Exception e) {
            Utils.LogMsg(this.getClass().toString(), "setAutoLock", e.getMessage());
        }
    }

    /**
     * Starts a license check for mrlLicenseKey and mrlExpiryDate; the result arrives later in
     * updateLicenseValidity, and until then the label shows the checking text and the button is
     * passed to Utils.disableTextButton.
     */
    private void checkNewLicense(){

        Utils.LogMsg(this.getClass().toString(), "checkNewLicense", "entered, checking licensekey="+mrlLicenseKey);

        // Any earlier checker is dropped before a new one is made, so the field refers only to the
        // latest check.
        if(mrlLicenseChecker != null){
            mrlLicenseChecker = null;
        }

        if(b_check_license != null) {
            Utils.styleButton(mContext, b_check_license, theme);
            Utils.disableTextButton(mContext, b_check_license);
        }

        // CHECKING is set before setLicViews so the label shows the in-progress text until
        // updateLicenseValidity replaces the status.
        licensestatus = MRLLicenseChecker.LICENSESTATUS.CHECKING;

        setLicViews();

        // The stored expiry date goes with the key; the button and Enter paths clear it first so a
        // new key is not paired with the previous key's date.
        mrlLicenseChecker = new MRLLicenseChecker(getApplicationContext(), mrlLicenseKey, mrlExpiryDate, this);
        mrlLicenseChecker.checkLicense(true);

    }

    /**
     * HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED; any failure is only
     * logged.
     */
    private void hideKeyboard(TextView v) {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Utils.LogMsg(this.getClass().toString(), "hideKeyboard", "EXCEPTION hiding keyboard -> " + e.toString());
        }
    }

    /**
     * Colours the auto-lock row, fills its toggle from disableAutoLock and makes each toggle
     * change apply and persist the setting.
     */
    private void initAutoLockView(View v, SettingsOpgaweBaseItem currentItem){

        if(cs == null){
            cs = new ColorScheme(theme,getApplicationContext());
        }

        autoLockToggleButton = (ToggleButton)v.findViewById(R.id.toggleButton);
        TextView tv_desc = (TextView)v.findViewById(R.id.description);
        TextView tv_instr = (TextView)v.findViewById(R.id.instruction);
        tv_desc.setTextColor(cs.getContentFGColor());
        tv_instr.setTextColor(cs.getContentFGColor());
        // Only theme3 recolours the toggle; PorterDuff ADD adds the toggle colour to the existing
        // background.
        if(theme == Themes.theme3){
            autoLockToggleButton.setTextColor(cs.getContentFGColor());
            autoLockToggleButton.getBackground().setColorFilter(cs.getToggleButtonBGColor(), PorterDuff.Mode.ADD);
        }
        // The state is set before the listener is attached, so filling in the stored value does
        // not fire the listener and rewrite the preference.
        autoLockToggleButton.setChecked(disableAutoLock);
        autoLockToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Inside the anonymous listener, this is the listener object, so the log tag names
                // the listener class rather than the activity.
                Utils.LogMsg(this.getClass().toString(), "onCheckedChanged", "toggle state = " + String.valueOf(isChecked));
                disableAutoLock = isChecked;
                // setAutoLock runs at once so the change takes effect while still on this screen.
                setAutoLock();
                if(disableAutoLock){
                    Utils.LogMsg(this.getClass().toString(), "onCheckedChanged", "disable auto lock");
                }else{
                    Utils.LogMsg(this.getClass().toString(), "onCheckedChanged", "enable auto lock");
                }

                SharedPreferences settings = mContext.getSharedPreferences("SettingsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putBoolean("disableAutoLock", disableAutoLock);

                // commit writes synchronously, so the value is stored before the handler returns.
                editor.commit();
            }
        });

    }

    /**
     * Styles the license row, fills it with any stored key and wires the check button, the text
     * watcher and the keyboard action; it runs again each time the adapter rebuilds the row.
     */
    private void initCPMLicView(View v, SettingsOpgaweBaseItem currentItem){

        if(cs == null){
            cs = new ColorScheme(theme,getApplicationContext());
        }

        TextView tv_desc = (TextView)v.findViewById(R.id.description);
        TextView tv_mrl_lic = (TextView)v.findViewById(R.id.tv_mrl_lic);
        ed_mrl_lic = (EditText)v.findViewById(R.id.ed_mrl_lic);
        b_check_license = (Button)v.findViewById(R.id.b_check_license);
        tv_verval_datum = (TextView)v.findViewById(R.id.tv_verval_datum);
        TextView tv_more_info = (TextView)v.findViewById(R.id.tv_more_info);

        v.setBackgroundColor(cs.getContentBGColor());
        tv_desc.setTextColor(cs.getContentFGColor());
        tv_mrl_lic.setTextColor(cs.getContentFGColor());
        Utils.styleEditText(mContext, ed_mrl_lic, theme);
        tv_verval_datum.setTextColor(cs.getContentFGColor());
        Utils.styleButton(mContext, b_check_license, theme);
        tv_more_info.setTextColor(cs.getContentFGColor());

        // With a stored key the field is prefilled and the button enabled; with none the status
        // becomes INVALID, replacing the CHECKING set in onCreate, so the label shows the
        // no-license text.
        if(!mrlLicenseKey.isEmpty()){
            ed_mrl_lic.setText("");
            ed_mrl_lic.append(mrlLicenseKey);
            b_check_license.setEnabled(true);
            Utils.styleButton(mContext, b_check_license, theme);
        }else{
            licensestatus = MRLLicenseChecker.LICENSESTATUS.INVALID;
        }

        // Define button onCLick
        b_check_license.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // The click path trims the key but does not check its length; the keyboard Enter
                // path does.
                mrlLicenseKey = ed_mrl_lic.getText().toString().trim();
                mrlExpiryDate = "";
                hideKeyboard(ed_mrl_lic);
                checkNewLicense();
            }
        });

        // The watcher is attached only after the field is prefilled, so the prefill does not fire
        // it; setLicViews is called directly instead.
        setLicViews();

        ed_mrl_lic.addTextChangedListener(mrlLicenseTextWatcher);

        ed_mrl_lic.setOnEditorActionListener(textViewActionListerner);

    }

    /**
     * Only colours the row's description and button; no listener is attached here.
     */
    private void initChordpro(View v){

        if(cs == null){
            cs = new ColorScheme(theme,getApplicationContext());
        }

        TextView tv_desc = (TextView)v.findViewById(R.id.description);
        Button b_lees_meer = (Button)v.findViewById(R.id.b_lees_meer);

        tv_desc.setTextColor(cs.getContentFGColor());
        Utils.styleButton(mContext, b_lees_meer, theme);

    }

    /**
     * Header rows show the label stored in their OBJECTS entry in the header colours.
     */
    private void initHeaderLabel(View v, SettingsOpgaweBaseItem currentItem){

        if(cs == null){
            cs = new ColorScheme(theme,getApplicationContext());
        }

        TextView lbl = (TextView)v.findViewById(R.id.text1);
        lbl.setText(currentItem.label);
        lbl.setTextColor(cs.getCellHeaderFGColor());
        // With a null typeface, setTypeface uses the default family in bold.
        lbl.setTypeface(null, Typeface.BOLD);
        v.setBackgroundColor(cs.getCellHeaderBGColor());

    }

    /**
     * Colours the Wi-Fi row and makes each toggle change update WIFIOnlyPlayback and persist it;
     * the value is only stored and passed on, not acted on here.
     */
    private void initWIFIOnlyPlaybackView(View v, SettingsOpgaweBaseItem currentItem){

        if(cs == null){
            cs = new ColorScheme(theme,getApplicationContext());
        }

        TextView tv_desc = (TextView)v.findViewById(R.id.description);
        TextView tv_instr = (TextView)v.findViewById(R.id.instruction);
        tv_desc.setTextColor(cs.getContentFGColor());
        tv_instr.setTextColor(cs.getContentFGColor());
        wifiOnlyPlaybackToggleButton = (ToggleButton)v.findViewById(R.id.toggleButton);
        // Set before the listener is attached, so loading the stored value does not trigger a
        // write.
        wifiOnlyPlaybackToggleButton.setChecked(WIFIOnlyPlayback);
        if(theme == Themes.theme3){
            wifiOnlyPlaybackToggleButton.setTextColor(cs.getContentFGColor());
            wifiOnlyPlaybackToggleButton.getBackground().setColorFilter(cs.getToggleButtonBGColor(), PorterDuff.Mode.ADD);
        }
        wifiOnlyPlaybackToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Utils.LogMsg(this.getClass().toString(), "onCheckedChanged", "toggle state = " + String.valueOf(isChecked));
                WIFIOnlyPlayback = isChecked;
                Utils.LogMsg(this.getClass().toString(), "onCheckedChanged", "WIFIOnlyPlayback=" + String.valueOf(WIFIOnlyPlayback));

                SharedPreferences settings = mContext.getSharedPreferences("SettingsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putBoolean("WIFIOnlyPlayback", WIFIOnlyPlayback);

                editor.commit();
            }
        });

    }

    /**
     * Opens DropboxActivity with the current theme name and auto-lock value; the public
     * View-taking signature is the form a layout's onClick attribute calls.
     */
    public void b_lees_meer_onClick(View view){
        Utils.LogMsg(this.getClass().toString(), "b_lees_meer_onClick","click");
        Intent intent = new Intent(getApplicationContext(),DropboxActivity.class);
        intent.putExtra("theme", theme.toString());
        intent.putExtra("disableAutoLock", disableAutoLock);
        startActivity(intent);
    }

    /**
     * Leaves settings for the screen named by parentView, passing the values that screen receives.
     */
    private void returnToSongsView(){

        Utils.LogMsg(this.getClass().toString(), "returnToSongsView", "parentView=" + parentView);

        Intent intent;

        // parentView must be non-null here; an unknown name falls through to MainViewActivity.
        if(parentView.equals("MainViewActivity")){
            intent = new Intent(this, MainViewActivity.class);
        }else if(parentView.equals("PreviewVersesActivity")){
            // These two screens receive only the Wi-Fi flag and the return marker and are started
            // from inside the branch; only MainViewActivity also receives auto-lock and license
            // values.
            intent = new Intent(this, PreviewVersesActivity.class);
            intent.putExtra("WIFIOnlyPlayback", WIFIOnlyPlayback);
            intent.putExtra("fromAppSettings",true);
            // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing instance of the
            // target in the task and delivers this intent to that instance instead of creating a
            // new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return;
        }else if(parentView.equals("DisplaySearchedSongActivity")){
            intent = new Intent(this, DisplaySearchedSongActivity.class);
            intent.putExtra("WIFIOnlyPlayback", WIFIOnlyPlayback);
            intent.putExtra("fromAppSettings",true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return;
        }else{
            intent = new Intent(this, MainViewActivity.class);
        }
        intent.putExtra("fromAppSettings",true);
        intent.putExtra("disableAutoLock",disableAutoLock);
        intent.putExtra("WIFIOnlyPlayback",WIFIOnlyPlayback);
        intent.putExtra("mrlLicenseKey",mrlLicenseKey);
        intent.putExtra("mrlExpiryDate",mrlExpiryDate);
        intent.putExtra("mrlLicenseValid",mrlLicenseValid);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
    }

    /**
     * Lets the keyboard start a license check without pressing the button.
     */
    TextView.OnEditorActionListener textViewActionListerner = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView view, int action_id, KeyEvent event) {

            Utils.LogMsg(this.getClass().toString(), "onEditorAction", "got event");

            // Accepts the IME Done action or an Enter key-down event; any other event returns
            // false so the framework handles it as usual.
            if (action_id == EditorInfo.IME_ACTION_DONE) {
                Utils.LogMsg(this.getClass().toString(), "onEditorAction", "got go");
            } else if (event == null || event.getAction() != KeyEvent.ACTION_DOWN
                    || event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                return false;
            }

            hideKeyboard(view);

            mrlLicenseKey = ed_mrl_lic.getText().toString().trim();

            // Only keys of 6 or 7 characters start a check: a 7-character key does, a 5-character
            // key returns false and leaves the event unconsumed.
            if(mrlLicenseKey.length() > 5 && mrlLicenseKey.length() < 8) {
                mrlExpiryDate = "";
                checkNewLicense();
                return true;
            }

            return false;
        }
    };

    /**
     * Re-evaluates the label and button on every edit so the button tracks the typed length.
     */
    TextWatcher mrlLicenseTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Utils.LogMsg(this.getClass().toString(), "onTextChanged", "should invalidate buttons");
            // The guard protects setLicViews, which uses the button without its own null check.
            if(b_check_license != null) {
                setLicViews();
            }

        }
        public void afterTextChanged(Editable s) {}
    };

    /**
     * Refreshes the status label from licensestatus and enables or disables the check button from
     * the typed key length; each part is skipped while its views do not exist yet.
     */
    private void setLicViews(){

        Utils.LogMsg(this.getClass().toString(), "setLicViews", "entered");
        if(tv_verval_datum != null) {
            String label = "";
            // Each status maps to one label; VALID and EXPIRED append mrlExpiryDate, INVALID shows
            // a different text when the key is empty, and a null status leaves the label empty.
            if (licensestatus == MRLLicenseChecker.LICENSESTATUS.VALID) {
                label = "Lisensie is geldig tot " + mrlExpiryDate;
            } else if (licensestatus == MRLLicenseChecker.LICENSESTATUS.INVALID) {
                if (mrlLicenseKey.length() == 0) {
                    label = "Geen lisensie ingevoer";
                } else {
                    label = "Lisensie ongeldig";
                }
            } else if (licensestatus == MRLLicenseChecker.LICENSESTATUS.EXPIRED) {
                label = "Lisensie het verval op " + mrlExpiryDate;
            } else if (licensestatus == MRLLicenseChecker.LICENSESTATUS.CHECKING) {
                label = "Besig om te verifieer";
            }else if (licensestatus == MRLLicenseChecker.LICENSESTATUS.ERROR) {
                label = "Lisensie kon nie geverifieer word nie. Probeer asb. weer later";
            }
            tv_verval_datum.setText(label);

        }else{
            Utils.LogMsg(this.getClass().toString(), "setLicViews", "license status label was still null");
        }

        if(ed_mrl_lic != null){
            String lic_key_typed;
            // Uses the field's live text rather than mrlLicenseKey, so the button follows typing:
            // 7 characters enable it, 8 pass it to Utils.disableTextButton.
            lic_key_typed = ed_mrl_lic.getText().toString();
            if(lic_key_typed.length() > 5 && lic_key_typed.length() < 8) {
                // b_check_license is non-null here because initCPMLicView assigns it together with
                // ed_mrl_lic.
                b_check_license.setEnabled(true);
                Utils.styleButton(mContext, b_check_license, theme);
            }else{
                Utils.styleButton(mContext, b_check_license, theme);
                Utils.disableTextButton(mContext, b_check_license);
            }
        }

    }

    /**
     * Writes the current key to preferences and clears only the in-memory expiry date; the stored
     * expiry date is left as it was.
     */
    private void updateMrlLicenseKey(){
        SharedPreferences settings = mContext.getSharedPreferences("SettingsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("mrlLicenseKey", mrlLicenseKey);

        editor.commit();

        mrlExpiryDate = "";


    }

    /**
     * Back is routed through returnToSongsView so the parent screen receives the current values.
     */
    @Override
    public void onBackPressed(){
        returnToSongsView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_settings);

        Utils.LogMsg(this.getClass().toString(), "onCreate", "enetered");

        mContext = this; // setting the context for the activity

        //add toolbar to the view
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The toolbar replaces the default action bar; the up arrow set here is later replaced by
        // the tinted one in applyThemeLocal.
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        }

        // A fresh start takes theme and parentView from the intent; a recreation takes them from
        // the bundle written by onSaveInstanceState. Either way Themes.valueOf needs a name
        // matching a constant and throws otherwise.
        if(savedInstanceState == null) {//started from brand new

            Intent intent = getIntent();

            if (intent != null) {
                theme = Themes.valueOf(intent.getStringExtra("theme"));
                parentView = intent.getStringExtra("parentView");

            }

        }else{
            theme = Themes.valueOf(savedInstanceState.getString("theme"));
            parentView = savedInstanceState.getString("parentView");
        }

        // Preferences are reread on every creation, so persisted toggles survive recreation
        // without the bundle; WIFIOnlyPlayback defaults to true and disableAutoLock to false.
        SharedPreferences settings = getSharedPreferences("SettingsFile", MODE_PRIVATE);
        disableAutoLock = settings.getBoolean("disableAutoLock", false);
        WIFIOnlyPlayback = settings.getBoolean("WIFIOnlyPlayback", true);
        mrlLicenseKey = settings.getString("mrlLicenseKey", "");
        mrlExpiryDate = settings.getString("mrlExpiryDate", "");
        mrlLicenseValid = false;

        Utils.LogMsg(this.getClass().toString(), "onCreate", "parentView=" + parentView);

        listView = (ListView) findViewById(R.id.settingsListView);
        adapter = new SettingsAdapter();
        listView.setAdapter(adapter);

        // Runs after the list exists because applyThemeLocal colours listView.
        applyThemeLocal(false);

        // A check starts at once with the stored key; if the license row is not built yet,
        // setLicViews skips the views and the row shows the status when initCPMLicView builds it.
        checkNewLicense();

        setAutoLock();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        Utils.LogMsg(this.getClass().toString(), "onOptionsItemSelected", "got menu; id=" + String.valueOf(itemId));

        // The action bar up arrow takes the same route as the back button.
        if (itemId == android.R.id.home) {
            Utils.LogMsg(this.getClass().toString(), "onOptionsItemSelected", "got home button, add values and start intent back");
            returnToSongsView();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        // Only logs; theme and parentView are restored in onCreate.
        Utils.LogMsg(this.getClass().toString(), "onRestoreInstanceState", "entered");

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Utils.LogMsg(this.getClass().toString(), "onSaveInstanceState", "entered");

        super.onSaveInstanceState(savedInstanceState);

        // Only theme and parentView go into the bundle; everything else is reloaded from
        // preferences in onCreate.
        savedInstanceState.putString("theme", theme.toString());
        savedInstanceState.putString("parentView", parentView);

    }

    /**
     * Takes the key and expiry date the checker reports rather than the ones sent, stores them
     * with the valid flag under lastCheckValid, and refreshes the license row.
     */
    @Override
    public void updateLicenseValidity(String new_mrlLicenseKey, String new_mrlExpiryDate, MRLLicenseChecker.LICENSESTATUS new_mrlLicenseStatus) {

        Utils.LogMsg(this.getClass().toString(), "updateLicenseValidity", "mrlLicenseValid=" + new_mrlLicenseStatus.toString());

        mrlLicenseKey = new_mrlLicenseKey;
        mrlExpiryDate = new_mrlExpiryDate;
        licensestatus = new_mrlLicenseStatus;

        if(new_mrlLicenseStatus == MRLLicenseChecker.LICENSESTATUS.VALID){
            mrlLicenseValid = true;
        }else{
            mrlLicenseValid = false;
        }

        SharedPreferences settings = mContext.getSharedPreferences("SettingsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("mrlLicenseKey", mrlLicenseKey);
        editor.putString("mrlExpiryDate", mrlExpiryDate);
        editor.putBoolean("lastCheckValid",mrlLicenseValid);

        editor.commit();

        setLicViews();

    }

    /**
     * Serves the fixed OBJECTS rows and builds each row's view from its view type.
     */
    private class SettingsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return OBJECTS.length;
        }

        @Override
        public int getViewTypeCount() {
            // ListView requires every value from getItemViewType to lie from zero to one less than
            // this count, so the view types used in OBJECTS must stay in that range.
            return 5;
        }

        @Override
        public Object getItem(int position) {
            return OBJECTS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            SettingsOpgaweBaseItem item = (SettingsOpgaweBaseItem) getItem(position);
            return item.viewType;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows cannot be selected; every other row can.
            return (getItemViewType(position)!=SettingsOpgaweBaseItem.ITEM_VIEW_TYPE_HEADER_Level_1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // For every known type convertView is replaced by a freshly inflated row, so each call
            // re-runs that row's init method, which reassigns the activity's view fields and
            // attaches new listeners; an unknown type returns convertView as given.
            View v = convertView;
            // get the current settings item
            SettingsOpgaweBaseItem currentItem = (SettingsOpgaweBaseItem) getItem(position);
            // init the inflater and manually inflate the previously defined layout resource
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (currentItem.viewType) {
                case SettingsOpgaweBaseItem.ITEM_VIEW_TYPE_HEADER_Level_1:
                    Utils.LogMsg(this.getClass().toString(),"getView","inflating header for pos="+String.valueOf(position));
                    // Inflating with the parent but attachToRoot false gives the row the list's
                    // layout params without adding it, which the ListView does itself.
                    v = inflater.inflate(R.layout.opgawe_header_level_1_item, parent, false);
                    initHeaderLabel(v, (SettingsOpgaweBaseItem) getItem(position));
                    break;
                case SettingsOpgaweBaseItem.ITEM_VIEW_TYPE_AUTOLOCK:
                    v = inflater.inflate(R.layout.setting_opgawe_auto_lock, parent, false);
                    initAutoLockView(v, (SettingsOpgaweBaseItem) getItem(position));
                    break;
                case SettingsOpgaweBaseItem.ITEM_VIEW_TYPE_WIFIONLYPLAYBACK:
                    v = inflater.inflate(R.layout.setting_opgawe_wifi_only_playback, parent, false);
                    initWIFIOnlyPlaybackView(v, (SettingsOpgaweBaseItem) getItem(position));
                    break;
                case SettingsOpgaweBaseItem.ITEM_VIEW_TYPE_CPMLIC:
                    v = inflater.inflate(R.layout.setting_opgawe_cpm_lic, parent, false);
                    initCPMLicView(v, (SettingsOpgaweBaseItem) getItem(position));
                    break;
                case SettingsOpgaweBaseItem.ITEM_VIEW_TYPE_DROPBOX:
                    v = inflater.inflate(R.layout.setting_opgawe_dropbox, parent, false);
                    initChordpro(v);
                    break;
                default:
                    break;
            }

            return v;

        }

    }

}
