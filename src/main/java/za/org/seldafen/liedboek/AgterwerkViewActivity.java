/*
 * Shows local HTML pages from a mounted OBB file in a WebView, styles them through JavaScript
 * functions the pages define, and offers in-page search and a font and theme popup. onCreate reads
 * the theme, page and auto-lock flag from the intent and the font settings from preferences. It
 * then calls init, which either loads the page at once when the OBB is mounted or schedules a
 * mount; the mount result arrives in setObbStatusChanged, which calls init again. Each finished
 * page load reapplies theme, font and scroll position and refreshes the menu, whose search item
 * depends on the current URL. Search runs in a custom action mode whose views are held in fields
 * only while it is active. The settings popup reports changes through settingsListener, and back
 * navigation walks the WebView history before returning to MainViewActivity.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.storage.OnObbStateChangeListener;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;

public class AgterwerkViewActivity extends BaseActivity implements ObbUtils.MyObbListener {

    /**
     * Name of the SharedPreferences file that onCreate reads the saved font and font size from.
     */
    public static final String PREFS_NAME = "SettingsFile";
    Context mContext;
    private WebView webView;
    /**
     * Rebuilt by applyThemeLocal on every theme change; onPrepareOptionsMenu creates it only when
     * it is still null.
     */
    ColorScheme colorScheme;
    ObbUtils obbUtils;
    /**
     * Pending timer that clears popupWindowVisible after the settings popup closes;
     * displaySettings checks it to decide whether a click opens the popup.
     */
    DelayedSetSettingVisibleFalse delayedSetSettingVisibleFalse;
    private MainViewActivity.Themes theme;
    String page;
    AgterwerkSettingsPopupWindow settingsPopupView;
    /**
     * Font name, and pixel size as bare digits without "px", sent to the page scripts; they start
     * from saved preferences and change through the settings popup.
     */
    String font, fontSize;
    private Boolean disableAutoLock;

    /**
     * Stays null until the OBB is mounted; onPrepareOptionsMenu disables both menu items while it
     * is null.
     */
    private String mountPath;

    /**
     * The file URL that init builds for the requested page.
     */
    String url_load;

    /**
     * The custom search action mode and its views
     */
    ActionMode mActionMode;
    /**
     * These views are set in onCreateActionMode and reset to null in onDestroyActionMode, so a
     * null searchEditText means no search is active.
     */
    EditText searchEditText;
    TextView searchLabel;
    Button buttonNext, buttonPrev;
    /**
     * Set when the settings popup is shown and cleared by the dismiss timer, or by displaySettings
     * when it cancels that timer.
     */
    boolean popupWindowVisible;

    /**
     * Receives the result of the findit and findprev page scripts and writes it into the search
     * counter label.
     */
    ValueCallback<String> jsCallback = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String s) {

            Utils.LogMsg(getClass().toString(), "jsCallback", "s=" + s);
            // evaluateJavascript hands back the script result JSON-encoded, so a string result
            // arrives quoted; reading it as a JSON token removes the quoting. A null or undefined
            // script result arrives as the NULL token and leaves the label unchanged.
            JsonReader reader = new JsonReader(new StringReader(s));
            reader.setLenient(true);
            String msg, label;

            try {
                if (reader.peek() != JsonToken.NULL) {
                    if (reader.peek() == JsonToken.STRING) {
                        msg = reader.nextString();
                        if (msg != null) {
                            Utils.LogMsg(getClass().toString(), "jsCallback", "msg=" + msg);
                            // The result is read as fields separated by ';', and only the first
                            // two are shown; for example "3;12" becomes the label "3/12".
                            String[] results = msg.split(";");
                            label = results[0] + "/" + results[1];
                            searchLabel.setText(label);
                        }
                    }
                }

            } catch (IOException e) {
                Utils.LogMsg(getClass().toString(), "jsCallback", "exception=" + e.getMessage());
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing
                }
            }


        }
    };

    /**
     * Listener to capture when search text is entered
     */
    TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
        // Starts a search on the keyboard's done action or on a hardware Enter key-down. Returning
        // false lets the default handling of the event run as well.
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

            Utils.LogMsg(getClass().toString(), "onEditorAction", "got event in searchListener");
            EditText edittext = (EditText) textView;
            String txt = edittext.getText().toString();
            Utils.LogMsg(getClass().toString(), "onEditorAction", "txt=" + txt);

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Utils.LogMsg(getClass().toString(), "onEditorAction", "got go");
                setupSearch(txt);
            } else if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                Utils.LogMsg(getClass().toString(), "onEditorAction", "got enter");
                setupSearch(txt);
                // hide virtual keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(AgterwerkViewActivity.INPUT_METHOD_SERVICE);
                // Only the Enter-key path hides the keyboard here.
                imm.hideSoftInputFromWindow(edittext.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            return false;
        }
    };

    /**
     * Text change listener for search text
     */
    TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Any edit makes the previous result stale, so highlights are removed, the counter goes
        // back to "0/0" and both arrows are disabled until the next search re-prepares the action
        // mode.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // reflect changes on buttons
            Utils.LogMsg(getClass().toString(), "onTextChanged", "should invalidate buttons");
            removeHighlight();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Listener for the next and prev buttons of our custom search menu
     */
    View.OnClickListener searchButtonListener = new View.OnClickListener() {
        // Ignores clicks once the action mode has ended, when the field reference is null, or when
        // the text is empty. Otherwise it routes on the view id, so one listener serves both arrow
        // buttons.
        @Override
        public void onClick(View v) {

            String txt;
            if (searchEditText == null) {
                return;
            }

            txt = searchEditText.getText().toString();
            if (txt.isEmpty()) {
                return;
            }

            Button pressedButton = (Button) v;
            int resourceId = pressedButton.getId();
            Utils.LogMsg(getClass().toString(), "onClick", "entered; id = " + pressedButton.getId());

            if (resourceId == R.id.action_next) {
                Utils.LogMsg(getClass().toString(), "onClick", "clicked next");
                searchNext(txt);
            } else if (resourceId == R.id.action_prev) {
                Utils.LogMsg(getClass().toString(), "onClick", "clicked prev");
                searchPrev(txt);
            }
        }
    };

    /**
     * Callback for the custom search action mode; sets up the search view and its buttons
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Utils.LogMsg(getClass().toString(), "onActionItemClicked", "button clicked");
            // Claims every menu item click; the arrow buttons sit in the custom view and use
            // searchButtonListener instead.
            return true;
        }

        // Builds the search bar from a custom layout, binds its views to the activity fields, and
        // asks for the soft keyboard. A failure while showing the keyboard is only logged, so the
        // action mode still opens.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate the custom search view
            Utils.LogMsg(getClass().toString(), "onCreateActionMode", "Inflating custom view");
            View customNav = LayoutInflater.from(mContext).inflate(R.layout.custom_actionview_agterwerk, null);
            mode.setCustomView(customNav);

            Utils.LogMsg(getClass().toString(), "onCreateActionMode", "entered");
            searchEditText = (EditText) mode.getCustomView().findViewById(R.id.editTextSearch);
            searchEditText.setOnEditorActionListener(searchListener);
            searchEditText.addTextChangedListener(searchTextWatcher);
            searchLabel = (TextView) mode.getCustomView().findViewById(R.id.search_label);
            searchLabel.setText("0/0");

            Utils.LogMsg(getClass().toString(), "onCreateActionMode", "setting button event listeners");
            buttonNext = (Button) mode.getCustomView().findViewById(R.id.action_next);
            buttonPrev = (Button) mode.getCustomView().findViewById(R.id.action_prev);

            buttonNext.setOnClickListener(searchButtonListener);
            buttonPrev.setOnClickListener(searchButtonListener);

            Utils.LogMsg(getClass().toString(), "onCreateActionMode", "should show keyboard");
            try {
                searchEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            } catch (Exception e) {
                Utils.LogMsg(getClass().toString(), "onCreateOptionsMenu", e.getMessage());
            }

            return true;
        }

        // Hides the keyboard and clears page highlights, then drops the view references and
        // mActionMode. After that, onOptionsItemSelected can start a new search and
        // searchButtonListener ignores late clicks.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            InputMethodManager imm = (InputMethodManager) getSystemService(AgterwerkViewActivity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            endSearch();

            searchEditText = null;
            buttonNext = null;
            buttonPrev = null;
            searchLabel = null;
            mActionMode = null;
        }

        // Runs after each invalidate, from onOptionsItemSelected and setupSearch; the arrows are
        // enabled only while the field holds text.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Here you can perform updates to the CAB due to
            // an invalidate() request

            Utils.LogMsg(getClass().toString(), "onPrepareActionMode", "prepping menu items");
            String txt = searchEditText.getText().toString();
            if (txt.isEmpty()) {
                Utils.disableButtonWithImage(buttonNext);
                Utils.disableButtonWithImage(buttonPrev);
            } else {
                Utils.LogMsg(getClass().toString(), "onPrepareActionMode", "removing greying out next");
                Utils.enableButtonWithImage(mContext, buttonNext, Color.BLACK);
                Utils.enableButtonWithImage(mContext, buttonPrev, Color.BLACK);
            }

            return true;
        }
    };

    /**
     * The chord, empty-line, CPM size and alignment callbacks have empty bodies. Font, size and
     * theme changes are stored in fields and re-sent to the current page through applyUserTheme,
     * and onPageFinished sends the stored values to every later page.
     */
    SettingsPopupListener settingsListener = new SettingsPopupListener() {
        @Override
        public void displayChords(Boolean display) {
        }

        @Override
        public void displayEmptyLines(Boolean display) {
        }

        @Override
        public void setCPMFontSize(String size) {
        }

        @Override
        public void setFont(String fontFromPopup) {
            font = fontFromPopup;
            String url = webView.getUrl();
            Utils.LogMsg(getClass().toString(), "setTheme", "url=" + url);
            applyUserTheme(url);
        }

        @Override
        public void setFontSize(String fontSizeFromPopup) {
            fontSize = fontSizeFromPopup;
            String url = webView.getUrl();
            Utils.LogMsg(getClass().toString(), "setTheme", "url=" + url);
            applyUserTheme(url);
        }

        @Override
        public void setTexAlignment(String alignment) {
        }

        @Override
        public void setTheme(MainViewActivity.Themes newTheme) {

            // A theme change also recolours the action bar and refreshes the menu before the page
            // itself is restyled.
            theme = newTheme;
            applyThemeLocal(true);
            String url = webView.getUrl();
            Utils.LogMsg(getClass().toString(), "setTheme", "url=" + url);
            applyUserTheme(url);
        }

        @Override
        public void settingsDismissed() {
            // Closing the popup starts the half-second timer that clears popupWindowVisible.
            setupDelayedSettingDismissTask();
        }
    };

    /**
     * True only for http and https URLs; other schemes such as file are loaded by the WebView
     * itself.
     */
    private boolean isExternalLink(String url) {

        if (url.startsWith("http://") || url.startsWith("https://")) {
            return true;
        }
        return false;
    }

    /**
     * Calls the page's done() script to clear highlights and resets the counter and both arrows.
     * It needs the action mode views, so it must only run while search is active.
     */
    private void removeHighlight() {
        webView.evaluateJavascript("done()", null);
        searchLabel.setText("0/0");
        buttonNext.setEnabled(false);
        buttonPrev.setEnabled(false);
        Utils.disableButtonWithImage(buttonNext);
        Utils.disableButtonWithImage(buttonPrev);

    }

    /**
     * Steps back through pages visited inside the WebView first, and leaves for MainViewActivity
     * only when there is no history left.
     */
    @Override
    public void onBackPressed() {
        Utils.LogMsg(getClass().toString(), "onBackPressed", "user pressed back button");
        if (webView.canGoBack()) {
            webView.goBack();

        } else {
            returnToSongsView();
        }
    }

    /**
     * Sets up the toolbar, reads the intent extras and saved font settings, applies the theme and
     * keep-screen-on flag, then initialises the WebView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings;

        // set view and bind components
        setContentView(R.layout.activity_agterwerk);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        }
        // initialise context
        mContext = this;

        // get passed in variables
        Intent intent = getIntent();

        // The "theme" extra must hold the exact name of a MainViewActivity.Themes constant, since
        // valueOf throws otherwise.
        theme = MainViewActivity.Themes.valueOf(intent.getStringExtra("theme"));
        page = intent.getStringExtra("page");
        disableAutoLock = intent.getBooleanExtra("disableAutoLock", false);

        obbUtils = ObbUtils.getInstance(getApplicationContext(), this);

        // load settings from file so as to reflect in menu

        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults used when nothing was saved yet: font "Georgia", size "16".
        font = settings.getString("agterwerkFont", "Georgia");
        fontSize = settings.getString("agterwerkFontSize", "16");

        applyThemeLocal(true);

        // Refresh the options menu after a short delay
        new DelayedOptionsMenuRefresh().execute();
        setAutoLock();

        // Get a handle to the webview to display the contents of agterwerk
        Utils.LogMsg(getClass().toString(), "onCreate", "getting webview");
        webView = (WebView) findViewById(R.id.agterwerk_webView);
        // On a fresh start init(true) loads the page. After recreation init(false) only configures
        // the WebView, because onRestoreInstanceState restores its history and current page.
        if (savedInstanceState == null) {
            init(true);
        } else {
            init(false);
        }
    }

    /**
     * Initialize activity menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // inflate the menu with contents
        getMenuInflater().inflate(R.menu.menu_agterwerk_view, menu);
        return true;
    }

    /**
     * Handles three items: search opens the search action mode, text settings opens the popup, and
     * home behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // get item clicked
        int id = item.getItemId();
        Utils.LogMsg(getClass().toString(), "onOptionsItemSelected", "got menu; id=" + String.valueOf(id));

        if (id == R.id.action_search) {
            Utils.LogMsg(getClass().toString(), "onOptionsItemSelected", "calling search javascript");

            // Only one search action mode runs at a time; a second tap while one is active is left
            // unhandled.
            if (mActionMode != null) {
                return false;
            }

            mActionMode = startSupportActionMode(mActionModeCallback);
            if (mActionMode != null) {
                // Invalidating right away makes onPrepareActionMode grey out both arrows for the
                // still-empty field.
                mActionMode.invalidate();
            }
            return true;
        } else if (id == R.id.action_text_settings) {
            Utils.LogMsg(getClass().toString(), "onOptionsItemSelected", "menu agterwerke settings");
            // The popup is anchored to the toolbar view that carries the menu item's id.
            View menuItemView = findViewById(R.id.action_text_settings); // SAME ID AS MENU ID
            displaySettings(menuItemView);
            return true;
        } else if (id == android.R.id.home) {
            // handle back button
            Utils.LogMsg(getClass().toString(), "onOptionsItemSelected", "got home button, add values and start intent back");
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Settings is enabled once the OBB is mounted. Search is enabled only when the URL ends in
     * none of _TOC.html, About.html or Index.html; for example ".../Agterwerk/Index.html" keeps
     * search disabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Utils.LogMsg(getClass().toString(), "onPrepareOptionsMenu", "enter");
        MenuItem searchMI = menu.findItem(R.id.action_search);
        MenuItem settingsMI = menu.findItem(R.id.action_text_settings);

        if (colorScheme == null) {
            colorScheme = new ColorScheme(theme, getApplicationContext());
        }

        if (mountPath == null) {
            Utils.LogMsg(getClass().toString(), "onPrepareOptionsMenu", "mountpath is null- disabling");
            Utils.disableTextMenuItem(this, searchMI);
            Utils.disableTextMenuItem(this, settingsMI);
        } else {
            Utils.LogMsg(getClass().toString(), "onPrepareOptionsMenu", "mountpath is set- enabling");
            Utils.disableTextMenuItem(this, searchMI);
            Utils.enableTextMenuItem(this, settingsMI, theme);

            // search is only enabled on content pages
            if (webView != null) {
                String url = webView.getUrl();
                Utils.LogMsg(getClass().toString(), "onPrepareOptionsMenu", "url=" + url);
                if (url != null) {
                    if ((!url.endsWith("_TOC.html")) && (!url.endsWith("About.html"))) {
                        Utils.LogMsg(getClass().toString(), "onPrepareOptionsMenu", "about to enable search; url=" + url);
                        if (!url.endsWith("Index.html")) {

                            Utils.enableTextMenuItem(this, searchMI, theme);
                        }
                    }
                }
            }
        }

        // Passes false because invalidateOptionsMenu leads back into onPrepareOptionsMenu, so true
        // here would make the menu refresh itself over and over.
        applyThemeLocal(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {

        Utils.LogMsg(getClass().toString(), "onRestoreInstanceState", "entered");
        super.onRestoreInstanceState(savedState);
        // Restores the WebView history and page saved in onSaveInstanceState, which is why
        // init(false) skips loading.
        webView.restoreState(savedState);
        Utils.LogMsg(getClass().toString(), "onRestoreInstanceState", "url post restore=" + webView.getUrl());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        Utils.LogMsg(getClass().toString(), "onSaveInstanceState", "entered");
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    /**
     * Reapplies the theme and refreshes the menu each time the activity becomes visible.
     */
    @Override
    public void onStart() {

        super.onStart();
        applyThemeLocal(true);
    }

    /**
     * Builds a fresh ColorScheme for the current theme, colours the action bar background and
     * tints the back arrow with the foreground colour. SRC_ATOP keeps the arrow's shape and
     * replaces its colour.
     */
    private void applyThemeLocal(boolean invalidateMenu) {

        Utils.LogMsg(getClass().toString(), "applyThemeLocal", "entered");
        colorScheme = new ColorScheme(theme, getApplicationContext());
        Utils.LogMsg(getClass().toString(), "applyThemeLocal", "theme=" + theme.toString());
        ActionBar actionBar = null;

        try {
            actionBar = getSupportActionBar();
        } catch (NullPointerException npe){
            Utils.LogMsg(getClass().toString(), "applyThemeLocal", npe.getMessage());
        }

        if (actionBar != null) {

            actionBar.setBackgroundDrawable(new ColorDrawable(colorScheme.getActionBarBGColor()));

            getResources().getIdentifier("up", "id", "android");

            Utils.LogMsg(getClass().toString(), "applyThemeLocal", "Up (back) is displayed");
            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_white);
            drawable.setColorFilter(colorScheme.getActionBarFGColor(), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(drawable);

        } else {

            Utils.LogMsg(getClass().toString(), "applyThemeLocal", "actionBar was null");

        }

        // Callers already inside menu preparation pass false.
        if (invalidateMenu) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Opens the settings popup below the given anchor view.
     */
    private void displaySettings(View v) {

        // Don't open if already in display
        if (popupWindowVisible) {
            // A click that arrives while the flag is still set and a dismiss timer exists never
            // opens a popup. If that timer is still running, it is cancelled and the flag cleared,
            // so the next click opens the popup.
            if (delayedSetSettingVisibleFalse != null) {
                if (delayedSetSettingVisibleFalse.getStatus() == AsyncTask.Status.RUNNING) {
                    delayedSetSettingVisibleFalse.cancel(true);
                    popupWindowVisible = false;
                }
                return;
            }
        }

        boolean enabled;
        String url = webView.getUrl();
        // Table-of-contents pages get the popup with its font-size controls disabled, matching
        // applyUserTheme, which sends no font settings to those pages.
        if (url.endsWith("_TOC.html")) {
            Utils.LogMsg(getClass().toString(), "displaySettings", "Should disable fontSize buttons; url=" + webView.getUrl());
            enabled = false;
        }
        else {
            Utils.LogMsg(getClass().toString(), "displaySettings", "Should enable fontSize buttons; url=" + webView.getUrl());
            enabled = true;
        }

        try {
            // A new popup is built each time from the current theme, font and size. An exception
            // while showing it is only logged and leaves popupWindowVisible unchanged.
            settingsPopupView = new AgterwerkSettingsPopupWindow(getApplicationContext(), settingsListener, theme, font, fontSize, enabled);

            settingsPopupView.setOutsideTouchable(true);
            settingsPopupView.showAsDropDown(v);
            popupWindowVisible = true;
        } catch (Exception e) {
            Utils.LogMsg(getClass().toString(), "displaySettings", "ERROR showing settings dropdown - " + e.getMessage());
        }
    }

    private void endSearch() {
        webView.evaluateJavascript("done()", null);
    }

    /**
     * Configures the WebView once the OBB is mounted; otherwise it schedules the mount and
     * returns. The load flag decides whether the page is actually requested.
     */
    private void init(boolean load) {

        if (webView == null) {
            Utils.LogMsg(getClass().toString(), "init", "webView was null");
            return;
        }

        if (obbUtils == null) {
            obbUtils = ObbUtils.getInstance(getApplicationContext(), this);
        }

        if (obbUtils.isMounted()) {

            mountPath = obbUtils.getMountPath();
            Utils.LogMsg(getClass().toString(), "init", "mountPath -> " + mountPath);

            url_load = Utils.AppendPath(mountPath, "Agterwerk");
            url_load = Utils.AppendPath(url_load, page);
            url_load = "file://" + url_load;

            // Enable javascript
            Utils.LogMsg(getClass().toString(), "init", "enabling javascript and zoom");
            try {
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                // access files
                webSettings.setAllowFileAccessFromFileURLs(true);

                // enable built in zoom controls
                webSettings.setBuiltInZoomControls(true);
                // disable display of zoom controls on screen
                webSettings.setDisplayZoomControls(false);
            } catch (Exception e) {
                Utils.LogMsg(getClass().toString(), "init", "EXCEPTION - " + e.getMessage());
            }
            Utils.LogMsg(getClass().toString(), "init", "done enabling javascript");

            WebViewClient mWebViewClient = new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    if (url.startsWith("mailto:")) {
                        sendEmail(url);
                        return true;
                    } else if (isExternalLink(url)) {
                        // Otherwise allow the OS to handle it
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Utils.LogMsg(getClass().toString(), "onPageStarted", "started loading url = " + url);
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                    Utils.LogMsg(getClass().toString(), "onLoadResource", "started loading resource =" + url);
                }

                // Any load error leaves this screen for MainViewActivity.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Utils.LogMsg(getClass().toString(), "onReceivedError", description);
                    returnToSongsView();
                }

                @Override
                public void onPageFinished (WebView view, String url){
                    super.onPageFinished(view, url);
                    Utils.LogMsg(getClass().toString(), "onPageFinished", "url = " + url);
                    // Theme, font and scroll position are reapplied on every finished page. The
                    // menu is refreshed because search availability depends on the new URL.
                    applyUserTheme(url);
                    invalidateOptionsMenu();
                }



            };

            Utils.LogMsg(getClass().toString(), "init", "instructing webview to load");
            webView.setWebViewClient(mWebViewClient);

            // Skipped after recreation, where the restored WebView state already holds the page.
            if (load) {
                webView.loadUrl(url_load);
            }
        } else {
            // mount the obb after a short delay
            new DelayedMountTask().execute();
        }
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing MainViewActivity in the task is brought forward
     * and receives this intent instead of a new instance being created; activities above it, this
     * one included, are finished. The extras carry the origin flag and the current theme.
     */
    private void returnToSongsView() {
        final Intent returnIntent = new Intent(getApplicationContext(), MainViewActivity.class);
        returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        returnIntent.putExtra("fromAgterwerk", true);
        returnIntent.putExtra("theme", theme.toString());

        startActivity(returnIntent);
    }

    private void searchNext(String key) {
        // JSONObject.quote turns the key into a safe JavaScript string literal; for example the
        // text He said "hi" becomes "He said \"hi\"".
        String function = "findit(" + JSONObject.quote(key) + ")";
        webView.evaluateJavascript(function, jsCallback);
    }

    private void searchPrev(String key) {
        String function = "findprev(" + JSONObject.quote(key) + ")";
        webView.evaluateJavascript(function, jsCallback);
    }

    private void sendEmail(String emailAddr) {
        // Removes the scheme prefix so only the address part goes into EXTRA_EMAIL. The later
        // setType replaces the earlier one, so the intent is sent as message/rfc822.
        emailAddr = emailAddr.replace("mailto:", "");
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_SUBJECT, "Navraag");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddr});
        startActivity(Intent.createChooser(i, "Stuur met..."));
    }

    /**
     * Keeps the screen on while this activity is visible when the caller asked to disable auto
     * lock, and clears that flag otherwise.
     */
    private void setAutoLock() {

        try {
            if (disableAutoLock) {
                Utils.LogMsg(getClass().toString(), "disableAutoLock", "disabling auto lock");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                Utils.LogMsg(getClass().toString(), "disableAutoLock", "enabling auto lock");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            // let it fail without crashing
            Utils.LogMsg(getClass().toString(), "setAutoLock", e.getMessage());
        }
    }

    /**
     * Restarts the half-second dismiss timer, cancelling one still running, so only the latest
     * dismissal clears popupWindowVisible.
     */
    private void setupDelayedSettingDismissTask() {

        Utils.LogMsg(getClass().toString(), "setupDelayedSettingDismissTask", "initiating");

        try {
            if (delayedSetSettingVisibleFalse != null) {
                if (delayedSetSettingVisibleFalse.getStatus() == AsyncTask.Status.RUNNING) {
                    delayedSetSettingVisibleFalse.cancel(true);
                }
                delayedSetSettingVisibleFalse = null;
            }

            delayedSetSettingVisibleFalse = new DelayedSetSettingVisibleFalse();
            delayedSetSettingVisibleFalse.execute();

        } catch (Exception e) {
            Utils.LogMsg(getClass().toString(), "setupDelayedSettingDismissTask", "ERROR -> " + e.getMessage());
        }
    }

    /**
     * Starts a mount only when the OBB reports AVAILABLE; the outcome comes back through
     * setObbStatusChanged. For any other status nothing happens here.
     */
    private void setupObbMount() {

        Utils.LogMsg(getClass().toString(), "setupObbMount", "entered");
        if (obbUtils.checkStatus() == ObbUtils.ObbState.AVAILABLE) {

            Utils.LogMsg(getClass().toString(), "setupOBBMount", "obb is available");
            Utils.LogMsg(getClass().toString(), "setupOBBMount", "obb not mounted so initiating mount");
            obbUtils.mountObb();
        }
    }

    /**
     * Needs an active action mode, since it always invalidates mActionMode. It is reached only
     * from searchListener, which is attached only while the search field exists. An empty key just
     * refreshes the arrow buttons.
     */
    private void setupSearch(String key) {
        if (!key.isEmpty()) {
            String function = "findit(" + JSONObject.quote(key) + ")";
            webView.evaluateJavascript(function, jsCallback);
        }
        mActionMode.invalidate();
    }

    /**
     * Sleeps 500 ms in the background, then clears popupWindowVisible on the main thread. A task
     * cancelled with cancel(true) has its sleep interrupted and its onPostExecute skipped, so the
     * flag is then cleared by displaySettings or by the replacement task.
     */
    protected class DelayedSetSettingVisibleFalse extends AsyncTask<Void, Void, Void> {

        int timer = 500;

        public DelayedSetSettingVisibleFalse() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Utils.LogMsg(getClass().toString(), "doInBackground", "sleeping ");
                Thread.sleep(timer);
            } catch (Exception e) {
                // Do nothing
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Utils.LogMsg(getClass().toString(), "onPostExecute", "setting false");
            popupWindowVisible = false;
        }
    }

    /**
     * Waits 100 ms off the main thread, then calls setupObbMount on the main thread.
     */
    protected class DelayedMountTask extends AsyncTask<Void, Void, Void> {

        int timer = 100;

        public DelayedMountTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(timer);
            } catch (Exception e) {
                // Do nothing
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            setupObbMount();
        }
    }

    /**
     * Stores the reported path for every state. MOUNTED runs init with loading and refreshes the
     * menu; any other state leaves through returnToMainView with "Cancel".
     */
    @Override
    public void setObbStatusChanged(String mountpath, int state) {
        this.mountPath = mountpath;
        if (state == OnObbStateChangeListener.MOUNTED) {

            Utils.LogMsg(getClass().toString(), "setObbStatusChanged", "mountpath=" + mountPath);

            init(true);

            invalidateOptionsMenu();
        }
        else {
            returnToMainView("Cancel");
        }
    }

    /**
     * Calls the page script named after the theme constant: a constant X becomes "X()". Except on
     * table-of-contents pages, it also sends the font and the size with "px" appended, so "16"
     * becomes applyFontSize("16px"). A URL such as ".../Page.html#s3" then scrolls to the element
     * with id "s3".
     */
    public void applyUserTheme(String url) {

        String function;

        Utils.LogMsg(getClass().toString(), "applyUserTheme", "applying user theme");
        function = theme.toString() + "()";
        Utils.LogMsg(getClass().toString(), "applyUserTheme", "function=" + function);
        webView.evaluateJavascript(function, null);

        if (!url.endsWith("_TOC.html")) {

            Utils.LogMsg(getClass().toString(), "applyUserTheme", "Not TOC so should apply font size etc");

            function = "applyFont(" + JSONObject.quote(font) + ")";
            Utils.LogMsg(getClass().toString(), "applyUserTheme", "function=" + function);
            webView.evaluateJavascript(function, null);

            function = "applyFontSize(" + JSONObject.quote(fontSize + "px") + ")";
            Utils.LogMsg(getClass().toString(), "applyUserTheme", "function=" + function);
            webView.evaluateJavascript(function, null);
        }

        if (url.contains("#")) {

            int position = url.indexOf("#");
            String part = url.substring(position + 1);
            Utils.LogMsg(getClass().toString(), "applyUserTheme", "got id at end of url = " + part + " ;scrolling into view");
            function = "scrollToElementWithID(" + JSONObject.quote(part) + ")";
            Utils.LogMsg(getClass().toString(), "applyUserTheme", "function=" + function);
            webView.evaluateJavascript(function, null);
        }
    }
}
