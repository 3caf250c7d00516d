/*
 * Shows one verse of a song as HTML in a WebView, inside an inflated layout. The WebView is set up
 * only once the OBB file is mounted. If it is already mounted, the constructor calls init at once.
 * Otherwise DelayedMountTask waits 100 ms, then setupObbMount requests a mount, and the ObbUtils
 * callback setObbStatusChanged calls init with the mount path. init builds the verse HTML string
 * and then loads the template from the OBB. When the page finishes loading, the text is injected
 * first and the theme, font, size and alignment are applied after it.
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
 * Implements the ObbUtils listener so that a finished mount reaches setObbStatusChanged, which
 * starts init.
 */
public class SongView extends LinearLayout implements ObbUtils.MyObbListener {
    private Context mContext;
    private WebView webView;
    private String mountPath;
    private String url_load;
    /**
     * Supplies songType, songNum, verseNum and song_id for the database query, and songName for
     * the heading.
     */
    private DataSourceItem songItem;
    /**
     * Built in init before loadUrl is called and read by setSongText once the page has finished.
     * Lines are joined with a backslash-n pair, not a real newline.
     */
    private String htmlStr;
    /**
     * These three values are sent as quoted JavaScript string arguments in applyUserTheme, so they
     * must not contain a double quote.
     */
    public String font;
    public String fontSize;
    public String textAlignment;
    ObbUtils obbUtils;
    /**
     * Its toString() is used directly as the name of a JavaScript function in the template.
     */
    public MainViewActivity.Themes theme;
    public SongView(Context context, DataSourceItem song_item, MainViewActivity.Themes user_theme, String user_font, String user_fontSize, String user_textAlignment) {
        super(context);
        Utils.LogMsg(getClass().toString(), "SongView", "initialised, inflating view");
        // save ref to context
        this.mContext = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.viewpager_item_song, this, true);
        this.songItem = song_item;
        this.theme = user_theme;
        this.font = user_font;
        this.fontSize = user_fontSize;
        this.textAlignment = user_textAlignment;

        // Passing this view as the listener is what lets a later mount call back into
        // setObbStatusChanged.
        obbUtils = ObbUtils.getInstance(this.mContext, SongView.this);
        if (obbUtils.isMounted()) {
            Utils.LogMsg(getClass().toString(), "SongView", "obb mounted");
            mountPath = obbUtils.getMountPath();
            init();
        } else {
            // wait briefly, then try to mount the obb
            DelayedMountTask dt = new DelayedMountTask();
            dt.execute();
        }
    }
    private void init() {
        Utils.LogMsg(getClass().toString(), "SongView", "getting webview");
        // find webview
        webView = (WebView) findViewById(R.id.songWebView);
        if (webView==null) Utils.LogMsg(getClass().toString(), "init", "using this resulted in null object");

        Utils.LogMsg(getClass().toString(), "init", "enabling javascript and zoom");
        try {
            WebSettings webSettings = webView.getSettings();
            // enable javascript
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            // enable zoom
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            // enable unicode text
            webSettings.setDefaultTextEncodingName("utf-8");
        } catch (Exception ex) {
            Utils.LogMsg(getClass().toString(), "init", "EXCEPTION - " + ex.getMessage());
        }
        Utils.LogMsg(getClass().toString(), "init", "done enabling javascript");
        //create webview client
        WebViewClient wvclient = new WebViewClient() {
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Utils.LogMsg(getClass().toString(), "onLoadResource", "started loading resource =" + url);
            }
            // The text and theme can only be injected after the template's scripts have loaded.
            // Text goes first, so the theme functions run on content that is already there.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Utils.LogMsg(getClass().toString(), "onPageFinished", "url = " + url);
                // perform any initilaisation on page load finished
                setSongText();
                applyUserTheme();
            }
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Utils.LogMsg(getClass().toString(), "onPageStarted", "started loading url = " + url);

            }

            // Load errors are only logged; no retry or fallback happens here.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Utils.LogMsg(getClass().toString(), "onReceivedError", description);
            }

        };
        Utils.LogMsg(getClass().toString(), "init", "getting datasource item");
        url_load = mountPath;
        url_load = Utils.AppendPath(url_load,"Templates");
        url_load = Utils.AppendPath(url_load,"Template_Verse_Android.html");
        url_load = "file://" + url_load;

        // convert song/verse into HTML string
        List<String> html_lines = SQLDBHelperWrapper.getLinesForVerse(mContext, songItem.songType, songItem.songNum, songItem.verseNum, songItem.song_id);
        htmlStr = "";
        // The "\\n" in the Java source is a backslash followed by n. Inside the JavaScript string
        // literal it becomes a newline. The heading reads like "<h1>Name vers 3</h1>", with each "
        // in the name escaped as in the lines below.
        htmlStr = "<h1>" + songItem.songName.replace("\"", "\\\"") + " vers " + String.valueOf(songItem.verseNum) + "</h1>\\n";
        // Each database line becomes its own paragraph. For example, the line say "come" becomes
        // <p>say \"come\"</p> followed by a backslash-n pair.
        for (String str : html_lines) {
            if (str.contains("\"")) {
                // In replaceAll, the replacement Java text is \\" and the regex replacement reads
                // it as an escaped backslash plus a quote. So each " becomes \", the same result
                // as the plain replace used for the heading.
                str = str.replaceAll("\"", "\\\\\""); //if str contains, replace all occurances of " with \" so it can be passed inside a javascript string
            }
            htmlStr += "<p>" + str + "</p>\\n";
        }
        Utils.LogMsg(getClass().toString(), "init", "htmlStr="+htmlStr);
        // set webview client
        webView.setWebViewClient(wvclient);

        Utils.LogMsg(getClass().toString(), "init", "loading from obb template");
        // load the url from the obb
        webView.loadUrl(url_load);
    }
    private void setSongText() {
        Utils.LogMsg(getClass().toString(), "setSongText", "injecting song text");
        // The whole htmlStr becomes a single JavaScript string argument. This works only because
        // every quote was escaped in init.
        String function = "setSongText(\"" + htmlStr + "\")";
        Utils.LogMsg(getClass().toString(), "setSongText", "function=" + function);
        webView.evaluateJavascript(function,null);
    }
    private void setupObbMount() {
        Utils.LogMsg(getClass().toString(), "setupObbMount", "entered");
        // A mount is requested only when the state is AVAILABLE; in any other state, nothing
        // happens here.
        if (obbUtils.checkStatus() == ObbUtils.ObbState.AVAILABLE) {
            Utils.LogMsg(getClass().toString(), "setupOBBMount", "obb is available");
            Utils.LogMsg(getClass().toString(), "setupOBBMount", "obb not mounted so initiating mount");
            obbUtils.mountObb();
        }
    }
    public void applyUserTheme() {
        Utils.LogMsg(getClass().toString(), "applyUserTheme", "applying user theme");
        // For example, a theme whose toString() is X produces the call X(). The template must
        // define a function with exactly that name.
        String function = theme.toString()+"()";
        Utils.LogMsg(getClass().toString(), "applyUserTheme", "function=" + function);
        webView.evaluateJavascript(function, null);

        function = "applyFont(\"" + font + "\")";
        Utils.LogMsg(getClass().toString(), "applyUserTheme", "function=" + function);
        webView.evaluateJavascript(function, null);

        // The pixel unit is added here, so fontSize holds only the number; "16" becomes
        // applyFontSize("16px").
        function = "applyFontSize(\"" + fontSize + "px\")";
        Utils.LogMsg(getClass().toString(), "applyUserTheme", "function=" + function);
        webView.evaluateJavascript(function, null);

        // The JavaScript function name must match the template's spelling exactly, including the
        // double l.
        function = "applyTextAllignment(\"" + textAlignment + "\")";
        Utils.LogMsg(getClass().toString(), "applyUserTheme", "function=" + function);
        webView.evaluateJavascript(function, null);
    }
    @Override
    public void setObbStatusChanged(String path, int status) {
        // The path is stored even when it is null or empty, but init runs only for a non-empty
        // path.
        mountPath = path;
        if ((mountPath != null) && (mountPath.length() > 0)) {
            init();
        }
    }

    /**
     * Sleeps off the UI thread, then calls setupObbMount from onPostExecute, which runs on the UI
     * thread.
     */
    protected class DelayedMountTask extends AsyncTask<Void, Void, Void> {
        int timer;

        public DelayedMountTask() {
            this.timer = 100;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An interrupted sleep is ignored, and onPostExecute still runs and requests the
                // mount.
                Thread.sleep(this.timer);
            } catch(Exception ex) {
                //def do nothing on error
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            setupObbMount();
        }
    }

} // End of SongView Class
