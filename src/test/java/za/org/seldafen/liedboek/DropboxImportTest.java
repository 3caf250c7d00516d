/*
 * Tests importing ChordPro songs from Dropbox through DropboxStandIn, which serves a temporary
 * folder holding three .cpm files. Before each test the files are written, DropboxStandIn is
 * started on the folder, the expansion file is installed, the app is launched and AsyncTask work
 * is made inline; after each test DropboxStandIn is stopped. sync drives DropboxActivity from
 * whichever screen opened it and returns the summary, so the settings entry and the song-list
 * entry share it.
 */
package za.org.seldafen.liedboek;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

import za.org.seldafen.host.DropboxStandIn;

import static org.junit.Assert.assertEquals;
import static za.org.seldafen.liedboek.Taps.click;
import static za.org.seldafen.liedboek.Taps.idle;
import static za.org.seldafen.liedboek.Taps.next;
import static za.org.seldafen.liedboek.Taps.open;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DropboxImportTest
{
    /**
     * The summary after a sync that found three files and added all three.
     */
    private static final String FOUND_THREE = "3 chordpro liedere is in u Dropbox rekening gevind waarvan 3 suksesvol tot die databasis bygevoeg is";

    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();
    private DropboxStandIn standIn;
    private MainViewActivity main;

    @Before
    public void start() throws Exception
    {
        // Each file carries title, subtitle and key directives, and the keys G and D are later
        // read back as originalKey.
        song("Prys.cpm", "{title:Prys die Koning}\n{subtitle:Onbekend}\n{key:C}\n[C]Prys die [F]Koning\n");
        song("Amazing.cpm", "{title:Amazing Grace}\n{subtitle:Newton}\n{key:G}\n[G]Amazing grace, how [C]sweet the sound\n");
        song("Blessed.cpm", "{title:Blessed Assurance}\n{subtitle:Crosby}\n{key:D}\n[D]Blessed assurance, [G]Jesus is mine\n");
        standIn = new DropboxStandIn(dropbox.getRoot());
        ExpansionFile.install();
        main = (MainViewActivity) StartApp.launch();
        // From here AsyncTask work, the sync included, runs inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop()
    {
        standIn.stop();
    }

    @Test
    public void syncFromTheSettingsStoresTheSongsWhichAreListedShownAndTransposed() throws Exception
    {
        AppSettings settings = open(menu(9), AppSettings.class);
        ListView settingsList = (ListView) settings.findViewById(R.id.settingsListView);
        ListAdapter rows = settingsList.getAdapter();
        // The Dropbox row is found by its view type, not by a fixed position.
        int dropboxRow = position(rows, i -> rows.getItemViewType(i) == SettingsOpgaweBaseItem.ITEM_VIEW_TYPE_DROPBOX);
        rows.getView(dropboxRow, null, settingsList).findViewById(R.id.b_lees_meer).performClick();
        assertEquals(FOUND_THREE, sync(settings));

        LiedKeuse2Activity keuse = open(menu(1), LiedKeuse2Activity.class);
        ListView sections = (ListView) keuse.findViewById(R.id.lv_song_opgawe);
        // This is the section row for song type 5, the type the imported songs are read back under
        // below.
        click(sections, position(sections.getAdapter(), i -> ((SongListOpgaweItem) sections.getItemAtPosition(i)).songType == 5));
        SelekteerWeergaweViewActivity weergawe = next(keuse, SelekteerWeergaweViewActivity.class);
        ListView songs = (ListView) weergawe.findViewById(R.id.lv_weergawes);
        List<Object> rowsShown = new ArrayList<>(), sideIndex = new ArrayList<>();
        for (int i = 0; i < songs.getCount(); i++)
        {
            // A row holds either a section letter or a SongData; songs are recorded by name and
            // letters as they are.
            Object row = ((SongSelectionItem) songs.getItemAtPosition(i)).data;
            rowsShown.add(row instanceof SongData ? ((SongData) row).songName : row);
        }
        ViewGroup letters = weergawe.findViewById(R.id.alphSectionIndex);
        for (int i = 0; i < letters.getChildCount(); i++)
            sideIndex.add(((TextView) letters.getChildAt(i)).getText().toString());
        // Songs come in name order with a letter row before each group, and the side index lists
        // only letters that have songs.
        assertEquals(Arrays.asList("A", "Amazing Grace", "B", "Blessed Assurance", "P", "Prys die Koning"), rowsShown);
        assertEquals(Arrays.asList("A", "B", "P"), sideIndex);
        for (String[] song : new String[][] {{"Amazing Grace", "G"}, {"Blessed Assurance", "D"}})
        {
            // Matches by song name and skips the letter rows.
            click(songs, position(songs.getAdapter(), i -> ((SongSelectionItem) songs.getItemAtPosition(i)).data instanceof SongData
                    && ((SongData) ((SongSelectionItem) songs.getItemAtPosition(i)).data).songName.equals(song[0])));
            // Choosing a song starts MainViewActivity. Handing the intent to the running main and
            // idling puts the song in the pager.
            main.onNewIntent(shadowOf(weergawe).getNextStartedActivity());
            idle();
            // Page tag 0 is the first page, and its originalKey is the file's key directive.
            assertEquals(song[1], ((FlamView) main.pager.findViewWithTag(0)).originalKey);
        }

        // Transposes the last song delivered, Blessed Assurance in D.
        shadowOf(main).clickMenuItem(R.id.action_transpose);
        ListView keys = (ListView) main.popupTransposeWindow.getContentView().findViewById(R.id.lv_transpose);
        click(keys, 8); // the original key D is in the middle (6), two half-tones up is E
        assertEquals("E", ((FlamView) main.pager.findViewWithTag(0)).currentKey);
    }

    @Test
    public void aSecondSyncThatFindsNothingKeepsTheStoredSongs() throws Exception
    {
        LiedKeuse2Activity keuse = open(menu(1), LiedKeuse2Activity.class);
        ListView sections = (ListView) keuse.findViewById(R.id.lv_song_opgawe);
        // View type 2 marks the import row in this section list, and it is clicked once per sync.
        int importRow = position(sections.getAdapter(), i -> sections.getAdapter().getItemViewType(i) == 2);
        click(sections, importRow);
        assertEquals(FOUND_THREE, sync(keuse));

        // An empty folder makes the second sync find nothing, and that must not remove what is
        // already stored.
        for (File file : dropbox.getRoot().listFiles())
            assertTrue(file.delete());
        click(sections, importRow);
        assertEquals("0 chordpro liedere is in u Dropbox rekening gevind waarvan 0 suksesvol tot die databasis bygevoeg is", sync(keuse));
        List<String> stored = new ArrayList<>();
        // Read straight from the database, the three songs of the first sync remain, in name
        // order.
        for (SongData song : SQLDBHelperWrapper.getSongList(keuse, 5, 0, 0))
            stored.add(song.songName);
        assertEquals(Arrays.asList("Amazing Grace", "Blessed Assurance", "Prys die Koning"), stored);
    }

    /** DropboxActivity as the given screen started it: "Link" (the sign-in signs in at the stand-in), then "Sync". */
    private String sync(Activity from)
    {
        ActivityController<DropboxActivity> screen = Robolectric.buildActivity(DropboxActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        screen.get().findViewById(R.id.b_link).performClick();
        // Link starts the Dropbox AuthActivity. The sign-in is then done at DropboxStandIn, and
        // the pause and resume let DropboxActivity pick it up and enable Sync.
        assertEquals(AuthActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        DropboxStandIn.signIn();
        screen.pause().resume();
        assertTrue(screen.get().findViewById(R.id.b_sync).isEnabled());
        screen.get().findViewById(R.id.b_sync).performClick();
        // Idling runs the posted result, which shows the summary dialog.
        idle();
        Dialog summary = ShadowDialog.getLatestDialog();
        String message = ((TextView) summary.findViewById(android.R.id.message)).getText().toString();
        // button1, the positive button, closes the summary, and idling settles the screens for the
        // next step.
        summary.findViewById(android.R.id.button1).performClick();
        idle();
        return message;
    }

    private Intent menu(int row)
    {
        click((ListView) main.findViewById(R.id.lv_opgawe), row);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Returns the first position the predicate accepts and fails the test when none does.
     */
    private static int position(ListAdapter adapter, IntPredicate wanted)
    {
        for (int i = 0; i < adapter.getCount(); i++)
            if (wanted.test(i))
                return i;
        throw new AssertionError("no such row");
    }

    private void song(String name, String text) throws Exception
    {
        // Written as UTF-8 into the folder DropboxStandIn serves.
        Files.write(new File(dropbox.getRoot(), name).toPath(), text.getBytes("UTF-8"));
    }
}
