/*
 * Drives the advanced search from the main menu through the form, the results list and a found
 * song to the verse picker, and checks that the form and the results survive recreation, even
 * while a search is pending. AsyncTask work goes through ShadowPausedAsyncTask's executor
 * override: the first test runs it inline, and the second queues it so it runs at a chosen moment.
 */
package za.org.seldafen.liedboek;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.org.seldafen.liedboek.Taps.click;
import static za.org.seldafen.liedboek.Taps.idle;
import static za.org.seldafen.liedboek.Taps.next;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchTest
{
    @Test
    public void twoKeysFindThePsalmsHighlightThemAndAddOneToAList() throws Exception
    {
        // Runs AsyncTask work inline on the calling thread, so a search finishes within the tap
        // that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ExpansionFile.install();
        MainViewActivity main = (MainViewActivity) StartApp.launch();
        click(main.findViewById(R.id.lv_opgawe), 4);
        AdvancedSearchActivity form = next(main, AdvancedSearchActivity.class);

        // The button is disabled with no keys. The two keys enable it, and clicking every song
        // type's toggle disables it again, so a key and a selected type are both needed.
        assertFalse(form.b_lied_soek.isEnabled());
        ((EditText) form.findViewById(R.id.et_verse_key_1)).setText("berg");
        ((EditText) form.findViewById(R.id.et_verse_key_2)).setText("lig");
        assertTrue(form.b_lied_soek.isEnabled());
        ViewGroup types = (ViewGroup) form.findViewById(R.id.lv_searchSongTypes);
        assertEquals(3, types.getChildCount());
        for (int i = 0; i < types.getChildCount(); i++)
            ((SearchTogglelistViewCell) types.getChildAt(i)).tb_shouldSearch.performClick();
        assertFalse(form.b_lied_soek.isEnabled());
        SearchTogglelistViewCell psalms = (SearchTogglelistViewCell) types.getChildAt(0);
        // Row 0 is song type 0, the psalms, and clicking it again is enough for the search to go
        // ahead.
        assertEquals(0, psalms.songType);
        psalms.tb_shouldSearch.performClick();
        form.b_lied_soek.performClick();
        AdvanceSearchResultsActivity results = next(form, AdvanceSearchResultsActivity.class);

        ListView found = (ListView) results.findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < found.getCount(); i++)
            names.add(((SearchResultItem) found.getItemAtPosition(i)).SongName);
        // With only the psalms searched, the hits are Psalm 1 and Psalm 2, in that order.
        assertEquals(Arrays.asList("Psalm 1", "Psalm 2"), names);
        // The row's text2 starts with the verse number and the verse's line that contains berg.
        TextView hits = (TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.text2);
        assertTrue(hits.getText().toString().startsWith("vers 1: Die more breek oor berg en vlakte,"));

        click(found, 0);
        DisplaySearchedSongActivity song = next(results, DisplaySearchedSongActivity.class);
        WebView page = (WebView) song.findViewById(R.id.songWebView);
        // The template's scripts run only at onPageFinished, which the shadow never calls itself,
        // so the test clears the record and calls it.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/Templates/Template_Song_Search_Android.html"));
        List<String> scripts = RecordingWebView.scripts(page);
        scripts.clear();
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals("setSongName(\"Psalm 1\")", scripts.get(0));
        assertTrue(scripts.get(1).startsWith("setSongText(\"<li>\\nDie more breek"));
        // Script 2 is left unchecked; scripts 3 and 4 highlight each key in the order entered.
        assertEquals(Arrays.asList("findit(\"berg\")", "findit(\"lig\")"), scripts.subList(3, 5));

        // The action opens PreviewVersesActivity for the shown song, and choosing all verses
        // passes verses 1 to 3 on in a SongData extra.
        shadowOf(song).clickMenuItem(R.id.action_add_song_to_list);
        PreviewVersesActivity verses = next(song, PreviewVersesActivity.class);
        assertEquals("Psalm 1", verses.selectedSong.songName);
        verses.findViewById(R.id.b_alle_verse).performClick();
        verses.findViewById(R.id.b_verse_vertoon).performClick();
        Intent list = shadowOf(verses).getNextStartedActivity();
        assertEquals(LoadSanglysView.class.getName(), list.getComponent().getClassName());
        assertEquals("[1, 2, 3]", ((SongData) list.getParcelableExtra("songToAdd")).getVersesAsArray().toString());
    }

    @Test
    public void theFormAndTheResultsKeepTheirStateWhenRotatedEvenMidSearch() throws Exception
    {
        List<Runnable> searches = new ArrayList<>();
        // Queues AsyncTask work instead of running it, so the search is still pending when the
        // results screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(searches::add);
        ExpansionFile.install();
        MainViewActivity main = (MainViewActivity) StartApp.launch();
        click(main.findViewById(R.id.lv_opgawe), 4);
        ActivityController<AdvancedSearchActivity> form = Robolectric.buildActivity(AdvancedSearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        idle();
        ((EditText) form.get().findViewById(R.id.et_verse_key_1)).setText("berg");
        form.recreate();
        idle();
        assertEquals(contentColor(form.get()), ((ColorDrawable) form.get().findViewById(R.id.container).getBackground()).getColor());
        ViewGroup types = (ViewGroup) form.get().findViewById(R.id.lv_searchSongTypes);
        // Starts at 1, so the psalms in row 0 stay selected and the other types are switched off.
        for (int i = 1; i < types.getChildCount(); i++)
            ((SearchTogglelistViewCell) types.getChildAt(i)).tb_shouldSearch.performClick();
        form.get().b_lied_soek.performClick();

        ActivityController<AdvanceSearchResultsActivity> results = Robolectric.buildActivity(AdvanceSearchResultsActivity.class,
                shadowOf(form.get()).getNextStartedActivity()).setup();
        // This is the progress dialog of the pending search, and recreating the results screen
        // must leave it closed.
        Dialog searching = ShadowDialog.getLatestDialog();
        results.recreate();
        assertFalse(searching.isShowing());
        for (Runnable search : new ArrayList<>(searches))
            search.run();
        ListView found = (ListView) results.get().findViewById(R.id.listView);
        // The list shows the hits only once the search hands them over on the UI thread.
        assertEquals(0, found.getAdapter().getCount());
        // Idling delivers the posted hits, Psalm 1 and Psalm 2, to the recreated screen's list.
        idle();
        assertEquals(2, found.getCount());
        // No queued work runs after this recreation, so the hits must come from the screen's saved
        // state.
        results.recreate();
        found = (ListView) results.get().findViewById(R.id.listView);
        assertEquals("Psalm 2", ((SearchResultItem) found.getItemAtPosition(1)).SongName);
        assertEquals(contentColor(results.get()), ((ColorDrawable) found.getBackground()).getColor());
    }

    /**
     * The content colour of theme3, the theme the freshly launched app shows, is the expected
     * background.
     */
    private static int contentColor(Activity screen)
    {
        return new ColorScheme(MainViewActivity.Themes.theme3, screen).getContentBGColor();
    }
}
