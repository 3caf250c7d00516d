/*
 * Shows one verse of a song in a WebView, using an HTML template that is read from a mounted
 * expansion (OBB) file. The constructor gets the shared ObbUtils instance. If the file is already
 * mounted, the view initialises at once. Otherwise DelayedMountTask asks for a mount after a short
 * pause, and setObbStatusChanged runs init once a mount path arrives. init reads the verse lines
 * from the database and loads the template. When the page finishes loading, setSongText and
 * applyUserTheme push the song, colours, font and chord visibility into the page through
 * JavaScript calls. transpose reruns the same two calls with a new key.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Registers itself with ObbUtils as the listener, so mount results come back through
 * setObbStatusChanged.
 */
public class FlamView extends LinearLayout implements ObbUtils.MyObbListener
{
    private LinearLayout container;
    private WebView webView;

    /**
     * Supplies the song type, number, verse, id, name and keys that the database lookup and the
     * page text are built from.
     */
    private DataSourceItem songItem;

    public MainViewActivity.Themes theme;
    public String                  originalKey;
    /**
     * Starts equal to originalKey and is changed only by transpose; when the two differ,
     * setSongText asks the page to transpose.
     */
    public String                  currentKey;
    public String font;
    public String cpmFontSize;
    public Boolean displayChords;
    /**
     * Chords are shown only when both displayChords and this flag are true.
     */
    public Boolean mrlLicenseValid;
    public String textAlignment;
    /**
     * When false, lines that are blank after trimming are left out of the text sent to the page.
     */
    public Boolean displayEmptyLines;

    /**
     * Comes from ObbUtils at construction when already mounted, or from the mount callback later;
     * init builds the template URL from it.
     */
    private String mountPath;
    ObbUtils obbUtils;
    private String songLines;

    /**
     * Filled in init and read by setSongText each time the text is rebuilt, including on
     * transpose.
     */
    private List<String> lines;

    private String url_load;

    private Context  mContext;

    public FlamView(Context context, DataSourceItem item, MainViewActivity.Themes theme,
                    String font, String fontSize, Boolean showChords, Boolean mrlLicence,
                    Boolean displayEmptyLines)
    {
        super(context);
        // allows you to load the layout xml for this view
        Utils.LogMsg(this.getClass().toString(),"SongView","initialised, inflating view");
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.viewpager_item_flam, this, true);
        container = (LinearLayout) findViewById(R.id.container);

        songItem = item;
        this.theme = theme;
        this.font = font;
        cpmFontSize = fontSize;
        this.displayChords = showChords;
        this.mrlLicenseValid = mrlLicence;
        this.displayEmptyLines = displayEmptyLines;

        originalKey = item.originalKey;
        currentKey = item.currentKey;

        obbUtils = ObbUtils.getInstance(mContext, this);
        // An already-mounted file lets init run now; the else branch defers the mount, so webView
        // stays unset until the callback arrives.
        if (obbUtils.isMounted()) {
            Utils.LogMsg(this.getClass().toString(), "SongView","obb mounted");
            mountPath = obbUtils.getMountPath();
            init();
        }
        else {
            //obb is not mounted, so mount it
            // put a deley in for a short time to prevent calling the mount too quickly
            new DelayedMountTask().execute();

        }
    }

    /**
     * Matches the native container and the WebView background to the theme, so no differently
     * coloured area shows around or behind the page; needs webView, so it is only reached after
     * init.
     */
    private void applyThemeLocal() {
        ColorScheme cs = new ColorScheme(theme, mContext);
        container.setBackgroundColor(cs.getContentBGColor());
        webView.setBackgroundColor(cs.getContentBGColor());
    }

    private void init() {
        // initialise the webiew
        Utils.LogMsg(this.getClass().toString(),"SongView","getting webview");
        webView = (WebView)findViewById(R.id.songWebView);
        if (webView == null) Utils.LogMsg(this.getClass().toString(), "init", "using this resulted in null object");

        Utils.LogMsg(this.getClass().toString(), "init", "enabling javascript and zoom");
        try {
            // JavaScript must be on for the later evaluateJavascript calls to work; a failure here
            // is logged and loading still goes ahead.
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setDefaultTextEncodingName("utf-8");

        } catch (Exception ex) {
            Utils.LogMsg(this.getClass().toString(), "init", "EXCEPTION - " + ex.getMessage());
        }

        Utils.LogMsg(this.getClass().toString(), "init", "done enabling javascript");

        // Only onPageFinished does real work; the other overrides just log what is loading or
        // failing.
        WebViewClient client = new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Utils.LogMsg(this.getClass().toString(), "onLoadResource", "started loading resource =" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Utils.LogMsg(this.getClass().toString(), "onPageFinished", "url = " + url);
                // These calls run only after the template has loaded, since the JavaScript
                // functions they call come from that page.
                setSongText();
                applyUserTheme();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Utils.LogMsg(this.getClass().toString(), "onPageStarted", "started loading url = " + url);
            }

            @Override
            public void onReceivedError(WebView webView, int i, String msg, String url) {
                Utils.LogMsg(this.getClass().toString(), "onReceivedError", msg);
            }
        };

        url_load = Utils.AppendPath(mountPath, "Templates");
        url_load = Utils.AppendPath(url_load, "Template_Flam_Android.html");
        url_load = "file://" + url_load;

        Utils.LogMsg(this.getClass().toString(),"init","getting datasource item");

        // The lines are read before the page starts loading, so they are ready when onPageFinished
        // calls setSongText.
        lines = SQLDBHelperWrapper.getLinesForFlamVerse(mContext, songItem.songType, songItem.songNum, songItem.verseNum, songItem.song_id);
        Utils.LogMsg(this.getClass().toString(),"init","found " + String.valueOf(lines.size()) + " lines for verse");
        for (String line: lines) {
            Utils.LogMsg(this.getClass().toString(),"init","verseline=" +  line);
        }

        // The client is attached before loadUrl, so the first page load already reports
        // onPageFinished to it.
        webView.setWebViewClient(client);
        Utils.LogMsg(this.getClass().toString(),"init","loading from obb template");
        webView.loadUrl(url_load);

    }

    /**
     * Starts a mount only when ObbUtils reports AVAILABLE; in any other state nothing happens, and
     * init is not reached from this path.
     */
    private void setupObbMount()
    {
        Utils.LogMsg(this.getClass().toString(),"setupObbMount","entered");
        if (obbUtils.checkStatus() == ObbUtils.ObbState.AVAILABLE) {
            Utils.LogMsg(this.getClass().toString(),"setupOBBMount","obb is available");
            Utils.LogMsg(this.getClass().toString(),"setupOBBMount","obb not mounted so initiating mount");
            obbUtils.mountObb();
            // now we wait for caller
        }
    }

    /**
     * Runs one JavaScript call per setting, in order: theme, font, font size and then chord
     * visibility.
     */
    public void applyUserTheme()
    {
        applyThemeLocal();

        Utils.LogMsg(this.getClass().toString(),"applyUserTheme","applying user theme");
        // The theme's enum name is used as the function name, so a constant named Dark would call
        // "Dark()".
        String function = theme.toString() + "()";
        Utils.LogMsg(this.getClass().toString(),"applyUserTheme","function=" + function);
        webView.evaluateJavascript(function, null);

        function = "applyFont(\"" + escapeJsString(font) + "\")";
        Utils.LogMsg(this.getClass().toString(),"applyUserTheme","function=" + function);
        webView.evaluateJavascript(function, null);

        // The size is passed with a px unit, so a setting of "18" becomes applyFontSize("18px").
        function = "applyFontSize(\"" + escapeJsString(cpmFontSize) + "px\")";
        Utils.LogMsg(this.getClass().toString(),"applyUserTheme","function=" + function);
        webView.evaluateJavascript(function, null);

        // Both flags must be true for showChords; if either is false the page hides chords.
        if (displayChords && mrlLicenseValid) function = "showChords()";
        else function = "hideChords()";

        Utils.LogMsg(this.getClass().toString(),"applyUserTheme","function=" + function);
        webView.evaluateJavascript(function, null);

    }

    public int getSongID() {
        return songItem.song_id;
    }

    /**
     * Puts a 100 ms pause off the UI thread before setupObbMount runs, rather than mounting
     * straight from the constructor.
     */
    protected class DelayedMountTask extends AsyncTask<Void, Void, Void> {

        int timer = 100;

        public DelayedMountTask() { };

        @Override

        protected Void doInBackground(Void... param)
        {
            try {
                // An interrupted sleep is ignored, and the mount request still follows.
                Thread.sleep(timer);
            }
            catch (Exception ex) {;}

            return null;

        }

        @Override
        protected void onPostExecute(Void result)
        {
            // onPostExecute runs on the UI thread, so setupObbMount and any later init run there
            // too.
            setupObbMount();

        }

    }
    @Override
    public void setObbStatusChanged(String path, int status) {
        // initialise the view once a mount path is known
        mountPath = path;
        // A null or empty path leaves the view without a WebView setup, and no page is loaded.
        if (mountPath != null && mountPath.length() > 0)
            init();

    }
    /**
     * Builds ChordPro-style text with a title directive, a subtitle directive and one entry per
     * verse line, and hands it to the page as a single JavaScript string argument.
     */
    public void setSongText()
    {
        // "\\n" puts a backslash and an n into the Java string, which the JavaScript string
        // literal turns into a newline; for a song named Hymn this starts {t:Hymn} and then a line
        // break.
        songLines = "{t:" + escapeJsString(songItem.songName) + "}\\n";
        String subTitle = "";
        // A FLAM song's subtitle is "F" plus its number, so song 12 gives {st:F12}; every other
        // type reads its subtitle from the CPM database by type and id.
        if (songItem.songType == Utils.FLAM) {
            songLines += "{st:F" + String.valueOf(songItem.songNum) + "}\\n";
        } else {
            subTitle = SQLDBHelperCPM.getInstance(mContext).getSongSubtitle(songItem.songType, songItem.song_id);
            songLines += "{st:" + escapeJsString(subTitle) + "}\\n";
        }

        String line;

        for (String str : lines) {
            line = escapeJsString(str);
            // The blank test uses the raw line, so a line of spaces only counts as empty and is
            // skipped.
            if (!displayEmptyLines) {
                if (str.trim().isEmpty()) continue;
            }
            songLines += line + "\\n";
        }

        Utils.LogMsg(this.getClass().toString(),"setSongText","setting");
        String function = "setSongText(\"" + songLines + "\")";
        // When the keys differ, both keys go to the page's transposing function; for example,
        // original G and current A call setSongTextWithTranspose(text, "G", "A").
        if (!currentKey.equals(originalKey)) function = "setSongTextWithTranspose(\"" + songLines + "\", \"" + escapeJsString(originalKey) + "\", \"" + escapeJsString(currentKey) + "\")";
        Utils.LogMsg(this.getClass().toString(),"setSongText","function->" + function);
        webView.evaluateJavascript(function,null);

    }

    /**
     * Escapes a value so it can sit inside a double- or single-quoted JavaScript string literal:
     * backslash, both quotes, CR, LF and the two Unicode line and paragraph separators, which
     * would otherwise end or break the literal.
     */
    private static String escapeJsString(String value) {
        // A null value becomes the text "null" instead of failing.
        String s = String.valueOf(value);
        // Sixteen extra characters of capacity leave room for a few escapes without regrowing the
        // buffer.
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Only the view whose song_id matches acts; for any other id the call returns without changes.
     * The text and theme are then rebuilt in the page for the new key.
     */
    public void transpose(String newKey, int songID) {
        if (songItem.song_id != songID) return;
        currentKey = newKey;
        setSongText();
        applyUserTheme();
    }
}
