/*
 * Walks through song display with Robolectric: the app is launched, the Taps helpers pick songs,
 * and the tests inspect the pager, its WebViews and the screens that get started. A WebView loads
 * nothing here, so the tests call onPageFinished themselves. That call is what makes the song page
 * run its scripts, which RecordingWebView keeps for the asserts. Each test installs the expansion
 * file before launch, because the page template is read from its mount path.
 */
package za.org.seldafen.liedboek;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static za.org.seldafen.liedboek.Taps.click;
import static za.org.seldafen.liedboek.Taps.next;
import static za.org.seldafen.liedboek.Taps.showPsalm;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongFlowTest
{
    @Test
    public void aPsalmsTwoChosenVersesAreShownOnePagePerVerse() throws Exception
    {
        MainViewActivity main = showVersesOneAndThreeOfPsalm2();
        ViewPager pager = main.findViewById(R.id.pager);
        // Two chosen verses give two song pages, plus a third page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // Pages carry their index as tag, which is how later lines reach a given page.
        assertTrue(pager.findViewWithTag(0) instanceof SongView && pager.findViewWithTag(1) instanceof SongView);

        WebView web = pager.findViewWithTag(0).findViewById(R.id.songWebView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The template path comes from where the expansion file is mounted, so the URL differs
        // with that path.
        String mount = ObbUtils.getInstance(main, null).getMountPath();
        assertEquals("file://" + mount + "/Templates/Template_Verse_Android.html", url);
        // Page loading is only simulated, so the finish callback is invoked by hand to make the
        // page run its scripts.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Text first, then theme, font, font size and alignment; the expected song text contains
        // the HTML with its newlines escaped for the JavaScript string.
        assertEquals(Arrays.asList("setSongText(\"<h1>Psalm 2 vers 1</h1>\\n<p>Die berge staan al eeue stil,</p>\\n"
                        + "<p>hul koppe hoog teen die blou lug;</p>\\n<p>so staan die Here by sy volk,</p>\\n\")",
                "theme3()", "applyFont(\"Arial\")", "applyFontSize(\"20px\")", "applyTextAllignment(\"center\")"),
                RecordingWebView.scripts(web));

        ViewGroup dots = main.findViewById(R.id.pageIndicator);
        // One dot per page, three in all.
        assertEquals(3, dots.getChildCount());
        pager.setCurrentItem(1);
        // theme3, the theme applied above, sets the colour an active dot must take.
        int active = new ColorScheme(MainViewActivity.Themes.theme3, main).getPageControlActiveColor();
        // The dot of the page just selected is tinted with the active colour in SRC_IN mode.
        assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN),
                ((ImageView) dots.getChildAt(1)).getDrawable().getColorFilter());

        // The up arrow in the main view jumps to the last page instead of leaving.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(2, pager.getCurrentItem());
        // The last page is an OpgaweView, not a song page.
        assertTrue(pager.findViewWithTag(2) instanceof OpgaweView);
    }

    @Test
    public void aPsalmsSecondVersionIsListedByItsNumberAndItsQuotedNameIsShown() throws Exception
    {
        ExpansionFile.install();
        MainViewActivity main = (MainViewActivity) StartApp.launch();
        // a second version of Psalm 1, stored after Psalm 2
        SQLiteDatabase songs = SQLDBHelper.getInstance(main).getWritableDatabase();
        // A song row with id 5, whose name holds double quotes.
        songs.execSQL("insert into Song values (?, ?, ?, ?)", new Object[] {5, 1, 0, "Psalm 1 \"Lofsang\""});
        // Verse row 12 is tied to song row 5.
        songs.execSQL("insert into Verse values (?, ?, ?)", new Object[] {12, 5, 1});
        songs.execSQL("insert into Line (Verse_id, Line_Item) values (?, ?)", new Object[] {12, "Sing vir die Here"});
        // Row 1 held Psalm 2 before; the asserted text shows the new version is listed there, next
        // to Psalm 1, even though it was stored later.
        showPsalm(main, 1, 1);
        WebView web = ((ViewPager) main.findViewById(R.id.pager)).findViewWithTag(0).findViewById(R.id.songWebView);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The quotes in the name are escaped inside the JavaScript string argument.
        assertEquals("setSongText(\"<h1>Psalm 1 \\\"Lofsang\\\" vers 1</h1>\\n<p>Sing vir die Here</p>\\n\")",
                RecordingWebView.scripts(web).get(0));
    }

    @Test
    public void aTextSettingReachesTheOpenPagesAndIsSaved() throws Exception
    {
        MainViewActivity main = showVersesOneAndThreeOfPsalm2();
        shadowOf(main).clickMenuItem(R.id.action_text_settings);
        // The text-settings popup the menu item opened; its buttons are clicked directly.
        View popup = main.settingsPopupView.getContentView();
        ViewPager pager = main.findViewById(R.id.pager);
        // One step up from the 20px seen in the first test gives 21px.
        popup.findViewById(R.id.b_increase).performClick();
        // Both open song pages get the change at once, without being reloaded.
        assertRunOnSongPages(pager, "applyFontSize(\"21px\")");
        popup.findViewById(R.id.b_theme5).performClick();
        assertRunOnSongPages(pager, "theme5()");
        main.settingsPopupView.dismiss();

        SharedPreferences settings = main.getSharedPreferences("SettingsFile", 0);
        // The size is saved without its "px" suffix.
        assertEquals("21", settings.getString("fontSize", null));
        assertEquals("theme5", settings.getString("theme", null));

        shadowOf(main).clickMenuItem(android.R.id.home);
        // Runs the main looper so the list reached by the up arrow is ready for a row tap.
        shadowOf(Looper.getMainLooper()).idle();
        click(main.findViewById(R.id.lv_opgawe), 1);
        // Another song chosen later is started with the saved theme.
        assertEquals("theme5", shadowOf(main).getNextStartedActivity().getStringExtra("theme"));
    }

    @Test
    public void theUpArrowOfTheSongScreensCancelsToTheMainView() throws Exception
    {
        ExpansionFile.install();
        MainViewActivity main = (MainViewActivity) StartApp.launch();
        click(main.findViewById(R.id.lv_opgawe), 1);
        // Section row 3 opens the song screen, whose toolbar menu holds one item and no settings
        // item.
        Activity songs = Taps.chooseSection(main, 3);
        Menu menu = ((Toolbar) songs.findViewById(R.id.toolbar)).getMenu();
        assertEquals(1, menu.size());
        assertNull(menu.findItem(R.id.action_settings));
        click(songs.findViewById(R.id.lv_weergawes), 1);
        Activity verses = next(songs, PreviewVersesActivity.class);
        // The verse screen is checked first, then the song screen below it; each must return to
        // the main view.
        for (Activity screen : new Activity[] {verses, songs})
        {
            shadowOf(screen).clickMenuItem(android.R.id.home);
            Intent back = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainViewActivity.class.getName(), back.getComponent().getClassName());
            // The "Cancel" extra tells the main view that the song screens were left without a
            // choice.
            assertTrue(back.getBooleanExtra("Cancel", false));
        }
    }

    /** From the launcher: Liedere, Psalms 1 - 2, Psalm 2, verses 1 and 3, Vertoon. */
    private static MainViewActivity showVersesOneAndThreeOfPsalm2() throws Exception
    {
        ExpansionFile.install();
        MainViewActivity main = (MainViewActivity) StartApp.launch();
        showPsalm(main, 1, 1, 3);
        return main;
    }

    private static void assertRunOnSongPages(ViewPager pager, String script)
    {
        // Pages 0 and 1 are the song pages; page 2 has no song WebView.
        for (int page = 0; page < 2; page++)
            assertTrue(RecordingWebView.scripts(pager.findViewWithTag(page).findViewById(R.id.songWebView)).contains(script));
    }
}
