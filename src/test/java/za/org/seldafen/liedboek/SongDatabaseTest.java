/*
 * Calls the data-layer entry points of SQLDBHelperWrapper, SQLDBHelperSL and XMLSonglistHelper
 * directly on the seed databases and checks their results. These cover song and verse lookup,
 * keyword search in verse and song mode, saved-list storage, and the XML round trip with its
 * validation. The helpers at the end flatten results into strings, so one assertEquals compares a
 * whole list, its order included. Each test starts from fresh singletons, so no database state
 * leaks between tests.
 */
package za.org.seldafen.liedboek;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The data layer on the seed databases, called as the app's screens call it. */
@RunWith(RobolectricTestRunner.class)
public class SongDatabaseTest
{
    /**
     * The application context, passed to every data-layer call.
     */
    private Context c;

    @Before
    public void setUp() throws Exception
    {
        // Drops the cached database helpers, so lists saved by an earlier test are gone.
        StartApp.resetSingletons();
        c = RuntimeEnvironment.getApplication();
    }

    @Test
    public void songsAndVerses()
    {
        // SelekteerWeergawe: the songs of a range; SongView / FlamView: one verse's lines
        assertEquals("[1 Psalm 1, 2 Psalm 2]", songs(SQLDBHelperWrapper.getSongList(c, 0, 1, 50)));
        // A range holding a single song returns a one-element list.
        assertEquals("[102 Nuwe Dag]", songs(SQLDBHelperWrapper.getSongList(c, 4, 2, 2)));
        // Psalm 2 has three verses, which matches the three lines read for its verse 3 below.
        assertEquals(3, SQLDBHelperWrapper.getNumberOfVerses(c, 0, 2, 2));
        assertEquals(Arrays.asList("Die Here waak oor dag en nag,", "sy oog bly op ons pad;", "ons vrees nie, want Hy is ons krag."),
                SQLDBHelperWrapper.getLinesForVerse(c, 0, 2, 3, 2));
        assertEquals(Arrays.asList("{c:Koor}", "[C]Sing, sing, [G]sing vir die [D]Heer,", "[C]sing van sy [G]goedheid [D]telkens [G]weer."),
                SQLDBHelperWrapper.getLinesForFlamVerse(c, 4, 1, 2, 101));
        // A whole song with its verses; index 1 is the second verse.
        SongItem lied = SQLDBHelperWrapper.getLinesForSong(c, 2, 2, 4);
        assertEquals(2, lied.getVerses().size());
        assertEquals("By elke draai wag nuwe hoop,", lied.getVerses().get(1).lines.get(0));
    }

    @Test
    public void searches()
    {
        // VERSE requires all keys in one verse; SONG lets them fall in different verses of the
        // same song.
        Utils.AdvanceSearchType verse = Utils.AdvanceSearchType.VERSE, song = Utils.AdvanceSearchType.SONG;
        // Each hit pairs a verse number with the matching line; a song with several matching lines
        // lists each hit.
        assertEquals("[1 Psalm 1: 1 ons loof die Heer met al ons krag,, 2 Psalm 2: 2 ons dank die Heer vir elke dag,]",
                hits(SQLDBHelperWrapper.advanceSearch(c, keys("Heer"), 0, verse, -1)));
        // A key may contain a space and an apostrophe and still matches as one phrase.
        assertEquals("[102 Nuwe Dag: 1 Die son kom op, 'n nuwe dag,]",
                hits(SQLDBHelperWrapper.advanceSearch(c, keys("'n nuwe"), 4, verse, -1)));
        // two keys: in one verse, or anywhere in the song
        assertEquals("[]", hits(SQLDBHelperWrapper.advanceSearch(c, keys("son", "nag"), 0, verse, -1)));
        // Psalm 1 matches here although no verse holds both words: "son" is in verse 1 and "nag"
        // in verse 3, which is why the VERSE search above is empty.
        assertEquals("[1 Psalm 1: 1 die son skyn warm op die land; 3 Wanneer die nag oor ons kom sak,, "
                        + "2 Psalm 2: 2 Die son gaan onder in die weste, 3 Die Here waak oor dag en nag,]",
                hits(SQLDBHelperWrapper.advanceSearch(c, keys("son", "nag"), 0, song, -1)));
        // three keys
        assertEquals("[102 Nuwe Dag: 1 Die son kom op, 'n nuwe dag, 1 elke more wys sy krag.]",
                hits(SQLDBHelperWrapper.advanceSearch(c, keys("son", "dag", "krag"), 4, verse, -1)));
        // One missing key is enough to fail the VERSE search, even though the SONG search below
        // finds all three in song 101.
        assertEquals("[]", hits(SQLDBHelperWrapper.advanceSearch(c, keys("lig", "nag", "Heer"), 4, verse, -1)));
        assertEquals("[101 Lig op my Pad: 1 Lig op my pad, lig in my hart, 1 U lei my deur die donker nag. 2 Sing, sing, sing vir die Heer,]",
                hits(SQLDBHelperWrapper.advanceSearch(c, keys("lig", "nag", "Heer"), 4, song, -1)));
        // All six lines of the first result that hold a key are returned, not one per verse.
        assertEquals(6, SQLDBHelperWrapper.advanceSearch(c, keys("dag", "lied", "ons"), 2, verse, -1).get(0).getHits().size());
    }

    @Test
    public void songListSavedLoadedRenamedDeletedAndSentAsXml()
    {
        // LoadSanglysView.doSaveSongList, then SanglysViewActivity.addSongToList
        SQLDBHelperSL sl = SQLDBHelperSL.getInstance(c);
        SonglistDatasource list = new SonglistDatasource();
        list.addSong(song(0, 1, 1, "Psalm 1", 1, 3));
        // The name is free before the first write.
        assertFalse(sl.doesListExist("Sondag"));
        list.listName = "Sondag";
        // The list takes its name from listName when written; addSongToList then appends to it by
        // that name.
        assertTrue(sl.writeSonglist(list));
        assertTrue(sl.addSongToList(song(4, 2, 102, "Nuwe Dag", 1, 2, 3), "Sondag"));

        // LoadSanglysView: the saved lists, one opened, renamed and deleted
        ArrayList<SonglistEntry> saved = sl.readSongLists();
        assertEquals(1, saved.size());
        // Opens the list through the id that readSongLists returned.
        SonglistDatasource loaded = sl.loadSavedList(c, saved.get(0).listID);
        // Songs keep their order of addition and their verses in ascending order.
        assertEquals("Sondag: [1 Psalm 1 [1, 3], 102 Nuwe Dag [1, 2, 3]]", list(loaded));
        // New name first, old name second: renaming "Sondag" gives "Aand", as the next line
        // checks.
        assertTrue(sl.renameSongList("Aand", "Sondag"));
        assertEquals("Aand", sl.readSongLists().get(0).listName);
        assertTrue(sl.deleteSonglistWithName("Aand"));
        assertEquals(0, sl.readSongLists().size());

        // SanglysViewActivity e-mails the list; MainViewActivity opens the file and checks it
        SonglistDatasource opened = XMLSonglistHelper.processXMLSonglist(c, XMLSonglistHelper.songListToXML(loaded));
        // A list that goes through XML and back and passes validation comes out the same as the
        // list that was sent.
        assertEquals(list(loaded), list(SQLDBHelperWrapper.validateSongListDatasource(c, opened)));
        opened.songs.get(1).addVerseWithNumber(4);
        // Nuwe Dag gains a verse 4 that the database does not hold, so validation rejects the
        // whole list and returns null.
        assertNull(SQLDBHelperWrapper.validateSongListDatasource(c, opened));
    }

    private static ArrayList<String> keys(String... keys)
    {
        // A new resizable ArrayList per call, not the fixed-size view from Arrays.asList.
        return new ArrayList<>(Arrays.asList(keys));
    }

    private static SongData song(int type, int num, int id, String name, int... verses)
    {
        // Arguments are type, number, song id and name, in the order this helper receives them.
        SongData s = new SongData(type, num, id, name);
        for (int v : verses)
            s.addVerseWithNumber(v);
        return s;
    }

    private static String songs(List<SongData> songs)
    {
        List<String> out = new ArrayList<>();
        for (SongData s : songs)
            out.add(s.song_id + " " + s.songName);
        return out.toString();
    }

    private static String list(SonglistDatasource list)
    {
        List<String> out = new ArrayList<>();
        for (SongData s : list.songs)
            out.add(s.song_id + " " + s.songName + " " + s.getVersesAsArray());
        return list.listName + ": " + out;
    }

    private static String hits(List<SearchResultItem> results)
    {
        List<String> out = new ArrayList<>();
        for (SearchResultItem r : results)
        {
            StringBuilder b = new StringBuilder(r.Song_id + " " + r.SongName + ":");
            for (SearchKeyValuePair h : r.getHits())
                b.append(' ').append(h.key).append(' ').append(h.value);
            out.add(b.toString());
        }
        return out.toString();
    }
}
