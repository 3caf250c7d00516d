package za.org.seldafen.liedboek;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SonglistFileTest
{
    @Test
    public void aFileOpenedAtStartOpensAsAnUnsavedList() throws Exception
    {
        ExpansionFile.install();
        Uri file = shared(write("sharedFiles/Sondag.lbsl", XMLSonglistHelper.songListToXML(sondag())));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/octet-stream");
        // Cleared so the first start below mounts the expansion file itself.
        StartApp.resetSingletons();
        // Set after the reset, because it is needed for the expansion file to count as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        // The manifest sends a VIEW of such a file to the main view before any other activity.
        assertEquals(MainViewActivity.class.getName(), found.get(0).activityInfo.name);

        // The first start mounts the expansion file; the file opened again from another app starts a second main
        // view, which finds it mounted.
        for (int start = 0; start < 2; start++)
        {
            // Each start gets its own copy of the intent, so the two starts share no state through
            // it.
            Activity main = Robolectric.buildActivity(MainViewActivity.class, new Intent(view)).setup().get();
            // Lets the mount and the file reading queued on the main looper finish before the
            // started intent is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertSondag(main);
        }
    }

    @Test
    public void aFileOpenedWhileRunningOpensAsAnUnsavedList() throws Exception
    {
        ExpansionFile.install();
        MainViewActivity main = (MainViewActivity) StartApp.launch();
        String xml = XMLSonglistHelper.songListToXML(sondag());
        // EDIT with a plain file link is accepted as well as VIEW.
        main.onNewIntent(new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(write("Sondag.lbsl", xml)), "application/octet-stream"));
        assertSondag(main);
        // As a mail app hands over an attachment: a content:// link.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW).setData(shared(write("sharedFiles/Sondag.lbsl", xml))));
        assertSondag(main);
    }

    @Test
    public void aBadFileOrAListTheDatabaseLacksGivesItsMessage() throws Exception
    {
        ExpansionFile.install();
        MainViewActivity main = (MainViewActivity) StartApp.launch();
        SonglistDatasource unknown = sondag();
        // Psalm 3 is not in the database, so the XML is well formed but fails validation.
        unknown.songs.get(0).songName = "Psalm 3";
        // The first file breaks off after an unclosed song with a non-numeric SongID, which gives
        // the format message.
        String[] files = {"<SongList listName=\"Sondag\" version=\"1\"><song SongID=\"x\"/>",
                XMLSonglistHelper.songListToXML(unknown)};
        String[] messages = {"Die gekose datale\u00ear is nie in 'n geldige formaat nie",
                "Die sanglys is nie versoenbaar met die huidige weergawe van die lied databasis nie."};
        for (int i = 0; i < files.length; i++)
        {
            main.onNewIntent(new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(write("Sondag.lbsl", files[i]))));
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Kennisgewing", shadowOf(dialog).getTitle().toString());
            assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith(messages[i]));
            // No list screen is started when the file is rejected.
            assertNull(shadowOf(main).getNextStartedActivity());
            // Closed so the next file's dialog is the only one showing.
            dialog.dismiss();
        }
    }

    /** Psalm 1 verses 1 and 3, lied 2 verse 2. */
    static SonglistDatasource sondag()
    {
        SonglistDatasource list = new SonglistDatasource();
        list.listName = "Sondag";
        SongData psalm = new SongData(0, 1, 1, "Psalm 1");
        psalm.addVerseWithNumber(1);
        psalm.addVerseWithNumber(3);
        SongData lied = new SongData(2, 2, 4, "Die Pad Vorentoe");
        lied.addVerseWithNumber(2);
        list.addSong(psalm);
        list.addSong(lied);
        return list;
    }

    /** The app's own FileProvider link to a file under files/sharedFiles, as the list screen's e-mail sends it. */
    static Uri shared(File file)
    {
        // The authority must match the provider declared for the app, or no link is made for the
        // file.
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "za.org.seldafen.ngfileprovider", file);
    }

    static File write(String name, String text) throws Exception
    {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // Creates sharedFiles when it is needed; FileWriter then replaces any earlier content of
        // the file.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file))
        {
            out.write(text);
        }
        return file;
    }

    /** The main view started the song-list screen, which shows the list unsaved with its songs and verses. */
    private static void assertSondag(Activity main)
    {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SanglysViewActivity.class.getName(), next.getComponent().getClassName());
        // The screen is built from the very intent the main view started, extras included.
        Activity screen = Robolectric.buildActivity(SanglysViewActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = ((DragListView) screen.findViewById(R.id.dlv_sanglys)).getRecyclerView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
        {
            TextView title = rows.getChildAt(i).findViewById(R.id.text1), verses = rows.getChildAt(i).findViewById(R.id.text2);
            // A header row has no second text view, so it shows only its title.
            shown.add(title.getText() + (verses == null ? "" : "|" + verses.getText()));
        }
        // The asterisk marks the list as unsaved; two verses give "Verse:" with two spaces, and
        // one verse gives "Vers:".
        assertEquals(Arrays.asList("Sondag*", "Psalm 1|Verse:  1, 3", "Die Pad Vorentoe|Vers: 2"), shown);
    }
}
