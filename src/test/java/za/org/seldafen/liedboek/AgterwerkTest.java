/*
 * Follows the forms section, opened from main menu row 6, through AgterwerkViewActivity. It covers
 * the table of contents from the mounted expansion file, an anchored link, the in-page word
 * search, the theme setting, and back steps that walk the page history before returning to
 * MainViewActivity. The shadow WebView keeps no history and fires no client callbacks unless told
 * to, so the test pushes history entries and turns on load callbacks itself.
 */
package za.org.seldafen.liedboek;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgterwerkTest
{
    @Test
    public void formuliereLinksSearchThemeAndBackToTheMenu() throws Exception
    {
        ExpansionFile.install();
        MainViewActivity main = (MainViewActivity) StartApp.launch();
        shadowOf((ListView) main.findViewById(R.id.lv_opgawe)).performItemClick(6);
        Intent open = shadowOf(main).getNextStartedActivity();
        AgterwerkViewActivity screen = Robolectric.buildActivity(AgterwerkViewActivity.class, open).setup().get();
        idle();
        WebView web = (WebView) screen.findViewById(R.id.agterwerk_webView);
        ShadowWebView page = shadowOf(web);
        // Built from ObbUtils.getInstance as the app reads it, so the expected URLs follow
        // wherever the file was mounted.
        String folder = "file://" + ObbUtils.getInstance(RuntimeEnvironment.getApplication(), null).getMountPath() + "/Agterwerk/";
        assertEquals(folder + "Formuliere_TOC.html", page.getLastLoadedUrl());
        page.pushEntryToHistory(page.getLastLoadedUrl()); // the shadow keeps no history of its own
        page.performSuccessfulPageLoadClientCallbacks(); // later loads call onPageFinished
        Toolbar bar = (Toolbar) screen.findViewById(R.id.toolbar);
        // Search is off on the table of contents and comes on once a linked page has loaded.
        assertFalse(bar.getMenu().findItem(R.id.action_search).isEnabled());

        // A link: the client leaves it to the WebView; the loaded page is scrolled to its anchor.
        String link = folder + "Formulier_Voorbeeld.html#inleiding";
        // false leaves the load to the WebView, so the test then performs that load and adds the
        // history entry as the browser would.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, link));
        web.loadUrl(link);
        page.pushEntryToHistory(link);
        idle();
        // The part after # becomes the id of the element the loaded page is scrolled to.
        assertEquals("scrollToElementWithID(\"inleiding\")", page.getLastEvaluatedJavascript());

        // Search: the bar asks the page for the word and shows its answer.
        assertTrue(bar.getMenu().findItem(R.id.action_search).isEnabled());
        assertTrue(bar.getMenu().performIdentifierAction(R.id.action_search, 0));
        idle();
        EditText word = (EditText) screen.findViewById(R.id.editTextSearch);
        word.setText("lig");
        word.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("findit(\"lig\")", page.getLastEvaluatedJavascript());
        // The page answers with a JSON string current;total, which the label shows as
        // current/total: 1;3 becomes 1/3.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1;3\"");
        assertEquals("1/3", ((TextView) screen.findViewById(R.id.search_label)).getText().toString());
        screen.findViewById(R.id.action_prev).performClick();
        assertEquals("findprev(\"lig\")", page.getLastEvaluatedJavascript());

        // Settings: a new theme is saved.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.action_text_settings, 0));
        assertTrue(screen.settingsPopupView.isShowing());
        screen.settingsPopupView.getContentView().findViewById(R.id.b_whiteonblack).performClick();
        screen.settingsPopupView.dismiss();
        assertEquals("whiteOnBlack", screen.getSharedPreferences("SettingsFile", 0).getString("theme", null));

        // Back walks to the table of contents, then returns to the main view with the theme.
        screen.onBackPressed();
        assertEquals(folder + "Formuliere_TOC.html", web.getUrl());
        // With no history left, this back starts MainViewActivity instead of moving within the
        // page.
        screen.onBackPressed();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainViewActivity.class.getName(), back.getComponent().getClassName());
        // Handing the intent to the running main makes it reread the saved theme and show its last
        // pager page.
        main.onNewIntent(back);
        idle();
        assertEquals(MainViewActivity.Themes.whiteOnBlack, main.theme);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
    }

    /**
     * Runs everything queued on the main looper.
     */
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
