/*
 * Tests Flam-range songs, section 1 of the song list, as MainViewActivity shows them. It covers a
 * page per verse, chords hidden without a valid licence, a notice dialog, locked transposing, the
 * empty-lines setting reaching open pages, and the song info screen. loaded checks that a page
 * loaded the Flam template from the mount, fires onPageFinished by hand and returns the recorded
 * scripts, which the assertions compare exactly.
 */
package za.org.seldafen.liedboek;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.org.seldafen.liedboek.Taps.click;
import static za.org.seldafen.liedboek.Taps.idle;
import static za.org.seldafen.liedboek.Taps.next;

@RunWith(RobolectricTestRunner.class)
public class FlamSongTest
{
    /**
     * These are the escaped title and subtitle lines that begin each song text inside
     * setSongText's argument; each \\n here is a backslash and an n in the script.
     */
    private static final String F1 = "{t:Lig op my Pad}\\n{st:F1}\\n";
    /**
     * The start of verse 2 of the song in row 1. The tests append the closing quote and
     * parenthesis, with an extra \\n once empty lines are shown.
     */
    private static final String F2_VERSE_2 = "setSongText(\"{t:Nuwe Dag}\\n{st:F2}\\n[Eb]Hande [F]op, [Bb]harte [Gm]oop,\\n"
            + "[Eb]ons vier die [F]lewe en die [Bb]hoop.\\n";

    @Test
    public void aFlamSongIsShownVerseByVerseWithoutChordsTheNoticeShownAndTransposingLocked() throws Exception
    {
        MainViewActivity main = showFlamSong(0);
        ViewPager pager = main.findViewById(R.id.pager);
        // Three pages, each a FlamView, tagged with their positions.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(pager.findViewWithTag(1) instanceof FlamView);
        // Nothing has been transposed yet, so the current key is the song's own, G.
        assertEquals("G", ((FlamView) pager.findViewWithTag(0)).currentKey);
        // The text comes first, then theme, font and size, with hideChords last.
        assertEquals(Arrays.asList("setSongText(\"" + F1 + "[G]Lig op my [C]pad, [G]lig in my [D]hart,\\n"
                        + "[G]U lei my [C]deur die [D]donker [G]nag.\\n[Em]Ek loop nie [C]meer al[D]leen nie.\\n\")",
                "theme3()", "applyFont(\"Arial\")", "applyFontSize(\"16px\")", "hideChords()"), loaded(main, pager.findViewWithTag(0)));

        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("Kennisgewing", ((TextView) notice.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // button2 hides the notice for good by saving mrlNoticeDismissed.
        notice.findViewById(android.R.id.button2).performClick();
        idle();
        assertTrue(main.getSharedPreferences("SettingsFile", 0).getBoolean("mrlNoticeDismissed", false));

        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_transpose).isEnabled());
        shadowOf(main).clickMenuItem(R.id.action_text_settings);
        View popup = main.settingsCPMPopupWindow.getContentView();
        // The chords toggle is disabled, and its label says the licence is invalid.
        assertEquals("Wys akkoorde (Ongeldige lisensie)", ((TextView) popup.findViewById(R.id.l_toggleChords)).getText().toString());
        assertFalse(popup.findViewById(R.id.toggleChords).isEnabled());
    }

    @Test
    public void theEmptyLinesSwitchReachesTheOpenPagesAndGoedHidesTheNoticeForTheRun() throws Exception
    {
        MainViewActivity main = showFlamSong(1);
        ViewPager pager = main.findViewById(R.id.pager);
        Dialog notice = ShadowDialog.getLatestDialog();
        // button1 closes the notice, and moving to the next page must not show it again in this
        // run.
        notice.findViewById(android.R.id.button1).performClick();
        idle();
        pager.setCurrentItem(1);
        assertSame(notice, ShadowDialog.getLatestDialog());

        List<String> scripts = loaded(main, pager.findViewWithTag(1));
        assertEquals(F2_VERSE_2 + "\")", scripts.get(0));
        shadowOf(main).clickMenuItem(R.id.action_text_settings);
        // Toggling empty lines reruns setSongText on the open page, recorded as script 5, now
        // ending with an extra \\n.
        main.settingsCPMPopupWindow.getContentView().findViewById(R.id.toggleEmptyLInes).performClick();
        assertEquals(F2_VERSE_2 + "\\n\")", scripts.get(5));
        main.settingsCPMPopupWindow.dismiss();
        // The popup has saved displayEmptyLines by the time it is dismissed.
        assertTrue(main.getSharedPreferences("SettingsFile", 0).getBoolean("displayEmptyLines", false));
    }

    @Test
    public void theSongInfoScreenShowsTheSongsInfoLines() throws Exception
    {
        MainViewActivity main = showFlamSong(0);
        shadowOf(main).clickMenuItem(R.id.action_song_info);
        CPMSongInfoAvtivity info = next(main, CPMSongInfoAvtivity.class);
        // The info screen runs setSongText with the title lines followed by the info lines.
        assertEquals("setSongText(\"" + F1 + "Woorde en musiek: voorbeeldteks vir toetse\\nTema: lig en leiding\\n"
                + "Gebruik: opening van die erediens\\n\")", loaded(info, info.findViewById(R.id.webView)).get(0));
        // Home finishes the info screen.
        shadowOf(info).clickMenuItem(android.R.id.home);
        assertTrue(info.isFinishing());
    }

    /** From the launcher: Liedere, the Flam range, the song in the given row. */
    private static MainViewActivity showFlamSong(int row) throws Exception
    {
        ExpansionFile.install();
        MainViewActivity main = (MainViewActivity) StartApp.launch();
        click(main.findViewById(R.id.lv_opgawe), 1);
        Activity songs = Taps.chooseSection(main, 1);
        click(songs.findViewById(R.id.lv_weergawes), row);
        Taps.deliver(main, songs);
        return main;
    }

    /** The scripts a page's WebView was asked to run once its Flam template from the mount has loaded. */
    private static List<String> loaded(Activity activity, View page)
    {
        // The info screen's page is the WebView itself, while a pager page holds songWebView.
        WebView web = page instanceof WebView ? (WebView) page : page.findViewById(R.id.songWebView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file://" + ObbUtils.getInstance(activity, null).getMountPath() + "/Templates/Template_Flam_Android.html", url);
        // The shadow never calls the client, so onPageFinished is fired here to run the page's
        // scripts.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return RecordingWebView.scripts(web);
    }
}
