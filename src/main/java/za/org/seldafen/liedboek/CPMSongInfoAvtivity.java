/*
 * Shows one song's lines in a WebView by loading an HTML template from the mounted OBB, then
 * pushing the text and display settings into the page through JavaScript calls. onCreate reads the
 * theme, song and display options from the launching intent. If the OBB is already mounted it
 * calls init at once; otherwise a delayed task asks ObbUtils to mount it, and setObbStatusChanged
 * calls init once a path arrives. init configures the WebView, builds the template URL, reads the
 * song's lines and loads the page. When loading finishes, setSongText runs and then
 * applyUserTheme.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

public class CPMSongInfoAvtivity extends BaseActivity implements ObbUtils.MyObbListener {

    private Context mContext;
    private int songID;
    private int songNum;
    private String songName;
    /**
     * Root of the mounted OBB, taken from ObbUtils or from the status callback; it must be set
     * before init builds the template URL from it.
     */
    private String mountPath;
    private String url_load;
    /**
     * Filled in init and read by setSongText after the page has loaded.
     */
    private List<String> lines;
    public MainViewActivity.Themes theme;
    public String textAlignment;
    public String font;
    public boolean displayEmptyLines;
    /**
     * Holds the text as one JavaScript string literal body, where each \n is a literal backslash-n
     * pair that the JavaScript parser turns into a newline.
     */
    private String songLines;
    private WebView webView;
    ObbUtils obbUtils;
    public String cpmFontSize;
    ColorScheme cs;

    private Boolean disableAutoLock;

    /**
     * Builds a ColorScheme for the current theme, then colours the action bar, tints the up arrow
     * and sets the WebView background from it. It runs in onCreate and again after every page
     * load, so a theme change is applied natively as well as in the page.
     */
    private void applyThemeLocal()
    {
        ColorScheme scheme = new ColorScheme(theme, mContext);
        // set colors
        android.support.v7.app.ActionBar ab = null;
        try {
            ab = getSupportActionBar();
        }
        catch (NullPointerException e)
        {
            Utils.LogMsg(getClass().toString(), "applyThemeLocal", e.getMessage());
        }
        // set action bar background
        if (ab != null) {
            ab.setBackgroundDrawable(new ColorDrawable(scheme.getActionBarBGColor()));

            getResources().getIdentifier("up", "id", "android");
            Utils.LogMsg(getClass().toString(), "applyThemeLocal", "Up (back) is displayed");
            // tint the up arrow
            Drawable upArrow = android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_white);
            // SRC_ATOP recolours only the opaque pixels of the white arrow with the foreground
            // colour.
            upArrow.setColorFilter(scheme.getActionBarFGColor(), PorterDuff.Mode.SRC_ATOP);
            ab.setHomeAsUpIndicator(upArrow);

        }
        else
        {
            Utils.LogMsg(getClass().toString(), "applyThemeLocal", "actionBar was null");
        }
        // set webview background color
        webView.setBackgroundColor(scheme.getContentBGColor());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cpm_song_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        webView = (WebView) findViewById(R.id.webView);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        }
        mContext = this;
        // get intent extras
        Intent i = getIntent();
        // valueOf throws if the theme extra is missing or is not a Themes constant, so the caller
        // must send a valid name.
        theme = MainViewActivity.Themes.valueOf(i.getStringExtra("theme"));
        // -1 marks an ID or number that the caller did not send.
        songID = i.getIntExtra("songID", -1);
        songNum = i.getIntExtra("songNum", -1);
        songName = i.getStringExtra("songName");
        displayEmptyLines = i.getBooleanExtra("displayEmptyLines", false);
        font = i.getStringExtra("font");
        cpmFontSize = i.getStringExtra("cpmFontSize");
        disableAutoLock = i.getBooleanExtra("disableAutoLock", false);
        // apply theme
        applyThemeLocal();
        // refresh options menu
        BaseActivity.DelayedOptionsMenuRefresh del = new BaseActivity.DelayedOptionsMenuRefresh();
        // The menu is invalidated about 50 ms later, after the rest of this setup has run.
        del.execute();
        // set auto lock preference
        setAutoLock();
        Utils.LogMsg(getClass().toString(), "onCreate", "getting webview");
        setAutoLock();
        // initialize obb utils
        obbUtils = ObbUtils.getInstance(mContext, this);
        // When the OBB is already mounted, the page loads right away; otherwise init waits for the
        // mount callback.
        if (obbUtils.isMounted())
        {
            Utils.LogMsg(getClass().toString(), "SongView", "obb mounted");
            mountPath = obbUtils.getMountPath();
            init();
        }
        else
        {
            DelayedMountTask dmt = new DelayedMountTask();
            dmt.execute();
        }
    }

    private void init()
    {
        Utils.LogMsg(getClass().toString(), "SongView", "getting webview");
        // init webView - check
        if (webView == null)
        {
            Utils.LogMsg(getClass().toString(), "init", "using this resulted in null object");
        }
        Utils.LogMsg(getClass().toString(), "init", "enabling javascript and zoom");
        try
        {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setDefaultTextEncodingName("utf-8");
        }
        catch (Exception ex)
        {
            Utils.LogMsg(getClass().toString(), "init", "EXCEPTION - " + ex.getMessage());
        }
        Utils.LogMsg(getClass().toString(), "init", "done enabling javascript");

        // web view client
        WebViewClient client = new WebViewClient() {
            @Override
            public void onLoadResource (WebView view, String url)
            {
                super.onLoadResource(view, url);
                Utils.LogMsg(getClass().toString(), "onLoadResource", "started loading resource =" + url);
            }

            // Song text and theme are applied only here, once the template has loaded, because the
            // functions they call live in that page.
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                Utils.LogMsg(getClass().toString(), "onPageFinished", "url = " + url);
                // set song text
                setSongText();
                // apply user theme
                applyUserTheme();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                Utils.LogMsg(getClass().toString(), "onPageStarted", "started loading url = " + url);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Utils.LogMsg(getClass().toString(), "onReceivedError", description);
            }
        };
        // apply html template
        Utils.LogMsg(getClass().toString(), "init", "getting datasource item");
        url_load = Utils.AppendPath(mountPath, "Templates");
        url_load = Utils.AppendPath(url_load, "Template_Flam_Android.html");
        url_load = "file://" + url_load;
        // get stanza data for song
        lines = SQLDBHelperWrapper.getLinesForCPMSongInfo(mContext, Utils.FLAM, songID);
        // lines.size() is called straight after the query, so a null result would throw here.
        Utils.LogMsg(getClass().toString(), "init", "found " + String.valueOf(lines.size()) + " lines for verse");
        for (String s : lines)
        {
            Utils.LogMsg(getClass().toString(), "init", "verseline=" + s);
        }
        // The client is attached before loadUrl so that its page-finished hook fires for this
        // load.
        webView.setWebViewClient(client);
        webView.loadUrl(url_load);
    }

    /**
     * Builds {t:title}, then {st:F<num>}, then one entry per line, each closed by a literal
     * backslash-n, and passes the whole as a quoted argument to the page's setSongText. For the
     * name He said "hi", number 12 and lines "a" and "" with displayEmptyLines false, the result
     * is {t:He said \"hi\"}\n{st:F12}\na\n.
     */
    public void setSongText()
    {
        // escape backslashes, then quotes, in the title
        String title = (songName != null) ? songName.replace("\\", "\\\\").replace("\"", "\\\"") : null;
        // A null name is concatenated as the text null, giving {t:null}.
        songLines = "{t:" + title + "}\\n";
        songLines += "{st:F" + String.valueOf(songNum) + "}\\n";
        for (String s : lines)
        {
            // escape backslashes, then quotes
            s = s.replace("\\", "\\\\");
            if (s.contains("\""))
            {
                // The replacement text is backslash-backslash-quote, which replaceAll reads as a
                // literal backslash followed by a quote, so the result matches the plain replace
                // used for the title.
                s = s.replaceAll("\"", "\\\\\"");
            }
            // With displayEmptyLines false, lines that are blank after trimming are dropped; the
            // lines that are kept are not trimmed.
            if (!displayEmptyLines)
            {
                if (!s.trim().isEmpty())
                {
                    songLines += s + "\\n";
                }
            }
            else
            {
                songLines += s + "\\n";
            }
        }
        Utils.LogMsg(getClass().toString(), "setSongText", "setting");
        String function = "setSongText(\"" + songLines + "\")";
        Utils.LogMsg(getClass().toString(), "setSongText", "function->" + function);
        // No result callback is passed, so whatever the page function returns is discarded.
        webView.evaluateJavascript(function, null);
    }

    /**
     * Reapplies the native colours, then calls four page functions in order: one named after the
     * theme, applyFont, applyFontSize and hideChords. For a size extra of 18 the size call is
     * applyFontSize("18px").
     */
    public void applyUserTheme()
    {
        // apply theme
        applyThemeLocal();
        Utils.LogMsg(getClass().toString(), "applyUserTheme", "applying user theme");
        // The theme's string form is used directly as a function name, so the template must define
        // a function with exactly that name.
        String function = theme.toString()+"()";
        Utils.LogMsg(getClass().toString(), "applyUserTheme", "function=" + function);
        webView.evaluateJavascript(function, null);
        // apply font
        function = "applyFont(\""+ font+"\")";
        Utils.LogMsg(getClass().toString(), "applyUserTheme", "function=" + function);
        webView.evaluateJavascript(function, null);
        // apply font size
        function = "applyFontSize(\""+cpmFontSize+"px\")";
        Utils.LogMsg(getClass().toString(), "applyUserTheme", "function=" + function);
        webView.evaluateJavascript(function, null);
        // hide chords
        function = "hideChords()"; // hard coded
        Utils.LogMsg(getClass().toString(), "applyUserTheme", "function=" + function);
        webView.evaluateJavascript(function, null);
    }

    /**
     * A task used to delay mounting the obb briefly
     *
     */
    protected class  DelayedMountTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Waits 100 ms off the UI thread; setupObbMount then runs on the UI thread.
         */
        int timer = 100;

        public DelayedMountTask() {}

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(timer);
            }
            catch (Exception e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            setupObbMount();
        }
    }

    private void setupObbMount()
    {
        // Mounting starts only when ObbUtils reports AVAILABLE; in any other state this method
        // starts nothing.
        Utils.LogMsg(getClass().toString(), "setupObbMount", "entered");
        // get obb mount path
        if (obbUtils.checkStatus() == ObbUtils.ObbState.AVAILABLE) {
            Utils.LogMsg(getClass().toString(), "setupOBBMount", "obb is available");
            // start process
            Utils.LogMsg(getClass().toString(), "setupOBBMount", "obb not mounted so initiating mount");
            obbUtils.mountObb();
        }
    }

    /**
     * The status code is not read. mountPath is stored even when the path is empty, but init runs
     * only for a non-null, non-empty path, so otherwise the page stays unloaded.
     */
    @Override
    public void setObbStatusChanged(String path, int status)
    {
        // get obb path
        mountPath = path;
        // can resume
        if ((path != null) && (path.length() > 0)) {
            // init webview
            init();
        }
    }

    /**
     * Returning true marks the home item as handled; any other item falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes back to the song pages, as the back button does.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When disableAutoLock is true the screen is kept on while this window is shown, and otherwise
     * the flag is cleared. Any exception, including one from unboxing the Boolean, is logged and
     * leaves the flag unchanged.
     */
    private void setAutoLock()
    {
        try {
            if (disableAutoLock) {
                Utils.LogMsg(getClass().toString(), "disableAutoLock", "disabling auto lock");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                Utils.LogMsg(getClass().toString(), "disableAutoLock", "enabling auto lock");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch (Exception e) {
            Utils.LogMsg(getClass().toString(), "setAutoLock", e.getMessage());
        }
    }

}
