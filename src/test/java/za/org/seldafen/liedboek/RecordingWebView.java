/*
 * A Robolectric shadow for WebView that records every script passed to evaluateJavascript, in
 * order, before handing it on to ShadowWebView. Tests read the list through scripts(view), which
 * extracts the shadow of a real WebView; the cast holds only while this shadow is registered for
 * WebView.
 */
package za.org.seldafen.liedboek;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every script a WebView is asked to run, not just the last (registered in robolectric.properties). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView
{
    /**
     * Grows for the life of the WebView and is never cleared, so index 0 is the first script run.
     */
    final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback)
    {
        scripts.add(script);
        // The superclass still stores the last script and callback, so its own checks keep
        // working.
        super.evaluateJavascript(script, callback);
    }

    static List<String> scripts(View webView)
    {
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }
}
