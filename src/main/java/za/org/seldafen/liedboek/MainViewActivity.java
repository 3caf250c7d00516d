/*
 * Shows a chosen list of songs as swipeable pages, followed by one last menu page (the
 * OpgaweView), and keeps the toolbar, the page dots, the melody player and the options menu in
 * step with the page on screen. Song lists arrive through onNewIntent from the selection
 * activities and are stored in dataSource. ViewPagerAdapter then builds a FlamView or a SongView
 * for each item, depending on its song type. The settings and transpose popups write into the
 * activity's fields and push the new values to the pages already loaded. At startup the OBB
 * expansion file is checked and mounted before a songlist file that was opened from outside is
 * parsed. All state goes into the saved bundle and is read back in onCreate.
 */
package za.org.seldafen.liedboek;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.storage.OnObbStateChangeListener;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Implements three callbacks. The license checker reports through updateLicenseValidity, the OBB
 * helper through setObbStatusChanged and the melody player through getAudioPlayerStatus. Each one
 * updates state that the options menu and the pages read back.
 */
public class MainViewActivity extends BaseActivity implements MRLLicenseCheckListener, ObbUtils.MyObbListener, WebAudioPlayerListener {
    /**
     * Themes are stored by enum name through toString and valueOf, in preferences, in the saved
     * bundle and in intent extras. Renaming a constant therefore makes a stored value fail to
     * restore. readUserPrefs replaces a stored "sepia" with the default.
     */
    public enum Themes {
        blackOnWhite, whiteOnBlack, sepia, theme3, theme4, theme5, theme6
    }

    /**
     * Name of the SharedPreferences file. readUserPrefs and readMrlKeyDetails read it, and the MRL
     * notice's "do not show again" button writes to it.
     */
    public static final String PREFS_NAME = "SettingsFile";

    public static final long obbSize = 5072950L;

    private static final boolean doDebugFileLogging = false;
    public static final int obbVersion = 36;
    /**
     * Preference key. onCreate runs DeleteOldObbHelper whenever this boolean is absent or false,
     * and passes the same key to the helper.
     */
    private static final String cleanupIdentifier = "v4Cleanup";

    /**
     * Used when no theme is stored, and in place of a stored "sepia".
     */
    private static final Themes defaultTheme = Themes.theme3;

    FileLogger flogger;

    /**
     * Boxed Boolean that setAutoLock and the intent extras unbox. readUserPrefs, the bundle or the
     * settings intent must set it before those run.
     */
    private Boolean disableAutoLock;
    /**
     * Boxed like disableAutoLock. onSaveInstanceState unboxes both flags, so readUserPrefs or the
     * restore must have filled them first.
     */
    Boolean displayChords;
    Boolean displayEmptyLines;
    Boolean audioSongPageDisplayed;

    /**
     * Defaults to true in readUserPrefs and in the bundle restore. When true, playClicked refuses
     * to play on any connection other than Wi-Fi.
     */
    boolean WIFIOnlyPlayback;
    boolean mustDownload;
    boolean mustLoadXMLFle;       // Set to true if this activity has been launched by an XML songlist file so we need to process it
    /**
     * Holds the file URI from the launch intent until the OBB is mounted. loadXMLSonglistFile
     * clears it together with mustLoadXMLFle.
     */
    Uri xmlSongListURIData;

    /**
     * The ordered song pages. The pager always adds one more page after the last item, so a
     * position equal to dataSource.size() means the Opgawe page. Many methods test for that
     * position before indexing the list.
     */
    private ArrayList<DataSourceItem> dataSource;

    ViewPager pager;
    ViewPagerAdapter adapter;
    /**
     * Item of the selected page, or null on the Opgawe page. onPageSelected and the isDataSource
     * branch of onNewIntent set it; displaySongInfo and checkShowMrlNotice read it.
     */
    DataSourceItem currentItem;

    RelativeLayout container;

    /**
     * Stored independent of orientation: setScreenSize always puts the shorter side in screenWidth
     * and the longer side in screenHeight.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * View id of the page dot that is currently highlighted, or -1 when none is.
     * setupPageIndicator resets it because it removes every dot.
     */
    private int lastActivePageNum;
    private int maxIndicators;  // Maximum number of page indicators that should be displayed

    SettingsPopupWindow settingsPopupView;
    SettingsCPMPopupWindow settingsCPMPopupWindow;
    PopupWindow popupSettingWindow;
    PopupTransposeWindow popupTransposeWindow;
    boolean cpmSettingsVisible;
    /**
     * One "a popup is open" flag shared by the settings, CPM settings and transpose popups. It is
     * set when a popup opens and cleared 500 ms after the popup is dismissed, which lets the
     * opening methods ignore the tap that closed a popup.
     */
    boolean popupWindowVisible;

    MRLLicenseChecker mrlLicenseChecker;
    String mrlLicenseKey;
    String mrlExpiryDate;
    /**
     * Whether the CPM license is valid. Only updateLicenseValidity, the settings-return intent and
     * the saved bundle set it. It is passed to FlamView pages and gates transposing in
     * onPrepareOptionsMenu.
     */
    boolean mrlLicenseValid;
    /**
     * readUserPrefs loads mrlNoticeDismissed from preferences, and the notice's negative button
     * saves it there. mrlNoticeTempDismissed lives only in memory and is reset on a fresh start.
     */
    boolean mrlNoticeDismissed;        // User have dismissed the MRL key warning for CPM songs
    boolean mrlNoticeTempDismissed;    // The MRL key warning for CPM songs has been dismissed with "OK" during this run

    // Settings data
    private String font;
    private String fontSize;
    private String textAlignment;
    private String cpmFontSize;
    protected Themes theme;

    /**
     * Holds the page dots. Each dot is an ImageView whose view id is its index, starting at 0.
     */
    private LinearLayout pageIndicator;

    /**
     * One melody player shared by all pages. Each page change points it at a new song with
     * setSongID instead of creating a new player.
     */
    private WebAudioPlayer playerMel1;

    Context mContext;

    /**
     * The pending task that will clear popupWindowVisible. It is kept so the popup methods can
     * cancel it.
     */
    DelayedSetSettingVisibleFalse delayedSetSettingVisibleFalse;

    private MenuItem itemSettings;
    private MenuItem itemTranspose;
    private MenuItem itemPlay;

    boolean displaySongInfo;    // Tells whether songinfo should be enabled or not for this page

    // Object to download/mount the OBB file
    ObbUtils obbUtils;

    /**
     * Forwards to playClicked, the same path the play menu item takes.
     */
    View.OnClickListener b_playMel1OnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            playClicked();
        }
    };

    /**
     * WebAudioPlayer callback. The status and melody arguments are not read; the menu rebuild
     * makes onPrepareOptionsMenu call setPlayMenuItem, which asks the player for its current
     * status.
     */
    public void getAudioPlayerStatus(WebAudioPlayer.WEBAUDIOPLAYERSTATUS status, WebAudioPlayer.MELODY melody)
    {
        // Menu items is tied to button status -> invalidate menu to force a refresh
        this.invalidateOptionsMenu();
    }

    /**
     * Builds the views, then either starts fresh from preferences or restores the bundle written
     * by onSaveInstanceState. It then applies the screen-lock and theme settings, records any
     * songlist file in the launch intent and finally checks the OBB. That check decides when the
     * file is processed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Utils.LogMsg(this.getClass().toString(), "onCreate", "initializing");

        setContentView(R.layout.activity_main);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Dialogs and database helpers use mContext when they need the activity itself rather than
        // the application context.
        this.mContext = this;

        // Setup audio player for Melody 1
        playerMel1 = new WebAudioPlayer(getApplicationContext(), this, WebAudioPlayer.MELODY.MELODY1);
        // Initialise as page 1 -> opgawe
        audioSongPageDisplayed = false;
        // Initialise as opgawe view
        displaySongInfo = false;
        // Apply listeners
        pager = (ViewPager) findViewById(R.id.pager);
        // PagerListener updates the player, the menu, the dots and the song info flag each time a
        // new page is selected.
        pager.addOnPageChangeListener(PagerListener);
        pageIndicator = (LinearLayout) findViewById(R.id.pageIndicator);

        container = (RelativeLayout) findViewById(R.id.container);

        // Must run before setupPageIndicator, which divides the stored width by the width of a
        // dot.
        setScreenSize();

        // A null bundle means a fresh start. Settings come from preferences, and the pager starts
        // with an empty data source, so its only page is the Opgawe page at position 0.
        if (savedInstanceState == null)
        {
            Utils.LogMsg(this.getClass().toString(), "onCreate", "savedInstance NULL");
            // Check if cleanup have been done
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            Boolean cleanupPerformed = settings.getBoolean(cleanupIdentifier, false);

            // Get user settings
            readUserPrefs();

            mrlNoticeTempDismissed = false;

            // The cleanup runs whenever the cleanupIdentifier preference is not true. Nothing in
            // this activity sets that preference.
            if (!cleanupPerformed)
            {
                // Delete old files
                DeleteOldObbHelper deleteOldObbHelper = new DeleteOldObbHelper(getApplicationContext(), 35, cleanupIdentifier);
                deleteOldObbHelper.doCleanup();
            }
            else
                Utils.LogMsg(this.getClass().toString(), "onCreate", "no need to perform cleanup");

            // Set initial values of variables
            this.popupWindowVisible = false;

            this.lastActivePageNum = -1;
            this.mustDownload = false;
            this.maxIndicators = -1;
            this.dataSource = new ArrayList<>();
            this.adapter = new ViewPagerAdapter(getApplicationContext());

            // Must come after dataSource and maxIndicators are set, because setupPageIndicator
            // reads both. With an empty data source it draws a single dot.
            setupPageIndicator();
            pager.setAdapter(adapter);
            // Position 0 equals dataSource.size() at this point, so both calls treat it as the
            // Opgawe page: audio stops and the home icon turns grey.
            setAudioPlayerState(0);
            setMenuState(0);
        }
        else
        {
            // Reads back every value onSaveInstanceState wrote, under the same keys. Any exception
            // sends control to the catch, which falls back to an empty data source and to
            // preferences.
            int currentPage = 0;
            try
            {
                Utils.LogMsg(this.getClass().toString(), "onCreate", "savedInstance NOT NULL");
                this.lastActivePageNum = savedInstanceState.getInt("lastActivePageNum");
                this.mustDownload = savedInstanceState.getBoolean("mustDownload");
                this.font = savedInstanceState.getString("font");
                this.fontSize = savedInstanceState.getString("fontSize");
                this.textAlignment = savedInstanceState.getString("textAlignment");
                // valueOf throws on a null or unknown name, and that also sends control to the
                // catch below.
                this.theme = Themes.valueOf(savedInstanceState.getString("theme"));
                this.popupWindowVisible = savedInstanceState.getBoolean("popupWindowVisible");

                // The defaults used here (false, true, false) match the defaults in readUserPrefs.
                this.disableAutoLock = savedInstanceState.getBoolean("disableAutoLock", false);

                // Do not play audio unless on WIFI
                this.WIFIOnlyPlayback = savedInstanceState.getBoolean("WIFIOnlyPlayback", true);

                this.mrlLicenseValid = savedInstanceState.getBoolean("mrlLicenseValid", false);
                this.mrlLicenseKey = savedInstanceState.getString("mrlLicenseKey");

                this.cpmFontSize = savedInstanceState.getString("cpmFontSize");
                this.displayChords = savedInstanceState.getBoolean("displayChords");
                this.displayEmptyLines = savedInstanceState.getBoolean("displayEmptyLines");

                currentPage = savedInstanceState.getInt("currentPage");

                Utils.LogMsg(this.getClass().toString(), "onCreate", "reading savedInstance datasource parcel");
                this.dataSource = savedInstanceState.getParcelableArrayList("dataSource");

                Utils.LogMsg(this.getClass().toString(), "onCreate", "done reading savedInstance datasource parcel");

                // Check for exception items in data source
                Utils.LogMsg(this.getClass().toString(), "onCreate", "checking if datasource contains exception items");
                // Walks backwards so that removing an item does not shift indices not yet visited.
                // Example: with exception items at 1 and 3, item 3 is removed first and index 1
                // still points at the right item.
                for (int i = this.dataSource.size()-1; i >= 0; i--)
                {
                    if (this.dataSource.get(i).type == DataSourceItem.DatasourceItemType.EXCEPTIONITEM)
                    {
                        this.dataSource.remove(i);
                        Utils.LogMsg(this.getClass().toString(), "onCreate", "EXCEPTION -> removed exception item in datasource at index = " + String.valueOf(i));
                    }
                }
                // Done with checking for exceptions items
                Utils.LogMsg(this.getClass().toString(), "onCreate", "done checking if datasource contains exception items");
            }
            catch (Exception e)
            {
                // Restoring failed, so start with an empty data source
                this.dataSource = new ArrayList<>();
                // Set to 0 only on this failure path; setupPageIndicator below sets it back to -1
                // in either case.
                this.lastActivePageNum = 0;

                // Read the user settings from the preferences file
                // since they could not be restored
                this.readUserPrefs();
                Utils.LogMsg(this.getClass().toString(), "onCreate", "saved instance but reading data source crashed...");
                currentPage = 0;
            }

            // Reset to -1 so that setupPageIndicator recomputes the dot count from the current
            // screen.
            this.maxIndicators = -1;

            if (this.dataSource == null)
            {
                Utils.LogMsg(this.getClass().toString(), "onCreate", "data source is null after restore");
            }
            else
            {
                Utils.LogMsg(this.getClass().toString(), "onCreate", "data source has " + String.valueOf(this.dataSource.size()) + " items after restore");
            }

            Utils.LogMsg(this.getClass().toString(), "onCreate", "creating adapter");
            this.adapter = new ViewPagerAdapter(getApplicationContext());

            Utils.LogMsg(this.getClass().toString(), "onCreate", "assigning adapter");

            setupPageIndicator();
            pager.setAdapter(adapter);
            // The state that depends on the page is set directly for the restored page, rather
            // than waiting for a page-change callback.
            pager.setCurrentItem(currentPage);
            Utils.LogMsg(this.getClass().toString(), "onCreate", "setup page indicator");
            setAudioPlayerState(currentPage);

            // setupPageIndicator has just reset lastActivePageNum to -1, so this call only
            // highlights a dot and has nothing to clear.
            setPageIndictor(currentPage);
            setMenuState(currentPage);
        }

        // Applies the disableAutoLock value from whichever branch ran above to the window.
        setAutoLock();

        applyThemeLocal();

        // Starts the one-second delayed menu rebuild in DelayedOptionsMenuRefresh.
        new DelayedOptionsMenuRefresh().execute();

        // Check if have been opened with a XML file so we should parse it
        mustLoadXMLFle = false;
        // If the launch intent has no action, getAction() returns null. The resulting exception is
        // caught and logged, and mustLoadXMLFle stays false.
        try
        {
            Intent receivedIntent = getIntent();

            if (receivedIntent.getAction().equals(Intent.ACTION_VIEW) || receivedIntent.getAction().equals(Intent.ACTION_EDIT))
            {
                Utils.LogMsg(this.getClass().toString(), "onCreate", "XML songlist file was opened so should parse");
                // The file is not parsed yet. setupOBBMount or setObbStatusChanged calls
                // loadXMLSonglistFile once the OBB is mounted and this flag is set.
                mustLoadXMLFle = true;
                xmlSongListURIData = receivedIntent.getData();
            }
        }
        catch (Exception e)
        {
            Utils.LogMsg(this.getClass().toString(), "onCreate", "Exception checking if songlist; " + e.getMessage());
        }

        // Registers this activity as the ObbUtils listener. That is how setObbStatusChanged is
        // reached after a mount that finishes later.
        this.obbUtils = ObbUtils.getInstance(getApplicationContext(), this);

        // Passing true lets a missing OBB set mustDownload, so that onStart, which runs after
        // onCreate, asks the user to download it.
        this.setupOBBMount(true);
    }

    /**
     * Only keeps references to the settings and transpose items. onPrepareOptionsMenu looks them
     * up again and sets the state of every item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_view_activity_actions, menu);

        super.onCreateOptionsMenu(menu);

        this.itemSettings = menu.findItem(R.id.action_text_settings);
        this.itemTranspose = menu.findItem(R.id.action_transpose);

        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Utils.LogMsg(this.getClass().toString(), "onDestroy", "destroying activity");
    }

    /**
     * Dispatches on boolean extras in a fixed order, so the first true flag wins and any later
     * flag in the same intent is ignored. The last branch handles a songlist file opened while
     * this activity already exists, and parses it immediately instead of waiting for the OBB
     * check.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Catch the intent returned from OpgaweView or AgterwerkViewActivity
        Utils.LogMsg(this.getClass().toString(), "onNewIntent", "Got new intent");
        Utils.LogMsg(this.getClass().toString(), "onNewIntent", "action=" + intent.getAction());

        try
        {
            if (intent != null)
            {
                if (intent.getBooleanExtra("Cancel", false))
                {
                    // User cancelled popup -> do nothing
                    Utils.LogMsg("MainViewActivity", "onNewIntent", "popup cancelled");
                }
                else if (intent.getBooleanExtra("FromDownload", false))
                {
                    Utils.LogMsg("MainViewActivity", "onNewIntent", "from download");
                    // Clears the pending download prompt and checks the OBB again with false. If
                    // the file is still missing, the adapter is simply attached instead of asking
                    // again.
                    this.mustDownload = false;
                    setupOBBMount(false);
                }
                else if (intent.getBooleanExtra("fromAgterwerk", false))
                {
                    Utils.LogMsg("MainViewActivity", "onNewIntent", "from Agterwerk");
                    // The theme arrives as an enum name string, the same form the launch helpers
                    // write.
                    Themes newTheme = Themes.valueOf(intent.getStringExtra("theme"));
                    if (newTheme != this.theme)
                    {
                        // Apply new theme
                        this.theme = newTheme;

                        // Both the loaded pages and the toolbar are restyled, so they switch to
                        // the new theme together.
                        updatePagerViews();
                        applyThemeLocal();
                    }
                }
                else if (intent.getBooleanExtra("fromAppSettings", false))
                {
                    Utils.LogMsg(this.getClass().toString(), "onNewIntent", "from Appsetting");

                    this.disableAutoLock = intent.getBooleanExtra("disableAutoLock", false);

                    this.WIFIOnlyPlayback = intent.getBooleanExtra("WIFIOnlyPlayback", true);

                    Utils.LogMsg(this.getClass().toString(), "onNewIntent", "disableAutoLock=" + this.disableAutoLock);
                    Utils.LogMsg(this.getClass().toString(), "onNewIntent", "WIFIOnlyPlayback=" + String.valueOf(this.WIFIOnlyPlayback));

                    // Get details of MRL validity
                    this.mrlLicenseKey = intent.getStringExtra("mrlLicenseKey");
                    this.mrlExpiryDate = intent.getStringExtra("mrlExpiryDate");

                    // Key, expiry and validity are taken from the settings screen's result and
                    // replace the current values without a new license check.
                    this.mrlLicenseValid = intent.getBooleanExtra("mrlLicenseValid", false);

                    // Refresh the pages
                    updatePagerViews();

                    // Apply settings where relevant;
                    setAutoLock();

                }
                else if (intent.getBooleanExtra("doNothing", false))
                {
                    // Re-reading preferences picks up settings changed in the other activity. The
                    // license is then checked again without forcing.
                    Utils.LogMsg("MainViewActivity", "onNewIntent", "doNothing");
                    // Do nothing.. Just update settings and return user to previous view
                    readUserPrefs();
                    checkMrlLicense(false);
                }
                else if (intent.getBooleanExtra("fromSonglistLoaderActivity", false))
                {
                    Utils.LogMsg(this.getClass().toString(), "onNewIntent", "from xml songlistloader");

                    // The songlist parsed by the loader activity is passed on to
                    // SanglysViewActivity instead of being shown here.
                    SonglistDatasource songlistDatasource = intent.getParcelableExtra("songListDatasource");

                    if (songlistDatasource != null)
                    {
                        Utils.LogMsg(this.getClass().toString(), "onNewIntent", "have vaid datasource should go to sanglysview");

                        // Open Sanglys with SongListDatasource
                        this.openSanglysDialog(songlistDatasource);
                    }
                    else
                    {
                        Utils.LogMsg(this.getClass().toString(), "onNewIntent", "Datasource NULL so stay in main view");
                    }
                }
                else if (intent.getBooleanExtra("isDataSource", false))
                {
                    // Replaces the pages with the list a selection activity sent back, and selects
                    // its first song. The list must hold at least one item, because
                    // dataSource.get(0) follows without a check.
                    if (this.dataSource != null)
                    {
                        this.dataSource.clear();
                    }

                    readUserPrefs();
                    checkMrlLicense(false);

                    // Got datasource back - apply it
                    Utils.LogMsg("MainViewActivity", "onNewIntent", "got datasource");
                    this.dataSource = intent.getParcelableArrayListExtra("dataSource");

                    Utils.LogMsg("MainViewActivity", "onNewIntent", "datasource num items = " + Integer.toString(this.dataSource.size()));

                    // Because getItemPosition returns POSITION_NONE, this makes the pager discard
                    // and rebuild every loaded page for the new list.
                    adapter.notifyDataSetChanged();

                    Utils.LogMsg(this.getClass().toString(), "onNewIntent", "set first page as current item");
                    // Order matters here. setAudioPlayerState and setPageIndictor index the new
                    // list, and setupPageIndicator must run before setPageIndictor because it
                    // recreates the dots and resets lastActivePageNum.
                    pager.setCurrentItem(0);

                    Utils.LogMsg(this.getClass().toString(), "onNewIntent", "setup page indicator");
                    setAudioPlayerState(0);
                    setupPageIndicator();
                    setPageIndictor(0);
                    setMenuState(0);
                    this.currentItem = this.dataSource.get(0);
                    checkSongInfo(0);
                    // Shows the MRL notice if the first page is a type 4 song and the license is
                    // not valid.
                    checkShowMrlNotice();

                    invalidateOptionsMenu();

                    // A second, delayed menu rebuild on top of the immediate invalidateOptionsMenu
                    // above.
                    new DelayedOptionsMenuRefresh().execute();
                }
                else if (intent.getAction().equals(Intent.ACTION_VIEW) || intent.getAction().equals(Intent.ACTION_EDIT))
                {
                    Utils.LogMsg(this.getClass().toString(), "onNewIntent", "XML songlist file was opened so should parse");
                    this.loadXMLSonglistFile(intent.getData());
                }
            }
        }
        catch (Exception e)
        {
            Utils.showAlert(this, "ERROR", "Exception receiving intent back to MainView\n" + e.getMessage());
        }
    }

    /**
     * The settings item opens the CPM popup on CPM song pages and the plain popup everywhere else.
     * The transpose, play and song info items act and then fall through to the superclass. The
     * home button jumps to the Opgawe page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_text_settings)
        {
            Utils.LogMsg("MainViewActivity", "onOptionsItemSelected", "clicked text settings");

            // Both popups are anchored to the toolbar view of the tapped item, which is found by
            // its menu id.
            View item_view = findViewById(R.id.action_text_settings);

            if (Utils.isSongTypeCPM(this.getContentType()))
                this.displayCPMSettings(item_view);
            else
                this.displaySettings(item_view);

            return true;
        }
        else if (id == R.id.action_transpose)
        {
            this.displayTransposePopup(findViewById(R.id.action_transpose));
        }
        else if (id == R.id.action_play)
        {
            this.playClicked();
        }
        // Show the song info for the current song
        else if (id == R.id.action_song_info)
        {
            displaySongInfo();
        }
        // Somebody clicked the navigation drawer type menu up arrow
        else if (id == android.R.id.home)
        {
            if (this.dataSource == null)
                return true;

            // We are already on the OpgaweView
            if (pager.getCurrentItem() == this.dataSource.size())
                return true;

            // Example: with three songs the song pages are 0 to 2 and the Opgawe page is 3, so
            // this jumps to page 3.
            pager.setCurrentItem(this.dataSource.size());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles playback. A playing player is paused. Otherwise playback starts only on an active
     * connection, and only on Wi-Fi when WIFIOnlyPlayback is set. Each blocked case shows its own
     * dialog instead of playing.
     */
    private void playClicked()
    {
        Utils.LogMsg(this.getClass().toString(), "playClicked", "play clicked");

        if (this.playerMel1.status == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSPLAYING)
        {
            Utils.LogMsg(this.getClass().toString(), "playClicked", "pausing playback");
            this.playerMel1.pause();
        }
        else
        {
            // Check if we should disable audio
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // Example: with WIFIOnlyPlayback true on mobile data, the Wi-Fi-only dialog appears.
            // With it false on mobile data, the song plays. With no active network, the
            // no-internet dialog appears.
            if (activeNetwork != null && activeNetwork.isConnected())
            {
                // Connected, but playback may be restricted to WiFi
                if (this.WIFIOnlyPlayback && activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)
                {
                    // Not on WiFi while playback is restricted to WiFi
                    Utils.LogMsg(this.getClass().toString(), "setPlayerButtonStatus", "wifi only and no wifi so disable buttons");
                    showWIFIOnlyMsg();
                    Utils.LogMsg(this.getClass().toString(), "playClicked", "wifi playback only");
                }
                else
                {
                    // Either on wifi, or allowing on data; Either way it is current selection to play audio
                    Utils.LogMsg(this.getClass().toString(), "playClicked", "starting playback");
                    this.playerMel1.play();
                }
            }
            else
            {
                // No active connection so ask user to switch on data or WiFi
                Utils.LogMsg(this.getClass().toString(), "setPlayerButtonStatus", "No internet connection so disable buttons");
                showNoInternetMsg();
                Utils.LogMsg(this.getClass().toString(), "playClicked", "no internet");
            }
        }
    }

    /**
     * Pauses playback when the activity leaves the foreground. It also removes the call listener
     * that onResume registers, so the two calls stay paired.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        Utils.LogMsg(this.getClass().toString(), "onPause", "MainView so playback must be stopped");
        this.playerMel1.pause();

        Utils.LogMsg(this.getClass().toString(), "onPause", "Will remove telephony manager subscription");
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null)
            telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Runs on every invalidateOptionsMenu and sets each item from the current fields. Song info
     * follows displaySongInfo, which checkSongInfo sets. Play follows audioSongPageDisplayed and
     * the player's status. Transpose follows the song type and the license.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        Utils.LogMsg(this.getClass().toString(), "onPrepareOptionsMenu", "enter");

        itemSettings = menu.findItem(R.id.action_text_settings);
        itemTranspose = menu.findItem(R.id.action_transpose);

        itemPlay = menu.findItem(R.id.action_play);

        // Set icons for songInfo
        MenuItem songInfo = menu.findItem(R.id.action_song_info);

        songInfo.setEnabled(displaySongInfo);
        songInfo.setVisible(displaySongInfo);

        if (displaySongInfo)
            Utils.enableMenuItemWithImage(this, songInfo, this.theme);

        setPlayMenuItem(this.itemPlay);

        Utils.LogMsg(this.getClass().toString(), "onPrepareOptionsMenu", "enabling; theme=" + this.theme.toString());

        int currentSongType = this.getContentType();
        Utils.LogMsg(this.getClass().toString(), "onPrepareOptionsMenu", "CONTENT TYPE = " + String.valueOf(currentSongType));

        Utils.LogMsg(this.getClass().toString(), "onPrepareOptionsMenu", "styling transpose");

        // Allow transposing of CPM songs with a valid MRL license, and always of song type 5
        boolean canTranspose = this.mrlLicenseValid && Utils.isSongTypeCPM(currentSongType) || (currentSongType == 5);

        // && binds tighter than ||, so canTranspose is (license valid and CPM type) or (type 5).
        // Type 5 is therefore enabled whatever the license state.
        if (canTranspose)
        {
            itemTranspose.setVisible(true);
            Utils.enableMenuItemWithImage(this, itemTranspose, this.theme);
        }
        else
        {
            itemTranspose.setVisible(true);
            Utils.disableMenuItemWithImage(itemTranspose);
        }

        // Visibility is decided here, last, and depends only on whether the song is CPM. The block
        // above only chooses between enabled and disabled styling.
        if (Utils.isSongTypeCPM(currentSongType))
            itemTranspose.setVisible(true);
        else
            itemTranspose.setVisible(false);

        Utils.LogMsg(this.getClass().toString(), "onPrepareOptionsMenu", "styling settings");
        itemSettings.setVisible(true);
        itemSettings.setEnabled(true);

        // enableTextMenuItem reports success as a boolean, which is only logged.
        if (!Utils.enableTextMenuItem(this, itemSettings, this.theme))
            Utils.LogMsg(this.getClass().toString(), "onPrepareOptionsMenu", "STYLE FAILED SETTING");
        else
            Utils.LogMsg(this.getClass().toString(), "onPrepareOptionsMenu", "settings styled successfully");

        return true;
    }

    // Returns the song type of the current page, or -1 for the OpgaweView
    private int getContentType()
    {
        // Example: with two items, page 1 returns the songType of dataSource.get(1), and page 2,
        // the Opgawe page, returns -1. A null data source also gives -1.
        if (this.dataSource == null)
            return -1;

        int current_position = pager.getCurrentItem();

        // Not on a real view
        if (current_position == this.dataSource.size())
        {
            // We displaying OpgaweView -> do noting
            Utils.LogMsg(this.getClass().toString(), "getContentType", "opgaweview");
            return -1;
        }
        else
        {
            DataSourceItem dsi = this.dataSource.get(current_position);
            Utils.LogMsg(this.getClass().toString(), "getContentType", "content view with type = " + String.valueOf(dsi.songType));
            return dsi.songType;
        }
    }

    /**
     * Empty override that does not call the superclass. Nothing is restored here; all state,
     * including the page, is read back in onCreate from the same bundle.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    }

    /**
     * Reads the whole file into one string, line by line, joining lines with "\n" whatever the
     * original line endings were. Only content and file URIs are read. Any other scheme or a read
     * failure gives an empty string, and a null input stream gives null.
     */
    private String loadSonglistURI(Uri dataFile)
    {
        Utils.LogMsg(this.getClass().toString(), "loadSonglistURI", "scheme=" + dataFile.getScheme());
        Utils.LogMsg(this.getClass().toString(), "loadSonglistURI", "path=" + dataFile.getPath());
        Utils.LogMsg(this.getClass().toString(), "loadSonglistURI", "toString=" + dataFile.toString());
        Utils.LogMsg(this.getClass().toString(), "loadSonglistURI", "query=" + dataFile.getQuery());

        String dataXML = "";

        if (ContentResolver.SCHEME_CONTENT.equals(dataFile.getScheme()) || ContentResolver.SCHEME_FILE.equals(dataFile.getScheme()))
        {
            // Try load data
            try
            {
                InputStream is;

                is = getContentResolver().openInputStream(dataFile);

                if (is == null)
                {
                    Utils.LogMsg(this.getClass().toString(), "loadSonglistURI", "input stream from uri is null");
                    return null;
                }

                StringBuffer data = new StringBuffer();
                String str;

                // An InputStreamReader built without a charset uses the platform default.
                BufferedReader buffy = new BufferedReader(new InputStreamReader(is));

                Utils.LogMsg(this.getClass().toString(), "loadSonglistURI", "opening buffered reader");
                while ((str = buffy.readLine()) != null)
                {
                    Utils.LogMsg(this.getClass().toString(), "loadSonglistURI", "str=" + str);
                    data.append(str + "\n");
                }

                is.close();

                dataXML = data.toString();
            }
            catch (Exception e)
            {
                Utils.LogMsg(this.getClass().toString(), "loadSonglistURI", "EXCEPTION=" + e.getMessage());
            }
        }
        Utils.LogMsg(this.getClass().toString(), "loadSonglistURI", "xml=\n" + dataXML);
        return dataXML;
    }

    /**
     * Clears the pending flags first, so the file is handled once even if parsing fails. A null
     * parse result ends silently. A null after validation against the song database shows the
     * incompatibility notice, and any exception shows the invalid-format dialog.
     */
    private void loadXMLSonglistFile(Uri dataFile)
    {
        mustLoadXMLFle = false;
        xmlSongListURIData = null;

        if (dataFile != null)
        {
            this.getIntent().setData(null);

            // Try load data
            try
            {
                Utils.LogMsg(this.getClass().toString(), "loadXMLSonglistFile", "calling load data");

                String xmlData = loadSonglistURI(dataFile);
                SonglistDatasource sd = XMLSonglistHelper.processXMLSonglist(getApplicationContext(), xmlData);

                if (sd != null)
                {
                    // Check the songlist against the song database
                    SQLDBHelper.getInstance(this);

                    // The getInstance call just above discards its result; only the call itself is
                    // needed before this validation. A null result here means the list does not
                    // match the current database.
                    sd = SQLDBHelperWrapper.validateSongListDatasource(this.mContext, sd);

                    if (sd != null)
                    {
                        this.openSanglysDialog(sd);
                        // Have valid data
                        Utils.LogMsg(this.getClass().toString(), "loadXMLSonglistFile", "datasource valid");
                    }
                    else
                    {
                        Utils.showAlert(MainViewActivity.this, "Kennisgewing", "Die sanglys is nie versoenbaar met die huidige weergawe van die lied databasis nie. Laai asb. die nuutste weergawe van die Liedboek applikasie en probeer weer.");
                    }
                }
            }
            catch (Exception e)
            {
                this.informUserInvalidData();
            }
        }
        else
        {
            Utils.LogMsg(this.getClass().toString(), "loadXMLSonglistFile", "data was NULL");
        }
    }

    /**
     * A single-button notice shown when the chosen file cannot be parsed as a songlist.
     */
    private void informUserInvalidData()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainViewActivity.this);
        builder.setTitle("Kennisgewing");
        builder.setMessage("Die gekose datale\u00ear is nie in 'n geldige formaat nie");
        builder.setPositiveButton("Goed", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Example: a landscape reading of 1920×1080 stores screenWidth 1080 and screenHeight 1920, the
     * same values as a portrait reading of 1080×1920.
     */
    private void setScreenSize()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Always treat large width as height
        if (displayMetrics.widthPixels > displayMetrics.heightPixels)
        {
            this.screenHeight = displayMetrics.widthPixels;
            this.screenWidth = displayMetrics.heightPixels;
        }
        else // Treat small width as width
        {
            this.screenHeight = displayMetrics.heightPixels;
            this.screenWidth = displayMetrics.widthPixels;
        }

        Utils.LogMsg(this.getClass().toString(), "setScreenSize", "height = " + displayMetrics.heightPixels + "; width = " + displayMetrics.widthPixels);
    }

    /**
     * Opens the transpose popup only when the current page's view is a FlamView. The popup starts
     * with that view's original key, current key and song id. The view is found by the tag the
     * adapter gave it, which is its position.
     */
    private void displayTransposePopup(View transpose_view)
    {
        // If a popup was dismissed less than 500 ms ago, the dismiss task is still running. It is
        // cancelled, the flag is cleared and nothing opens, so the tap that closed the popup on
        // the menu icon does not reopen it. While the flag is set, the method returns here
        // whenever a task object exists.
        if (this.popupWindowVisible)
        {
            // Have opened a transpose option menu so block and cancel any scheduled hide of the popup
            if (this.delayedSetSettingVisibleFalse != null)
            {
                if (this.delayedSetSettingVisibleFalse.getStatus() == AsyncTask.Status.RUNNING)
                {
                    this.delayedSetSettingVisibleFalse.cancel(true);
                    this.popupWindowVisible = false;
                }

                return;
            }
        }

        int current_position = pager.getCurrentItem();

        // Only logs the page type. The decision below is based on the class of the page's view.
        if (this.dataSource.size() == 0 || current_position == this.dataSource.size())
        {
            // We displaying OpgaweView -> do noting
            Utils.LogMsg(this.getClass().toString(), "displayTransposePopup", "datasource says opgawe");
        }
        else
        {
            DataSourceItem dsi = this.dataSource.get(current_position);
            Utils.LogMsg(this.getClass().toString(), "displayTransposePopup", "datasource says type=" + String.valueOf(dsi.songType));
        }

        View pageView = pager.findViewWithTag(pager.getCurrentItem());
        if (pageView.getClass() == FlamView.class)
        {
            Utils.LogMsg(this.getClass().toString(), "displayTransposePopup", "tag says is Flam");
            FlamView cpmView = (FlamView) pageView;
            Utils.LogMsg(this.getClass().toString(), "displayTransposePopup", "original key=" + cpmView.originalKey + " currentKey=" + cpmView.currentKey);

            // transposePopupListener receives the chosen key and the dismissal.
            this.popupTransposeWindow = new PopupTransposeWindow(this.getApplicationContext(), this.transposePopupListener, this.theme, cpmView.originalKey, cpmView.currentKey, cpmView.getSongID());

            this.popupTransposeWindow.setOutsideTouchable(true);
            // The flag is set before the popup shows, so that the dismissal path can clear it
            // later.
            this.popupWindowVisible = true;
            this.popupTransposeWindow.showAsDropDown(transpose_view);
        }
        else
        {
            Utils.LogMsg(this.getClass().toString(), "displayTransposePopup", "Not a CPM song; class=" + pageView.getClass().toString());
        }
    }

    /**
     * Opens the text settings popup with the current font, size, alignment and theme. songView is
     * true only when the current page holds a SONG item. Changes come back through listener.
     */
    private void displaySettings(View setting_view)
    {
        // Same dismissal guard as in displayTransposePopup.
        if (this.popupWindowVisible)
        {
            // Have opened a setting option menu so block and cancel any scheduled hide of the popup
            if (this.delayedSetSettingVisibleFalse != null)
            {
                if (this.delayedSetSettingVisibleFalse.getStatus() == AsyncTask.Status.RUNNING)
                {
                    this.delayedSetSettingVisibleFalse.cancel(true);
                    this.popupWindowVisible = false;
                }

                return;
            }
        }

        try
        {
            // Get content type so only available options are
            // displayed in popup
            boolean songView = false;
            int currentPosition = this.pager.getCurrentItem();

            if (currentPosition < this.dataSource.size() && this.dataSource.get(currentPosition).type == DataSourceItem.DatasourceItemType.SONG)
            {
                Utils.LogMsg(this.getClass().toString(), "displaySettings", "is a song view so enable all options");
                songView = true;
            }

            this.settingsPopupView = new SettingsPopupWindow(this.getApplicationContext(), this.listener, this.theme, this.font, this.fontSize, this.textAlignment, songView);
            // Set outside touchable as true so we always get a dismiss listener triggered
            this.settingsPopupView.setOutsideTouchable(true);
            this.popupWindowVisible = true;
            this.settingsPopupView.showAsDropDown(setting_view);
        }
        catch (Exception e)
        {
            Utils.LogMsg(this.getClass().toString(), "displaySettings", "ERROR showing settings dropdown - " + e.getMessage() );
        }
    }

    /**
     * The CPM version of displaySettings. It passes cpmFontSize, the license flag and the song
     * type instead of the text size and alignment, and shares the same guard and listener.
     */
    private void displayCPMSettings(View setting_view)
    {
        if (this.popupWindowVisible)
        {
            // Have opened a setting option menu so block and cancel any scheduled hide of the popup
            if (this.delayedSetSettingVisibleFalse != null)
            {
                if (this.delayedSetSettingVisibleFalse.getStatus() == AsyncTask.Status.RUNNING)
                {
                    this.delayedSetSettingVisibleFalse.cancel(true);
                    this.popupWindowVisible = false;
                }

                return;
            }
        }

        try
        {
            this.settingsCPMPopupWindow = new SettingsCPMPopupWindow(this.getApplicationContext(), this.listener, this.theme, this.font, this.cpmFontSize, this.mrlLicenseValid, this.getContentType());
            // Set outside touchable as true so we always get a dismiss listener triggered
            this.settingsCPMPopupWindow.setOutsideTouchable(true);
            this.popupWindowVisible = true;
            this.settingsCPMPopupWindow.showAsDropDown(setting_view);

        } catch (Exception e)
        {
            Utils.LogMsg(this.getClass().toString(), "displaySettings", "ERROR showing settings dropdown - " + e.getMessage());
        }
    }

    /**
     * Opens the song info activity for the current item and passes the display settings along with
     * it. Nothing happens on the Opgawe page, where currentItem is null.
     */
    private void displaySongInfo()
    {
        // Song info is only shown for song type 4
        if (this.currentItem != null && this.currentItem.songType == Utils.FLAM)
        {
            Intent songInfoIntent = new Intent(getApplicationContext(), CPMSongInfoAvtivity.class);
            songInfoIntent.putExtra("theme", this.theme.toString());
            songInfoIntent.putExtra("disableAutoLock", this.disableAutoLock);
            songInfoIntent.putExtra("songID", this.currentItem.song_id);
            songInfoIntent.putExtra("songNum", this.currentItem.songNum);
            songInfoIntent.putExtra("songName", this.currentItem.songName);
            songInfoIntent.putExtra("displayEmptyLines", this.displayEmptyLines);
            songInfoIntent.putExtra("font", this.font);
            songInfoIntent.putExtra("cpmFontSize", this.cpmFontSize);
            startActivity(songInfoIntent);
        }
    }

    /**
     * Sets displaySongInfo, which onPrepareOptionsMenu uses to show or hide the song info item. It
     * is false on the Opgawe page; otherwise it is whatever the database reports for the item's
     * type and id.
     */
    private void checkSongInfo(int pageNum)
    {
        if (pageNum == this.dataSource.size())
        {
            Utils.LogMsg(this.getClass().toString(), "checkSongInfo", "OpgaweView displayed so no songinfo");
            this.displaySongInfo = false;
        }
        else
        {
            DataSourceItem dsi = this.dataSource.get(pageNum);
            this.displaySongInfo = SQLDBHelperWrapper.hasSongInfo(this.mContext, dsi.songType, dsi.song_id);
            Utils.LogMsg(this.getClass().toString(), "checkSongInfo", "set displaySongInfo to=" + String.valueOf(this.displaySongInfo));
        }
    }

    /**
     * Offers the file logger's output through a send chooser. The second setType replaces the
     * first, so the intent carries message/rfc822, and the read-URI grant lets the receiving app
     * open the log.
     */
    private void emailLog()
    {
        Utils.LogMsg(this.getClass().toString(), "emailLog", "entered");
        Uri logUri = FileLogger.getFileLoggerInstance(getApplicationContext()).getFileURI(getApplicationContext());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Email LOG");
        intent.putExtra(Intent.EXTRA_STREAM, logUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Stuur met..."));
    }

    /**
     * Waits one second on a background thread, then rebuilds the options menu in onPostExecute,
     * which AsyncTask runs on the main thread. An interrupted sleep is ignored and the rebuild
     * still happens.
     */
    protected class DelayedOptionsMenuRefresh extends AsyncTask<Void, Void, Void>
    {
        int timer = 1000;

        public DelayedOptionsMenuRefresh()
        {
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                Utils.LogMsg(this.getClass().toString(), "doInBackground", "sleeping ");
                Thread.sleep(timer);
            }
            catch (Exception e)
            {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            Utils.LogMsg(this.getClass().toString(), "onPostExecute", "INVALIDATING MENU");

            invalidateOptionsMenu();
        }
    }

    /**
     * Clears popupWindowVisible 500 ms after a popup closes. If cancel(true) is called while it
     * sleeps, onPostExecute does not run, so whoever cancels it must clear the flag, as the popup
     * methods do.
     */
    protected class DelayedSetSettingVisibleFalse extends AsyncTask<Void, Void, Void>
    {
        int timer = 500;

        public DelayedSetSettingVisibleFalse()
        {
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                Utils.LogMsg(this.getClass().toString(), "doInBackground", "sleeping ");
                Thread.sleep(timer);
            }
            catch (Exception e)
            {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            Utils.LogMsg(this.getClass().toString(), "onPostExecute", "setting false");

            popupWindowVisible = false;
        }
    }

    /**
     * Both popup listeners call this on dismissal. It replaces any task still running, so only one
     * timer is pending and the 500 ms window restarts from the latest dismissal.
     */
    private void setupDelayedSettingDismissTask()
    {
        Utils.LogMsg(this.getClass().toString(), "setupDelayedSettingDismissTask", "initiating");

        try
        {
            if (this.delayedSetSettingVisibleFalse != null)
            {
                if (this.delayedSetSettingVisibleFalse.getStatus() == AsyncTask.Status.RUNNING)
                {
                    this.delayedSetSettingVisibleFalse.cancel(true);
                }
                this.delayedSetSettingVisibleFalse = null;
            }

            this.delayedSetSettingVisibleFalse = new DelayedSetSettingVisibleFalse();
            this.delayedSetSettingVisibleFalse.execute();
        }
        catch (Exception e)
        {
            Utils.LogMsg(this.getClass().toString(), "setupDelayedSettingDismissTask", "ERROR -> " + e.getMessage());
        }
    }

    /**
     * Receives changes from both settings popups. Each setter stores the value in the field the
     * adapter reads for new pages, then pushes it to the pages already loaded. A theme change also
     * restyles the toolbar and the dots.
     */
    SettingsPopupListener listener = new SettingsPopupListener() {
        public void setFontSize(String newFontSize)
        {
            fontSize = newFontSize;
            updatePagerViews();
        }

        public void setCPMFontSize(String newFontSize)
        {
            cpmFontSize = newFontSize;
            updatePagerViews();
        }

        public void setFont(String newFont)
        {
            font = newFont;
            updatePagerViews();
        }

        public void setTexAlignment(String newAlignment)
        {
            textAlignment = newAlignment;
            updatePagerViews();
        }

        public void displayChords(Boolean display)
        {
            displayChords = display;
            updatePagerViews();
        }

        // Empty lines only affect FlamView pages, so only their text is rebuilt.
        public void displayEmptyLines(Boolean display)
        {
            displayEmptyLines = display;
            updateCPMPagerViewsText();
        }

        public void setTheme(Themes newTheme)
        {
            theme = newTheme;
            updatePagerViews();
            applyThemeLocal();
        }

        public void settingsDismissed()
        {
            setupDelayedSettingDismissTask();
        }
    };


    /**
     * Forwards a chosen key to every loaded copy of the song, and starts the same dismiss timer
     * the settings popups use.
     */
    TransposePopupListener transposePopupListener = new TransposePopupListener() {
        public void updateKey(String newKey, int songID)
        {
            Utils.LogMsg(this.getClass().toString(), "updateKey", "Should update key to " + newKey);

            transposeCPMPagerViewsText(newKey, songID);
        }

        public void transposePopupDismissed()
        {
            setupDelayedSettingDismissTask();
        }
    };

    /**
     * Greys the home icon on the Opgawe page or when there is no data source, because the home
     * button does nothing there. On song pages the icon is tinted with the theme's action bar
     * colour. A fresh drawable is fetched before each tint.
     */
    private void setMenuState(int currentPos)
    {
        ColorScheme colorScheme = new ColorScheme(this.theme, getApplicationContext());

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            Drawable menuButton = android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_menu_white_24dp);

            if (this.dataSource == null || currentPos == this.dataSource.size())
            {
                menuButton.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
                Utils.LogMsg(this.getClass().toString(), "setMenuState", "disabled menu button");
            }
            else
            {
                menuButton.setColorFilter(colorScheme.getActionBarFGColor(), PorterDuff.Mode.SRC_IN);
                Utils.LogMsg(this.getClass().toString(), "setMenuState", "enabled menu button");
            }

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(menuButton);
        }
    }

    /**
     * Restyles everything outside the pages: the content background, the action bar colour and
     * title, the home icon, the page dots and the menu. updatePagerViews restyles the pages
     * themselves.
     */
    private void applyThemeLocal()
    {
        ColorScheme colorScheme = new ColorScheme(this.theme, getApplicationContext());

        container.setBackgroundColor(colorScheme.getContentBGColor());

        try
        {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            CharSequence title = "";
            if (actionBar != null)
            {
                actionBar.setBackgroundDrawable(new ColorDrawable(colorScheme.getActionBarBGColor()));
                title = actionBar.getTitle();
            }

            // The title is set again so that setActionBarTitle can wrap it in the new foreground
            // colour.
            if (title != null)
            {
                if (title.length() == 0)
                    title = "";

                setActionBarTitle(title.toString());
            }
        }
        catch (Exception e)
        {
            Utils.LogMsg(this.getClass().toString(), "applyThemeLocal", e.getMessage());
        }

        setMenuState(this.pager.getCurrentItem());

        pageIndicator.setBackgroundColor(colorScheme.getContentBGColor());
        // Rebuilding the dots resets lastActivePageNum, so the current page is highlighted again
        // straight afterwards.
        setupPageIndicator();
        setPageIndictor(pager.getCurrentItem());

        invalidateOptionsMenu();
    }

    /**
     * Wraps the whole title in one span of the theme's action bar foreground colour. An empty
     * title gives an empty span.
     */
    private void setActionBarTitle(String title)
    {
        ColorScheme colorScheme = new ColorScheme(this.theme, getApplicationContext());

        android.support.v7.app.ActionBar actionBar = null;

        try
        {
            actionBar = getSupportActionBar();

            Spannable text = new SpannableString(title);
            text.setSpan(new ForegroundColorSpan(colorScheme.getActionBarFGColor()), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            if (actionBar != null)
                actionBar.setTitle(text);
        }
        catch (Exception e)
        {
            Utils.LogMsg(this.getClass().toString(), "setActionBarTitle", e.getMessage());
        }
    }

    /**
     * Draws one dot per page, meaning the data source items plus the Opgawe page, capped at
     * maxIndicators. Each dot gets its index as its view id so setPageIndictor can find it with
     * findViewById. Every dot starts in the inactive colour.
     */
    private void setupPageIndicator()
    {
        Utils.LogMsg(this.getClass().toString(), "setupPageIndicator", "entered");
        // 12 dip per dot; Utils.dipToInt converts this to pixels for the device.
        float indicatorWidthDips = 12.0F;

        if (pageIndicator == null)
            Utils.LogMsg(this.getClass().toString(), "setupPageIndicator", "pageIndicator is null");

        pageIndicator.removeAllViews();


        // In landscape the longer side is the visible width, hence screenHeight.
        int currentWidth = this.screenWidth;

        // Calculate the width of the screen
        if (getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE)
        {
            currentWidth = this.screenHeight;
        }

        int indicatorWidth = Utils.dipToInt(indicatorWidthDips, getApplicationContext());

        // Filled only while it is -1, so the count from the first call after onCreate is kept for
        // later calls. Example: a width of 1080 pixels with 36-pixel dots gives 30 dots.
        if (this.maxIndicators == -1)
        {
            this.maxIndicators = currentWidth / indicatorWidth;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            Utils.LogMsg(this.getClass().toString(), "setupPageIndicator", "landscape and width = " + this.screenHeight);
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            Utils.LogMsg(this.getClass().toString(), "setupPageIndicator", "portrait and width = " + this.screenWidth);
        }


        ColorScheme colorScheme = new ColorScheme(this.theme, getApplicationContext());
        pageIndicator.setBackgroundColor(colorScheme.getActionBarBGColor());

        // Add a circle for each item in the datasource + the opgawe view, up to the maximum
        Utils.LogMsg(this.getClass().toString(), "setupPageIndicator", "Datasource has " + String.valueOf(this.dataSource.size()) + " entries so adding dots");

        // Example: three songs with maxIndicators 30 draw four dots, ids 0 to 3. Forty songs draw
        // 30 dots, ids 0 to 29.
        for (int i = 0; i <= this.dataSource.size() && i < this.maxIndicators; i++)
        {
            ImageView circleImage = new ImageView(this);

            circleImage.setLayoutParams(new android.support.v7.app.ActionBar.LayoutParams(indicatorWidth, indicatorWidth));
            circleImage.setScaleType(ImageView.ScaleType.CENTER);
            circleImage.setImageResource(R.drawable.circle);
            circleImage.getDrawable().setColorFilter(colorScheme.getPageControlNonActiveColor(), PorterDuff.Mode.SRC_IN);
            circleImage.setId(i);
            pageIndicator.addView(circleImage);
        }

        this.lastActivePageNum = -1;
    }

    /**
     * Moves the highlight. The previous dot returns to the inactive colour, then the dot for
     * newPosition gets the active colour and its id is remembered. Must follow setupPageIndicator
     * whenever the dots are rebuilt.
     */
    private void setPageIndictor(int newPosition)
    {
        Utils.LogMsg(this.getClass().toString(), "setPageIndictor", "entered");

        ImageView circleImage = null;
        ColorScheme colorScheme = new ColorScheme(this.theme, getApplicationContext());

        if (this.lastActivePageNum >= 0)
        {
            Utils.LogMsg(this.getClass().toString(), "setPageIndictor", "clearing last active indicator");
            circleImage = (ImageView) pageIndicator.findViewById(this.lastActivePageNum);
            circleImage.setImageResource(R.drawable.circle);
            circleImage.getDrawable().setColorFilter(colorScheme.getPageControlNonActiveColor(), PorterDuff.Mode.SRC_IN);
        }

        // Find the bottom indicator for this number if more datasource items than indicators
        int bottomIndicator = newPosition;

        // With fewer items than dots there is one dot per page, so the position is the dot id.
        if (this.dataSource.size() < this.maxIndicators)
        {
            Utils.LogMsg(this.getClass().toString(), "setPageIndictor", "setting active absolute");
            bottomIndicator = newPosition;
        }
        else
        {
            Utils.LogMsg(this.getClass().toString(), "setPageIndictor", "setting active relative");
            // Otherwise the position is scaled onto the dots. Example: 40 items and 30 dots make
            // 41 pages. Position 20 maps to 20×30/41 ≈ 14.6, dot 14, and the Opgawe page at 40
            // maps to 1200/41 ≈ 29.3, the last dot 29.
            float percentageThrough = ((float) newPosition*maxIndicators)/(float) (this.dataSource.size()+1);
            Utils.LogMsg(this.getClass().toString(), "setPageIndictor", "setting indicator percentage to " + percentageThrough);
            bottomIndicator = (int) percentageThrough;
        }

        circleImage = (ImageView) pageIndicator.findViewById(bottomIndicator);
        this.lastActivePageNum = bottomIndicator;
        circleImage.getDrawable().setColorFilter(colorScheme.getPageControlActiveColor(), PorterDuff.Mode.SRC_IN);

        Utils.LogMsg(this.getClass().toString(), "setPageIndictor", "complete");
    }

    /**
     * Points the melody player at the selected page's song and records whether that page offers
     * audio, which setPlayMenuItem reads. The Opgawe page and CPM songs stop playback, and CPM
     * pages also set the song id to -1.
     */
    private void setAudioPlayerState(int pageNum)
    {
        int song_id;

        if (pageNum == this.dataSource.size())
        {
            Utils.LogMsg(this.getClass().toString(), "setAudioPlayerState", "OpgaweView displayed so must stop audio");
            this.playerMel1.stop();
            this.audioSongPageDisplayed = false;
        }
        else
        {
            DataSourceItem dsi = this.dataSource.get(pageNum);
            song_id = dsi.song_id;

            // If CPM song then ensure that audio is hidden
            if (Utils.isSongTypeCPM(dsi.songType))
            {
                this.playerMel1.stop();
                this.playerMel1.setSongID(-1);
                this.audioSongPageDisplayed = false;
            }
            else
            {
                this.playerMel1.setSongID(song_id);
                this.audioSongPageDisplayed = true;
            }
        }
    }

    /**
     * Maps the player status to the play item. Playing shows the pause icon, loading shows a
     * disabled pause icon, and paused, finished, uninitialised or ready shows the play icon. The
     * item is hidden when the page has no audio, when there is no file, or on an error, which also
     * shows an error dialog. An unknown status leaves the item as it is.
     */
    private void setPlayMenuItem(MenuItem mi)
    {
        if (!this.audioSongPageDisplayed)
        {
            Utils.disableMenuItemWithImage(this, mi, R.drawable.play_menu);
            mi.setVisible(false);
            return;
        }

        WebAudioPlayer.WEBAUDIOPLAYERSTATUS playerStatus = this.playerMel1.getPlayerStatus();

        if (playerStatus == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSPLAYING) {
            Utils.LogMsg(this.getClass().toString(), "setPlayerButtonStatus", "playing");
            Utils.enableMenuItemWithImage(this, mi, R.drawable.pause_menu, this.theme);
        } else if (playerStatus == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSLOADING) {
            Utils.LogMsg(this.getClass().toString(), "setPlayerButtonStatus", "Laai...");
            Utils.disableMenuItemWithImage(this, mi, R.drawable.pause_menu);
        } else if (playerStatus == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSPAUSED
                || playerStatus == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSFINISHED ||
                playerStatus == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSNOTINITIALIZED ||
                playerStatus == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSREADYTOPLAY) {
            Utils.enableMenuItemWithImage(this, mi, R.drawable.play_menu, this.theme);
        } else if (playerStatus == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSNOFILE) {
            Utils.disableMenuItemWithImage(this, mi, R.drawable.play_menu);
            mi.setVisible(false);
            return;
        } else if (playerStatus == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSERROR) {
            Utils.disableMenuItemWithImage(this, mi, R.drawable.play_menu);
            mi.setVisible(false);
            Utils.showAlert(this, "Jammer!", "Die musieksnit kon nie gespeel word nie. Probeer asseblief weer oor 'n rukkie of stel ons in kennis van die probleem deur 'n e-pos te stuur aan ontwikkelaar@app.example");
            return;
        } else {
            // Unknown status -> leave the button as it is
            return;
        }

        // If got this far then show the button
        mi.setVisible(true);
    }

    /**
     * Builds pages on demand from the activity's dataSource and settings fields: a FlamView for
     * CPM song items, a SongView for other songs, and the OpgaweView after the last item. Each
     * view is tagged with its position, which lets other code find a loaded page with
     * findViewWithTag.
     */
    public class ViewPagerAdapter extends PagerAdapter
    {
        Context context;
        LayoutInflater inflater;

        public ViewPagerAdapter(Context context)
        {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Utils.LogMsg(this.getClass().toString(), "ViewPagerAdapter", "initialised");
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE tells the pager that no existing page keeps its place, so
            // notifyDataSetChanged destroys and recreates every loaded page. This is how a new
            // data source takes effect.
            return POSITION_NONE;
        }

        /**
         * Example: two songs give three pages, with the Opgawe page at position 2.
         */
        @Override
        public int getCount()
        {
            // All datasource items plus the opgawe view
            return dataSource.size() + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // The cast requires every page object to be a LinearLayout. Views are matched by
            // identity.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // For item types other than SONG, this method returns null.
            if (position < dataSource.size()) // Have songs in datasource, even excluded songs -> use position
            {
                DataSourceItem dsi = dataSource.get(position);

                if (dsi.type == DataSourceItem.DatasourceItemType.SONG) // Is a song to display
                {
                    if (Utils.isSongTypeCPM(dsi.songType))
                    {
                        return getFlamView(container, position);
                    }
                    else
                    {
                        return getSongView(container, position);
                    }
                }
                else if (dsi.type == DataSourceItem.DatasourceItemType.LIED_EXCLUDED)
                {
                    // Excluded songs get no view
                    return null;
                }
            }
            else
            {
                if (position == dataSource.size()) // Ask for the Opgawe View
                {
                    return getOpgaweView(container, position);
                }
            }

            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Uses the same LinearLayout cast as isViewFromObject.
            container.removeView((LinearLayout) object);
        }

        private Object getSongView(ViewGroup container, int sourcePosition)
        {
            SongView sv = new SongView(this.context, dataSource.get(sourcePosition), theme, font, fontSize, textAlignment);
            container.addView(sv);
            sv.setTag(sourcePosition);
            return sv;
        }

        private Object getFlamView(ViewGroup container, int sourcePosition)
        {
            // The FlamView takes the CPM font size, chords, license and empty-lines values at
            // creation. Later changes reach it only through updatePagerViews or
            // updateCPMPagerViewsText.
            FlamView fv = new FlamView(this.context, dataSource.get(sourcePosition), theme, font, cpmFontSize, displayChords, mrlLicenseValid, displayEmptyLines);
            container.addView(fv);
            fv.setTag(sourcePosition);
            return fv;
        }

        private Object getOpgaweView(ViewGroup container, int sourcePosition)
        {
            Utils.LogMsg(this.getClass().toString(), "getOpgaweView", "inflating OpgaweView view");
            OpgaweView opgaweView = new OpgaweView(this.context, theme);
            container.addView(opgaweView);

            ListView lv = (ListView) opgaweView.findViewById(R.id.lv_opgawe);

            if (lv == null)
            {
                Utils.LogMsg(this.getClass().toString(), "getOpgaweView", "listView is NULL");
            }
            else
            {
                Utils.LogMsg(this.getClass().toString(), "getOpgaweView", "setting listener");
                // Row taps on the menu page go to listViewItemClickListener.
                lv.setOnItemClickListener(listViewItemClickListener);
            }

            opgaweView.setTag(sourcePosition);
            return opgaweView;
        }
    }

    /**
     * onPageSelected keeps all state that depends on the page in step: currentItem, the player,
     * the home icon, the dot, the song info flag and the menu. It may then show the MRL notice.
     * The scroll callbacks are not used.
     */
    ViewPager.OnPageChangeListener PagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int status) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int newPosition)
        {
            if (newPosition == dataSource.size())
                currentItem = null;
            else
                currentItem = dataSource.get(newPosition);

            setAudioPlayerState(newPosition);
            setMenuState(newPosition);
            setPageIndictor(newPosition);

            checkSongInfo(newPosition);

            invalidateOptionsMenu();

            checkShowMrlNotice();
        }
    };

    /**
     * Runs on every page selection and shows the license notice only for a type 4 song when the
     * license is not valid and neither dismissal flag is set. Without the temporary flag, the
     * notice would reappear on each visit to such a page.
     */
    private void checkShowMrlNotice()
    {
        // Have valid MRL license
        if (this.mrlLicenseValid)
            return;

        // The current item checked do not seem to be applicable
        if (this.currentItem == null)
            return;

        // Check if this is a Flam song
        if (this.currentItem.songType == 4 && !this.mrlNoticeDismissed && !this.mrlNoticeTempDismissed)
        {
            this.showMrlNotice();
        }
    }


    /**
     * "Goed" hides the notice for the rest of this run through mrlNoticeTempDismissed. The
     * negative button also saves mrlNoticeDismissed in preferences, which readUserPrefs loads on
     * later starts.
     */
    private void showMrlNotice()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
        builder.setTitle("Kennisgewing");
        builder.setMessage("Die Kerkmusiek toepassing kan akoorde vertoon vir Flam liedere. 'n Geldige MRL lisensie word hiervooor benodig en kan onder \"Versetellings\" ingevoer word");
        builder.setPositiveButton("Goed", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                mrlNoticeTempDismissed = true;
            }
        });

        builder.setNegativeButton("Moet nie weer vertoon nie", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                mrlNoticeDismissed = true;

                // Store not to show again
                SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor;

                editor = settings.edit();
                editor.putBoolean("mrlNoticeDismissed", true);

                editor.apply();
            }
        });

        builder.create().show();
    }

    /**
     * A single-button notice; its null listener just closes the dialog.
     */
    private void showNoInternetMsg()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Kennisgewing");
        builder.setMessage("Terugspeel van musieksnitte vereis 'n aktiewe internetverbinding. Skakel WiFi of mobiela data aan.");
        builder.setNegativeButton("Goed", null);

        builder.create().show();
    }

    /**
     * Its positive button opens AppSettings with the license details, theme and lock setting. The
     * negative button only closes the dialog, leaving the Wi-Fi restriction in place.
     */
    private void showWIFIOnlyMsg()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Kennisgewing");
        builder.setMessage("Om mobiele data te beskerm word die terugspeel van musieksnitte tot WiFi beperk. Hierdie beperking kan afgeskakel word by verstellings.");
        builder.setPositiveButton("Verstellings", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Intent settingsIntent = new Intent(getApplicationContext(), AppSettings.class);

                // Pass the MRL license details to the settings
                settingsIntent.putExtra("mrlLicenseKey", mrlLicenseKey);
                settingsIntent.putExtra("mrlExpiryDate", mrlExpiryDate);

                settingsIntent.putExtra("theme", theme.toString());
                settingsIntent.putExtra("disableAutoLock", disableAutoLock);

                settingsIntent.putExtra("parentView", "MainViewActivity");

                startActivity(settingsIntent);
            }
        });

        builder.setNegativeButton("Beperk tot WiFi", null);

        builder.create().show();
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the window. It must be called again whenever
     * disableAutoLock changes, as the fromAppSettings branch does.
     */
    private void setAutoLock()
    {
        try
        {
            if (this.disableAutoLock)
            {
                // disable auto lock
                Utils.LogMsg(this.getClass().toString(), "disableAutoLock", "disabling auto lock");
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                // enable auto lock
                Utils.LogMsg(this.getClass().toString(), "disableAutoLock", "enabling auto lock");
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch (Exception e)
        {
            Utils.LogMsg(this.getClass().toString(), "setAutoLock", e.getMessage());
        }
    }

    /**
     * position indexes OpgaweView.OBJECTS, so the case numbers must follow that array's order.
     * Positions 1 and 2 open their own dialogs and return. The other listed positions open search,
     * the Formuliere or Ekumeniese Belydenisskrifte pages, settings or the about page, and any
     * position not listed opens the index page.
     */
    AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            OpgaweItem opgaweItem = (OpgaweItem) OpgaweView.OBJECTS[position];

            Utils.LogMsg(this.getClass().toString(), "setOnItemClickListener", "clicked item " + String.valueOf(position) + " ;label=" + opgaweItem.label);

            // Open according to selected option
            Intent dialog = null;

            switch (position)
            {
                case 2:
                    //  Opgawe: Sanglys
                    openLoadSongListDialog();
                    return;
                case 1:
                    //  Opgawe: Liedekeuse
                    openLiedKeuseDialog();
                    return;
                case 4:
                    // Gevorderde soektog
                    dialog = new Intent(getApplicationContext(), AdvancedSearchActivity.class);
                    break;
                case 6:
                    //  Formuliere
                    dialog = new Intent(getApplicationContext(), AgterwerkViewActivity.class);
                    dialog.putExtra("page", "Formuliere_TOC.html");
                    break;
                case 7:
                    //  Ekumeniese Belydenisskrifte
                    dialog = new Intent(getApplicationContext(), AgterwerkViewActivity.class);
                    dialog.putExtra("page", "Ekumeniese_Belydenisskrifte_TOC.html");
                    break;
                case 9:
                    //  Verstellings
                    dialog = new Intent(getApplicationContext(), AppSettings.class);

                    // Pass the MRL license details to the settings
                    dialog.putExtra("mrlLicenseKey", mrlLicenseKey);
                    dialog.putExtra("mrlExpiryDate", mrlExpiryDate);

                    dialog.putExtra("parentView", "MainViewActivity");
                    break;
                case 10:
                    // Info
                    dialog = new Intent(getApplicationContext(), AgterwerkViewActivity.class);
                    dialog.putExtra("page", "About_android.html");
                    break;
                default:
                    dialog = new Intent(getApplicationContext(), AgterwerkViewActivity.class);
                    dialog.putExtra("page", "Index.html");
                    break;
            }

            // Launch activity
            dialog.putExtra("theme", theme.toString());
            // Every intent built in the switch gets the theme and the lock setting here. The two
            // early returns add these in their own helpers.
            dialog.putExtra("disableAutoLock", disableAutoLock);
            startActivity(dialog);
        }
    };


    /**
     * Starts SanglysViewActivity in songlist mode. The hasData, songList and lock extras are added
     * only when a songlist is given.
     */
    private void openSanglysDialog(SonglistDatasource songlistDatasource)
    {
        Intent dialog = new Intent(getApplicationContext(), SanglysViewActivity.class);

        dialog.putExtra("theme", this.theme.toString());
        dialog.putExtra("songSelectionType", Utils.SongSelectionType.SONGLIST.toString());

        // Have valid XML songlist data so pass along
        if (songlistDatasource != null)
        {
            dialog.putExtra("hasData", true);
            dialog.putExtra("songList", songlistDatasource);

            dialog.putExtra("disableAutoLock", this.disableAutoLock);
        }

        // Launch activity
        startActivity(dialog);
    }

    private void openLoadSongListDialog()
    {
        Intent dialog = new Intent(getApplicationContext(), LoadSanglysView.class);
        dialog.putExtra("theme", this.theme.toString());
        dialog.putExtra("disableAutoLock", this.disableAutoLock);
        dialog.putExtra("songSelectionType", Utils.SongSelectionType.SONGLIST.toString());

        // Launch activity
        startActivity(dialog);
    }

    private void openLiedKeuseDialog()
    {
        Intent liedKeuseIntent = new Intent(getApplicationContext(), LiedKeuse2Activity.class);
        liedKeuseIntent.putExtra("theme", this.theme.toString());
        liedKeuseIntent.putExtra("disableAutoLock", this.disableAutoLock);
        liedKeuseIntent.putExtra("songSelectionType", Utils.SongSelectionType.SONG.toString());

        // Launch activity
        startActivity(liedKeuseIntent);
    }

    /**
     * Loads every stored setting, each with its default. Wi-Fi-only playback is on, the font is
     * "Arial" at size "20" and centred, the CPM size is "16", chords are on, empty lines are off,
     * auto lock is left on, and the license details are empty.
     */
    private void readUserPrefs()
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        this.WIFIOnlyPlayback = settings.getBoolean("WIFIOnlyPlayback", true);
        this.font = settings.getString("font", "Arial");
        this.fontSize = settings.getString("fontSize", "20");
        this.textAlignment = settings.getString("textAlignment", "center");

        String tmpString = settings.getString("theme", defaultTheme.toString());
        // If user had sepia theme selected, use the default theme
        if (tmpString.equals("sepia"))
            tmpString = defaultTheme.toString();

        this.theme = Themes.valueOf(tmpString);

        this.disableAutoLock = settings.getBoolean("disableAutoLock", false);

        // Get MRL license details
        this.mrlLicenseKey = settings.getString("mrlLicenseKey", "");
        this.mrlExpiryDate = settings.getString("mrlExpiryDate", "");

        // Get settings for CPM songs
        this.cpmFontSize = settings.getString("cpmFontSize", "16");
        this.displayChords = settings.getBoolean("displayChords", true);
        this.displayEmptyLines = settings.getBoolean("displayEmptyLines", false);
        this.mrlNoticeDismissed = settings.getBoolean("mrlNoticeDismissed", false);
    }

    // Check with MRL what the status of the key is
    private void checkMrlLicense(boolean forceCheck)
    {
        // Builds a new checker each time from the current key and expiry; the result arrives later
        // through updateLicenseValidity. The bundle saves the key but not the expiry date, so
        // after a restore the expiry is null and both values are reloaded from preferences here.
        if (this.mrlLicenseKey == null || this.mrlExpiryDate == null)
        {
            this.readMrlKeyDetails();
        }

        try
        {
            if (this.mrlLicenseChecker != null)
            {
                this.mrlLicenseChecker = null;
            }

            this.mrlLicenseChecker = new MRLLicenseChecker(getApplicationContext(), this.mrlLicenseKey, this.mrlExpiryDate, this);

            this.mrlLicenseChecker.checkLicense(forceCheck);
        }
        catch (Exception e)
        {
            Utils.LogMsg(this.getClass().toString(), "checkMrlLicense", "EXCEPTION checking license");
            Utils.LogMsg(this.getClass().toString(), "checkMrlLicense", e.getMessage());
            Utils.LogMsg(this.getClass().toString(), "checkMrlLicense", Utils.stackTraceToString(e));
        }
    }

    private void readMrlKeyDetails()
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        this.mrlLicenseKey = settings.getString("mrlLicenseKey", "");
        this.mrlExpiryDate = settings.getString("mrlExpiryDate", "");
    }

    /**
     * Only VALID counts; any other status clears mrlLicenseValid. Pages pick up the new value when
     * they are rebuilt or updated.
     */
    public void updateLicenseValidity(String mrlLicenseKey, String mrlExpiryDate, MRLLicenseChecker.LICENSESTATUS licenseStatus)
    {
        Utils.LogMsg(this.getClass().toString(), "updateLicenseValidity", "mrlLicenseValid=" + licenseStatus.toString());
        this.mrlLicenseKey = mrlLicenseKey;
        this.mrlExpiryDate = mrlExpiryDate;
        this.mrlLicenseValid = licenseStatus == MRLLicenseChecker.LICENSESTATUS.VALID;
    }

    /**
     * Acts on the OBB check. Missing storage shows a warning and attaches the adapter. A needed
     * download either flags the onStart prompt (showMsg true) or just attaches the adapter. An
     * available file is mounted if it is not already. A pending songlist file is processed only
     * once the file is mounted, here or in setObbStatusChanged.
     */
    private void setupOBBMount(Boolean showMsg)
    {
        if (this.obbUtils == null)
        {
            this.obbUtils = ObbUtils.getInstance(getApplicationContext(), this);
        }

        ObbUtils.ObbState state = this.obbUtils.checkStatus();

        if (state == ObbUtils.ObbState.EXTERNAL_STORAGE_NOT_AVAILABLE)
        {
            Utils.LogMsg(this.getClass().toString(), "setupOBBMount", "external storage not available");
            Utils.showAlert(this, "WAASKUWING", getResources().getString(R.string.SDCardMissing));

            if (this.pager != null)
                this.pager.setAdapter(this.adapter);
            else
                Utils.LogMsg(this.getClass().toString(), "setupOBBMount", "ERROR: pager was null");
        }
        else if (state == ObbUtils.ObbState.MUST_DOWNLOAD)
        {
            if (showMsg)
            {
                this.mustDownload = true;
            }
            else
            {
                Utils.LogMsg(this.getClass().toString(), "setupOBBMount", "must download but will not offer");

                if (this.pager != null)
                    this.pager.setAdapter(this.adapter);
                else
                    Utils.LogMsg(this.getClass().toString(), "setupOBBMount", "ERROR: pager was null");
            }
        }
        else if (state == ObbUtils.ObbState.AVAILABLE)
        {
            Utils.LogMsg(this.getClass().toString(), "setupOBBMount", "obb is available, setting path");

            // Check if is mounted
            if (this.obbUtils.isMounted())
            {
                // An OBB that is already mounted brings no mount callback, so the pending file is
                // handled here directly.
                Utils.LogMsg(this.getClass().toString(), "setupOBBMount", "obb already mounted - getting path");

                invalidateOptionsMenu();

                if (this.mustLoadXMLFle)
                    this.loadXMLSonglistFile(this.xmlSongListURIData);
            }
            else
            {
                Utils.LogMsg(this.getClass().toString(), "setupOBBMount", "obb not mounted so initiating mount");

                this.obbUtils.mountObb();
            }
        }
    }

    // Someone (e.g. ObbUtils class) has updated the OBB file and mounted it
    public void setObbStatusChanged(String mountPath, int newStatus)
    {
        // ObbUtils calls this after a mount attempt. Any status other than MOUNTED shows the
        // storage warning, but in either case the database is still opened and a pending songlist
        // still processed.
        if (newStatus != OnObbStateChangeListener.MOUNTED)
        {
            Utils.showAlert(this, "Waarskuwing", getResources().getString(R.string.SDCardMissing));
        }
        else
        {
            Utils.LogMsg(this.getClass().toString(), "setObbStatusChanged", "mountpath=" + mountPath);
        }

        invalidateOptionsMenu();
        // Upgrade / reopen the database...
        SQLDBHelper.getInstance(this);

        if (this.mustLoadXMLFle)
            this.loadXMLSonglistFile(this.xmlSongListURIData);
    }

    /**
     * Subscribes to call state so that an incoming call pauses the melody; onPause removes the
     * subscription. The license is also checked again on every resume.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        Utils.LogMsg(this.getClass().toString(), "onResume", "entered, subscribing to telephony manager for call events");

        try
        {
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null)
                telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        catch (Exception e)
        {
            Utils.LogMsg(this.getClass().toString(), "onResume", "EXCEPTION while registering for call state listener");
            Utils.LogMsg(this.getClass().toString(), "onResume", e.getMessage());
            Utils.LogMsg(this.getClass().toString(), "onResume", Utils.stackTraceToString(e));
        }

        this.checkMrlLicense(false);
    }

    // Listener that pauses playback on incoming calls
    PhoneStateListener phoneStateListener = new PhoneStateListener()
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            // state:
            // 0 => TelephonyManager.CALL_STATE_IDLE
            // 1 => TelephonyManager.CALL_STATE_RINGING
            // 2 => TelephonyManager.CALL_STATE_OFFHOOK
            if (state == TelephonyManager.CALL_STATE_RINGING)
            {
                // Phone call
                Utils.LogMsg(this.getClass().toString(), "onCallStateChanged", "Incomming call, should pause any playing music");
                playerMel1.pause();
            } else if (state == TelephonyManager.CALL_STATE_IDLE)
            {
                // call has been terminated - do nothing
                Utils.LogMsg(this.getClass().toString(), "onCallStateChanged", "call state now idle");
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
            {
                // call dialling, active or on hold
                Utils.LogMsg(this.getClass().toString(), "onCallStateChanged", "call dialling, active or on hold");
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Writes the keys that onCreate reads back, so any field added on one side needs the same key
     * on the other side.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        Utils.LogMsg(this.getClass().toString(), "onSaveInstanceState", "entered");

        savedInstanceState.putInt("lastActivePageNum", this.lastActivePageNum);
        savedInstanceState.putBoolean("mustDownload", this.mustDownload);

        // Settings data
        savedInstanceState.putString("font", this.font);
        savedInstanceState.putString("fontSize", this.fontSize);
        savedInstanceState.putString("textAlignment", this.textAlignment);
        savedInstanceState.putString("theme", this.theme.toString());
        savedInstanceState.putBoolean("popupWindowVisible", this.popupWindowVisible);

        savedInstanceState.putInt("currentPage", pager.getCurrentItem());
        // The data source is saved as a parcelable list, so DataSourceItem must be Parcelable.
        savedInstanceState.putParcelableArrayList("dataSource", this.dataSource);

        savedInstanceState.putBoolean("disableAutoLock", this.disableAutoLock);

        // Do not play audio unless on WIFI
        savedInstanceState.putBoolean("WIFIOnlyPlayback", this.WIFIOnlyPlayback);

        savedInstanceState.putBoolean("mrlLicenseValid", this.mrlLicenseValid);
        savedInstanceState.putString("mrlLicenseKey", this.mrlLicenseKey);

        savedInstanceState.putString("cpmFontSize", this.cpmFontSize);
        savedInstanceState.putBoolean("displayChords", this.displayChords);
        savedInstanceState.putBoolean("displayEmptyLines", this.displayEmptyLines);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Runs after onCreate and on every return to the foreground, so the download question is asked
     * each time while mustDownload stays set.
     */
    @Override
    public void onStart()
    {
        Utils.LogMsg(this.getClass().toString(), "onStart", "entered");
        super.onStart();

        if (this.mustDownload)
        {
            this.askDownloadExpNow();
        }
    }

    /**
     * "Ja" opens DownloadViewActivity; onNewIntent's FromDownload branch is where mustDownload is
     * cleared. "Nee" attaches the adapter so the pager shows without the file.
     */
    private void askDownloadExpNow()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Vraag?");
        builder.setMessage(getResources().getString(R.string.AskDownload));
        builder.setCancelable(true);
        builder.setPositiveButton("Ja", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                GoToDownloadView();
                dialog.cancel();
            }
        });

        builder.setNegativeButton("Nee", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                pager.setAdapter(adapter);
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    private void GoToDownloadView()
    {
        // Go to Download view
        Intent downloadIntent = new Intent(getApplicationContext(), DownloadViewActivity.class);
        downloadIntent.putExtra("disableAutoLock", this.disableAutoLock);
        startActivity(downloadIntent);
    }

    /**
     * Copies the current settings onto the pages the pager has loaded and asks each one to
     * restyle; pages created later read the fields directly in the adapter. SongView gets the
     * theme, font, size and alignment. FlamView also gets the chords, license and empty-lines
     * values, and the OpgaweView gets only the theme.
     */
    private void updatePagerViews()
    {
        for (int i = 0; i < pager.getChildCount(); i++)
        {
            View childView = pager.getChildAt(i);

            if (childView.getClass() == SongView.class)
            {
                Utils.LogMsg(this.getClass().toString(), "updatePagerViews", "page " + String.valueOf(i) + " is songView");
                SongView songView = (SongView) childView;
                songView.theme = this.theme;
                songView.font = this.font;
                songView.fontSize = this.fontSize;
                songView.textAlignment = this.textAlignment;
                songView.applyUserTheme();
            }

            if (childView.getClass() == FlamView.class)
            {
                Utils.LogMsg(this.getClass().toString(), "updatePagerViews", "page " + String.valueOf(i) + " is FlamView");
                FlamView cpmView = (FlamView) childView;
                cpmView.theme = this.theme;
                cpmView.font = this.font;
                cpmView.cpmFontSize = this.cpmFontSize;
                cpmView.textAlignment = this.textAlignment;
                cpmView.displayChords = this.displayChords;
                cpmView.mrlLicenseValid = this.mrlLicenseValid;
                cpmView.displayEmptyLines = this.displayEmptyLines;
                cpmView.applyUserTheme();
            }
            else if (childView.getClass() == OpgaweView.class)
            {
                OpgaweView opgaweView = (OpgaweView) childView;
                opgaweView.theme = this.theme;
                opgaweView.applyThemeLocal();
            }
            else
            {
                Utils.LogMsg(this.getClass().toString(), "updatePagerViews", "page " + String.valueOf(i) + " is unknown class = " + childView.getClass().toString());
            }
        }
    }

    /**
     * A lighter refresh for FlamView pages only. It updates the empty-lines and license flags,
     * then rebuilds the song text before restyling.
     */
    private void updateCPMPagerViewsText()
    {
        for (int i = 0; i < pager.getChildCount(); i++)
        {
            View childView = pager.getChildAt(i);

            if (childView.getClass() == FlamView.class)
            {
                Utils.LogMsg(this.getClass().toString(), "updatePagerViews", "page " + String.valueOf(i) + " is FlamView");
                FlamView cpmView = (FlamView) childView;
                cpmView.displayEmptyLines = this.displayEmptyLines;
                cpmView.mrlLicenseValid = this.mrlLicenseValid;
                // Only reset the text view
                cpmView.setSongText();
                cpmView.applyUserTheme();
            }

        }
    }

    /**
     * Stores the new key on every CPM data item with that song id, so a song that appears twice in
     * a list changes everywhere. It also transposes any loaded view found by its position tag.
     */
    private void transposeCPMPagerViewsText(String newKey, int songID)
    {
        int position;
        for (position = 0; position < this.dataSource.size(); position++)
        {
            DataSourceItem dsi = this.dataSource.get(position);
            if (Utils.isSongTypeCPM(dsi.songType) && dsi.song_id == songID)
            {
                this.dataSource.get(position).currentKey = newKey;

                View view = pager.findViewWithTag(position);
                if (view != null)
                {
                    if (view.getClass() == FlamView.class)
                    {
                        Utils.LogMsg(this.getClass().toString(), "displayTransposePopup", "tag says is Flam");
                        FlamView cpmView = (FlamView) view;
                        cpmView.currentKey = newKey;
                        cpmView.transpose(newKey, songID);
                    }
                }
            }
        }

        // Do the other pagers that are currently loaded
        for (int i = position; i < pager.getChildCount(); i++)
        {
            View childView = pager.getChildAt(i);

            if (childView.getClass() == FlamView.class)
            {
                Utils.LogMsg(this.getClass().toString(), "updatePagerViews", "page " + String.valueOf(i) + " is FlamView");
                ((FlamView)childView).transpose(newKey, songID);
            }
        }
    }

}
