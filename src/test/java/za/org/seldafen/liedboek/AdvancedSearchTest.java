package za.org.seldafen.liedboek;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.org.seldafen.liedboek.Taps.click;
import static za.org.seldafen.liedboek.Taps.next;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchTest
{
    @Test
    public void twoKeysFindThePsalmsHighlightThemAndAddOneToAList() throws Exception
    {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ExpansionFile.install();
        MainViewActivity main = (MainViewActivity) StartApp.launch();
        click(main.findViewById(R.id.lv_opgawe), 4);
        AdvancedSearchActivity form = next(main, AdvancedSearchActivity.class);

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
        assertEquals(0, psalms.songType);
        psalms.tb_shouldSearch.performClick();
        form.b_lied_soek.performClick();
        AdvanceSearchResultsActivity results = next(form, AdvanceSearchResultsActivity.class);

        ListView found = (ListView) results.findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < found.getCount(); i++)
            names.add(((SearchResultItem) found.getItemAtPosition(i)).SongName);
        assertEquals(Arrays.asList("Psalm 1", "Psalm 2"), names);
        TextView hits = (TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.text2);
        assertTrue(hits.getText().toString().startsWith("vers 1: Die more breek oor berg en vlakte,"));

        click(found, 0);
        DisplaySearchedSongActivity song = next(results, DisplaySearchedSongActivity.class);
        WebView page = (WebView) song.findViewById(R.id.songWebView);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/Templates/Template_Song_Search_Android.html"));
        List<String> scripts = RecordingWebView.scripts(page);
        scripts.clear();
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals("setSongName(\"Psalm 1\")", scripts.get(0));
        assertTrue(scripts.get(1).startsWith("setSongText(\"<li>\\nDie more breek"));
        assertEquals(Arrays.asList("findit(\"berg\")", "findit(\"lig\")"), scripts.subList(3, 5));

        shadowOf(song).clickMenuItem(R.id.action_add_song_to_list);
        PreviewVersesActivity verses = next(song, PreviewVersesActivity.class);
        assertEquals("Psalm 1", verses.selectedSong.songName);
        verses.findViewById(R.id.b_alle_verse).performClick();
        verses.findViewById(R.id.b_verse_vertoon).performClick();
        Intent list = shadowOf(verses).getNextStartedActivity();
        assertEquals(LoadSanglysView.class.getName(), list.getComponent().getClassName());
        assertEquals("[1, 2, 3]", ((SongData) list.getParcelableExtra("songToAdd")).getVersesAsArray().toString());
    }
}
