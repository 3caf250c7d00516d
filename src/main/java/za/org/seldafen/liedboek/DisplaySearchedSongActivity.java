/*
 * Shows one song found by a search in a WebView, with search keywords highlighted, a menu item to
 * add the song to a song list, and online melody playback. onCreate reads the song and display
 * settings from the launching intent. It then builds the page at once if the expansion file is
 * already mounted; otherwise it waits briefly, asks ObbUtils to mount it, and lets
 * setObbStatusChanged call init once a mount path arrives. init picks an HTML template from the
 * mount, prebuilds the song text as escaped markup, and injects name, text, theme and highlights
 * through JavaScript when the page finishes loading. Player status callbacks invalidate the
 * options menu so onPrepareOptionsMenu redraws the play item.
 */
package za.org.seldafen.liedboek;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

/**
 * Registers itself with ObbUtils and WebAudioPlayer as their listener, so mount results arrive in
 * setObbStatusChanged and player state changes arrive in getAudioPlayerStatus.
 */
public class DisplaySearchedSongActivity extends BaseActivity implements ObbUtils.MyObbListener, WebAudioPlayerListener {

    ObbUtils obbUtils;
    /**
     * Root of the mounted expansion file; the page templates are loaded from its Templates folder.
     */
    private String mountPath;
    private MainViewActivity.Themes theme;
    private String url_load;
    /**
     * Song body prepared by init before the page loads, already escaped for use inside a
     * double-quoted JavaScript string, and injected later by setSongText.
     */
    private String htmlStr;

    /**
     * Read from settings with a default of true, and replaced by onNewIntent when the settings
     * screen reports a new value.
     */
    boolean WIFIOnlyPlayback;
    private WebAudioPlayer playerMel1;

    String mrlLicenseKey;
    String mrlExpiryDate;
    boolean mrlLicenseValid;

    private WebView webView;

    private Boolean disableAutoLock;
    /**
     * Chooses where back and up navigation lead in returnToResults.
     */
    private Boolean fromAdvanceSearch;
    /**
     * Search terms from the "keys" extra, each passed to the page's findit function once the page
     * has loaded.
     */
    private ArrayList<String> keywords;
    private int songNum;
    private int song_id;
    private String songName;
    private int songType;

    /**
     * Sends the song to the list-building screens: a non-CPM song with more than one verse goes to
     * PreviewVersesActivity so verses can be picked, while every other song is added with all its
     * verses to LoadSanglysView. For example, a CPM song with 3 verses is sent with verses 1, 2
     * and 3, and a song with 0 verses is sent with none.
     */
    private void addToSongList() {
        Intent nextScreen;
        Boolean multipleVerses = false;

        int verses = SQLDBHelperWrapper.getNumberOfVerses(getApplicationContext(), songType, songNum, song_id);
        if (verses > 1) multipleVerses = true;

        if (!Utils.isSongTypeCPM(songType) && multipleVerses) {
            nextScreen = new Intent(getApplicationContext(), PreviewVersesActivity.class);
            nextScreen.putExtra("theme", theme.toString());
            nextScreen.putExtra("disableAutoLock", disableAutoLock);
            nextScreen.putExtra("songSelectionType", Utils.SongSelectionType.ADDSEARCEDSONG.toString());
            nextScreen.putExtra("song", new SongData(songType, songNum, song_id, songName));
            Utils.LogMsg(this.getClass().toString(), "addToSongList", "passing song_id=" + String.valueOf(song_id));
        } else {

            SongData songData = new SongData(songType, songNum, song_id, songName);
            for (int i = 1; i <= verses; i++) {
                songData.addVerseWithNumber(i);
            }

            nextScreen = new Intent(getApplicationContext(), LoadSanglysView.class);
            nextScreen.putExtra("songSelectionType", Utils.SongSelectionType.ADDSEARCEDSONG.toString());
            nextScreen.putExtra("theme", theme.toString());
            nextScreen.putExtra("disableAutoLock", disableAutoLock);
            nextScreen.putExtra("songToAdd", songData);
        }
        startActivity(nextScreen);

    }

    /**
     * Colours the action bar and tints the up arrow from the current theme's ColorScheme; passing
     * true also rebuilds the options menu so its icons follow the theme.
     */
    private void applyThemeLocal(boolean invalidate) {
        Utils.LogMsg(this.getClass().toString(), "applyThemeLocal", "entered");

        // now get the colour for the theme
        ColorScheme cs = new ColorScheme(theme, getApplicationContext());
        Utils.LogMsg(this.getClass().toString(), "applyThemeLocal", "theme=" + theme.toString());

        ActionBar actionBar = null;
        try {
            actionBar = getSupportActionBar();
        } catch (NullPointerException e) {
            Utils.LogMsg(this.getClass().toString(), "applyThemeLocal", e.getMessage());
        }
        if (actionBar != null) {
            ColorDrawable colorDrawable = new ColorDrawable(cs.getActionBarBGColor());
            actionBar.setBackgroundDrawable(colorDrawable);
            // Looks up the platform's "up" view id; a positive id is taken to mean the up arrow is
            // shown and can be replaced with a tinted copy.
            int resourceId = getResources().getIdentifier("up", "id", "android");
            if (resourceId > 0) {
                // its displayed -- get the icon and change its colour
                Utils.LogMsg(this.getClass().toString(), "applyThemeLocal", "Up (back) is displayed");
                Drawable upArrow = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_white);
                upArrow.setColorFilter(cs.getActionBarFGColor(), PorterDuff.Mode.SRC_ATOP);
                actionBar.setHomeAsUpIndicator(upArrow);
            } else {
                Utils.LogMsg(this.getClass().toString(), "applyThemeLocal", "Up (back) is NOT displayed");
            }
        } else {
            Utils.LogMsg(this.getClass().toString(), "applyThemeLocal", "actionBar was null");
        }

        // Redraw the menu items as well
        if (invalidate) this.invalidateOptionsMenu();

    }

    /**
     * Builds the CPM body as lines separated by <br/> with no list markup, and refreshes songName
     * from the database as a side effect.
     */
    private String getCPMSongHTML() {
        SongItem songItem = SQLDBHelperWrapper.getLinesForSong(getApplicationContext(), songType, songNum, song_id);
        songName = SQLDBHelperWrapper.getSongName(getApplicationContext(), songType, songNum, song_id);

        String retVal = "";
        for (VerseItem v : songItem.getVerses()) {
            for (String l : v.getLines()) {
                if (l.contains("\"")) {
                    // Each double quote becomes backslash-quote so it cannot end the JavaScript
                    // string literal in setSongText; a line reading He said "yes" turns into He
                    // said \"yes\".
                    l = l.replaceAll("\"", "\\\\\"");
                }
                // The Java text \\n places a literal backslash-n in the output, which the
                // JavaScript string later reads as a newline.
                retVal += l + "<br/>\\n";
            }
        }
        return retVal;
    }

    /**
     * Same as the CPM form, but each verse is wrapped in its own <li> element, so a two-verse song
     * gives two list items holding their <br/>-separated lines.
     */
    private String getNormalSongHTML() {
        SongItem songItem = SQLDBHelperWrapper.getLinesForSong(getApplicationContext(), songType, songNum, song_id);
        songName = SQLDBHelperWrapper.getSongName(getApplicationContext(), songType, songNum, song_id);
        String retVal = "";
        for (VerseItem v : songItem.getVerses()) {
            retVal += "<li>\\n";
            for (String l : v.getLines()) {
                if (l.contains("\"")) {
                    l = l.replaceAll("\"", "\\\\\"");
                }
                retVal += l + "<br/>\\n";
            }
            retVal += "</li>\\n";
        }
        return retVal;
    }

    /**
     * Must run only once mountPath is set, because the template path is built from it; it is
     * called either directly from onCreate or from setObbStatusChanged.
     */
    private void init(boolean setUpWebView) {

        {
            Utils.LogMsg(this.getClass().toString(), "SongView", "getting webview");
            webView = (WebView) findViewById(R.id.songWebView);
            if (webView == null) {
                Utils.LogMsg(this.getClass().toString(), "init", "using this resulted in null object");
            }
        }

        Utils.LogMsg(this.getClass().toString(), "init", "enabling javascript and zoom");
        try {
            WebSettings ws = webView.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setAllowUniversalAccessFromFileURLs(true);
            ws.setBuiltInZoomControls(true);
            ws.setDisplayZoomControls(false);
            ws.setDefaultTextEncodingName("utf-8");
        } catch (Exception e) {
            Utils.LogMsg(this.getClass().toString(), "init", "EXCEPTION - " + e.getMessage());
        }
        Utils.LogMsg(this.getClass().toString(), "init", "done enabling javascript");

        WebViewClient wc = new WebViewClient() {
            @Override
            public void onLoadResource(WebView v, String url) {
                super.onLoadResource(v, url);
                Utils.LogMsg(this.getClass().toString(), "onLoadResource", "started loading resource =" + url);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                super.onPageFinished(v, url);
                Utils.LogMsg(this.getClass().toString(), "onPageFinished", "url = " + url);
                setSongName();
                setSongText();
                applyUserTheme();
                highlightKeywords();
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                super.onPageStarted(v, url, favicon);
                Utils.LogMsg(this.getClass().toString(), "onPageStarted", "started loading url = " + url);

            }

            @Override
            public void onReceivedError(WebView v, int errorCode, String description, String failingUrl) {
                Utils.LogMsg(this.getClass().toString(), "onReceivedError", description);
            }
        };

        Utils.LogMsg(this.getClass().toString(), "init", "getting datasource item");
        url_load = Utils.AppendPath(mountPath, "Templates");
        if (Utils.isSongTypeCPM(songType)) url_load = Utils.AppendPath(url_load, "Template_Song_Search_CPM_Android.html");
        else url_load = Utils.AppendPath(url_load, "Template_Song_Search_Android.html");

        url_load = "file://" + url_load;

        // htmlStr is ready before loadUrl starts, so onPageFinished can always inject it.
        htmlStr = "";
        if (!Utils.isSongTypeCPM(songType)) {
            htmlStr = getNormalSongHTML();
        } else {
            htmlStr = getCPMSongHTML();
        }

        webView.setWebViewClient(wc);
        webView.loadUrl(url_load);
    }

    /**
     * Toggles playback: any state other than playing starts a connectivity check and then plays,
     * while a playing player is paused. When WiFi-only playback is set, a mobile connection shows
     * the WiFi notice instead of playing, and having no active connection shows the no-internet
     * notice.
     */
    private void playClicked() {
        Utils.LogMsg(this.getClass().toString(), "playClicked", "play clicked");
        if (playerMel1.status != WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSPLAYING) {
            // check connection
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (isConnected) {
                if (WIFIOnlyPlayback) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        Utils.LogMsg(this.getClass().toString(), "playClicked", "starting playback");
                        playerMel1.play();
                    } else {
                        Utils.LogMsg(this.getClass().toString(), "setPlayerButtonStatus", "wifi only and no wifi so disable buttons");
                        showWIFIOnlyMsg();
                        Utils.LogMsg(this.getClass().toString(), "playClicked", "wifi playback only");
                    }
                } else {
                    Utils.LogMsg(this.getClass().toString(), "playClicked", "starting playback");
                    playerMel1.play();
                }
            } else {
                // no internet
                Utils.LogMsg(this.getClass().toString(), "setPlayerButtonStatus", "No internet connection so disable buttons");
                showNoInternetMsg();
                Utils.LogMsg(this.getClass().toString(), "playClicked", "no internet");
            }
        } else {
            Utils.LogMsg(this.getClass().toString(), "playClicked", "pausing playback");
            playerMel1.pause();
        }
    }

    /**
     * Settings come from the "SettingsFile" preferences; WiFi-only playback defaults to on, and
     * the licence key and expiry date default to empty text.
     */
    private void readUserPrefs() {

        SharedPreferences prefs = getSharedPreferences("SettingsFile", 0);

        WIFIOnlyPlayback = prefs.getBoolean("WIFIOnlyPlayback", true) ;

        // MRL licence key and expiry date
        mrlLicenseKey = prefs.getString("mrlLicenseKey", "");
        mrlExpiryDate = prefs.getString("mrlExpiryDate", "");

    }

    /**
     * With fromAdvanceSearch set, the results screen is started with CLEAR_TOP and SINGLE_TOP, so
     * an existing results screen in the back stack is brought forward and the activities above it
     * are closed, instead of a second copy being created.
     */
    private void returnToResults() {
        Intent nextScreen = null;
        if (fromAdvanceSearch) {
            nextScreen = new Intent(getApplicationContext(), AdvanceSearchResultsActivity.class);
        } else {
            // Not opened from the results screen: this screen closes and its opener shows again.
            finish();
            return;
        }
        nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(nextScreen);
    }

    /**
     * Keeps the screen on while this window is visible when disableAutoLock is true, and otherwise
     * clears that flag so the normal timeout applies.
     */
    private void setAutoLock() {

        try {
            if (disableAutoLock) {
                Utils.LogMsg(this.getClass().toString(), "disableAutoLock", "disabling auto lock");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                Utils.LogMsg(this.getClass().toString(), "disableAutoLock", "enabling auto lock");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            Utils.LogMsg(this.getClass().toString(), "setAutoLock", e.getMessage());
        }

    }

    /**
     * Maps player status to the play item: playing shows an enabled pause icon; loading shows a
     * disabled pause icon; paused, finished, not initialized and ready show an enabled play icon;
     * a missing file shows a disabled play icon and hides the item.
     */
    private void setPlayMenuItem(final MenuItem menuItem) {

        boolean visible = true;

        WebAudioPlayer.WEBAUDIOPLAYERSTATUS status = playerMel1.getPlayerStatus();
        if (status == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSPLAYING) {
            // set button image to pause button
            Utils.LogMsg(this.getClass().toString(), "setPlayerButtonStatus", "playing");
            Utils.enableMenuItemWithImage(this, menuItem, R.drawable.pause_menu, this.theme);
        } else {
            if (status == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSLOADING) {
                Utils.LogMsg(this.getClass().toString(), "setPlayerButtonStatus", "Laai...");
                Utils.disableMenuItemWithImage(this, menuItem, R.drawable.pause_menu);
            } else {
                if ((status == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSPAUSED) ||
                        (status == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSFINISHED) ||
                        (status == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSNOTINITIALIZED) ||
                        (status == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSREADYTOPLAY)) {
                    Utils.enableMenuItemWithImage(this, menuItem, R.drawable.play_menu, this.theme);
                    visible = true;
                } else {
                    if (status == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSNOFILE) {
                        Utils.disableMenuItemWithImage(this, menuItem, R.drawable.play_menu);
                        visible = false;
                    } else {
                        // An error hides the item and shows an alert; this branch returns early,
                        // so the final setVisible call is skipped.
                        if (status == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSERROR) {
                            // show a messagebox
                            Utils.disableMenuItemWithImage(this, menuItem, R.drawable.play_menu);
                            menuItem.setVisible(false);
                            Utils.showAlert(this, "Jammer!", "Die musieksnit kon nie gespeel word nie. Probeer asseblief weer oor \'n rukkie of stel ons in kennis van die probleem deur \'n e-pos te stuur aan support@app.example");

                        }
                        // visibility is left unchanged for any other status
                        return;
                    }
                }
            }
        }
        menuItem.setVisible(visible);
    }

    // escapes a value for use inside a double-quoted JavaScript string
    private static String escapeJsString(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Passes the song name to the template's setSongName function as a quoted JavaScript argument.
     */
    private void setSongName() {
        Utils.LogMsg(this.getClass().toString(), "setSongName", "injecting song text");
        final String jsFunc = "setSongName(\"" + escapeJsString(songName) + "\")";
        Utils.LogMsg(this.getClass().toString(), "setSongName", "function=" + jsFunc);
        webView.evaluateJavascript(jsFunc, null);
    }

    /**
     * htmlStr is inserted without escapeJsString because getNormalSongHTML and getCPMSongHTML have
     * already escaped its quotes.
     */
    private void setSongText() {
        Utils.LogMsg(this.getClass().toString(), "setSongText", "injecting song text");
        final String jsFunc = "setSongText(\"" + htmlStr + "\")";
        Utils.LogMsg(this.getClass().toString(), "setSongText", "function=" + jsFunc);

        webView.evaluateJavascript(jsFunc, null);

    }

    /**
     * Starts a mount only when ObbUtils reports the file as available; the result then arrives
     * through setObbStatusChanged, and in any other state nothing is mounted and init is not
     * called.
     */
    private void setupObbMount() {

        Utils.LogMsg(this.getClass().toString(), "setupObbMount", "entered");

        if (obbUtils.checkStatus() == ObbUtils.ObbState.AVAILABLE) {

            Utils.LogMsg(this.getClass().toString(), "setupOBBMount", "obb is available");
            Utils.LogMsg(this.getClass().toString(), "setupOBBMount", "obb not mounted so initiating mount");
            obbUtils.mountObb();
        }
    }

    private void showNoInternetMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Kennisgewing");
        builder.setMessage("Terugspeel van musieksnitte vereis \'n aktiewe internetverbinding. Skakel WiFi of mobiela data aan.");
        builder.setNegativeButton("Goed", null);
        builder.create().show();
    }

    /**
     * The positive button opens AppSettings with the current theme, auto-lock setting and this
     * screen's name as the parent; a changed WiFi-only value comes back through onNewIntent.
     */
    private void showWIFIOnlyMsg() {

        // ask off WiFi only
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Kennisgewing");
        builder.setMessage("Om mobiele data te beskerm word die terugspeel van musieksnitte tot WiFi beperk. Hierdie beperking kan afgeskakel word by verstellings.");
        builder.setPositiveButton("Verstellings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent nextScreen = new Intent(getApplicationContext(), AppSettings.class);
                nextScreen.putExtra("theme", theme.toString());
                nextScreen.putExtra("disableAutoLock", disableAutoLock);
                nextScreen.putExtra("parentView", "DisplaySearchedSongActivity");
                startActivity(nextScreen);
            }
        });
        builder.setNegativeButton("Beperk tot WiFi", null);
        builder.create().show();
    }

    /**
     * Calls a page function named after the theme constant, so a theme named X runs X(); the
     * template must define a function for each theme.
     */
    public void applyUserTheme() {
        Utils.LogMsg(this.getClass().toString(), "applyUserTheme", "applying user theme");
        final String jsFunc = theme.toString() + "()";
        Utils.LogMsg(this.getClass().toString(), "applyUserTheme", "function=" + jsFunc);

        webView.evaluateJavascript(jsFunc, null);

    }

    @Override
    public void getAudioPlayerStatus(WebAudioPlayer.WEBAUDIOPLAYERSTATUS status, WebAudioPlayer.MELODY melody) {
        this.invalidateOptionsMenu();
    }

    /**
     * Runs findit once per keyword in list order; an empty list highlights nothing.
     */
    public void highlightKeywords() {
        for (String key : keywords) {
            final String jsFunc = "findit(\"" + escapeJsString(key) + "\")";
            Utils.LogMsg(this.getClass().toString(), "applyUserTheme", "function=" + jsFunc);
            webView.evaluateJavascript(jsFunc, null);
        }
    }

    @Override
    public void onBackPressed() {
        Utils.LogMsg(this.getClass().toString(), "onBackPressed", "user pressed back button");
        returnToResults();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searched_song);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        }
        Intent calledBy = getIntent();

        readUserPrefs();

        songNum = calledBy.getIntExtra("songNum", -1);
        song_id = calledBy.getIntExtra("song_id", -1);
        songName = calledBy.getStringExtra("songName");
        songType = calledBy.getIntExtra("songType", -1);
        keywords = calledBy.getStringArrayListExtra("keys");
        theme = MainViewActivity.Themes.valueOf(calledBy
                .getStringExtra("theme"));
        disableAutoLock = calledBy.getBooleanExtra("disableAutoLock", false);
        fromAdvanceSearch = calledBy.getBooleanExtra("fromAdvanceSearch", false);
        // Passing true here also rebuilds the menu so it uses the theme just read.
        applyThemeLocal(true);

        // next we check OBB status
        obbUtils = ObbUtils.getInstance(getApplicationContext(), this);
        if (obbUtils.isMounted()) {
            Utils.LogMsg(this.getClass().toString(), "SongView", "obb mounted");
            mountPath = obbUtils.getMountPath();
            init(true);
        } else {
            // delay until the mounting is done
            DelayedMountTask task = new DelayedMountTask();
            task.execute();
        }

        playerMel1 = new WebAudioPlayer(this.getApplicationContext(), this, WebAudioPlayer.MELODY.MELODY1);
        // A FLAM song gets song id -1 in the player instead of its own id.
        if (songType == Utils.FLAM) {
            playerMel1.setSongID(-1);
        } else {
            playerMel1.setSongID(song_id);
        }

        // Applied after disableAutoLock has been read from the intent.
        setAutoLock();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_display_searched_song_view, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utils.LogMsg(this.getClass().toString(), "onNewIntent", "Got new intent");
        Utils.LogMsg(this.getClass().toString(), "onNewIntent", "action=" + intent.getAction());

        // Only an intent marked fromAppSettings changes WIFIOnlyPlayback; its value defaults to
        // WiFi-only when absent.
        if (intent != null) {
            try {
                if (intent.getBooleanExtra("fromAppSettings", false)) {
                    WIFIOnlyPlayback = intent.getBooleanExtra("WIFIOnlyPlayback", true);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        Utils.LogMsg(this.getClass().toString(), "onOptionsItemSelected", "got menu; id=" + String.valueOf(id));

        // The up arrow is handled here and reports the event as consumed; the add and play items
        // fall through to the superclass call.
        if (id == android.R.id.home) {
            Utils.LogMsg(this.getClass().toString(), "onOptionsItemSelected", "got back button");
            returnToResults();
            return true;

        } else

            if (id == R.id.action_add_song_to_list) {
                Utils.LogMsg(this.getClass().toString(), "onOptionsItemSelected", "should add song to list");
                addToSongList();
            } else if (id == R.id.action_play) {

                playClicked();

            }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Playback is paused whenever this screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Utils.LogMsg(this.getClass().toString(), "onPause", "MainView so playback must be stopped");
        playerMel1.pause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Utils.LogMsg(this.getClass().toString(), "onPrepareOptionsMenu", "enter");

        // The add-to-list item is always enabled, while the play item depends on player status.
        Utils.enableMenuItemWithImage(this, menu.findItem(R.id.action_add_song_to_list), this.theme);

        MenuItem playItem = menu.findItem(R.id.action_play);
        // setup the icon based on status
        setPlayMenuItem(playItem);

        // Passes false so the theme is reapplied without calling invalidateOptionsMenu, which
        // would start menu preparation over again from inside this method.
        applyThemeLocal(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        Utils.LogMsg(this.getClass().toString(), "onRestoreInstanceState", "entered");
        super.onRestoreInstanceState(savedInstanceState);

        webView.restoreState(savedInstanceState);
        disableAutoLock = savedInstanceState.getBoolean("disableAutoLock", false);
        fromAdvanceSearch = savedInstanceState.getBoolean("fromAdvanceSearch", false);

        Utils.LogMsg(this.getClass().toString(), "onRestoreInstanceState", "url post restore=" + webView.getUrl());

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        /*Save the state of the WebView.*/
        Utils.LogMsg(this.getClass().toString(), "onSaveInstanceState", "entered");
        super.onSaveInstanceState(savedInstanceState);

        // Stores the WebView history along with the flags, theme, keywords and song identifiers in
        // the same bundle.
        webView.saveState(savedInstanceState);
        savedInstanceState.putBoolean("disableAutoLock", disableAutoLock);
        savedInstanceState.putBoolean("fromAdvanceSearch", fromAdvanceSearch);
        savedInstanceState.putString("theme", theme.toString());
        savedInstanceState.putStringArrayList("keys", keywords);
        savedInstanceState.putInt("songNum", songNum);
        savedInstanceState.putInt("song_id", song_id);
        savedInstanceState.putInt("songType", songType);
    }

    @Override
    public void onStart() {
        super.onStart();

        applyThemeLocal(true);
    }

    @Override
    public void setObbStatusChanged(String mountPath, int resultCode) {
        this.mountPath = mountPath;
        if (mountPath != null && mountPath.length() > 0) {
            init(true);
        }
    }

    /**
     * Sleeps 100 milliseconds on a background thread, then calls setupObbMount from onPostExecute
     * on the main thread.
     */
    protected class DelayedMountTask extends AsyncTask<Void, Void, Void> {

        int timer = 100;

        public DelayedMountTask(){
        }

        @Override
        protected Void doInBackground(Void... params) {
            // short delay before attempting the mount
            try{
                // An interrupted sleep is ignored, and the mount attempt still runs in
                // onPostExecute.
                Thread.sleep(timer);
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            setupObbMount();
        }
    }

}
