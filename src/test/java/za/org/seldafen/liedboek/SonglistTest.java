/*
 * Drives song lists through their screens as a user would: making and naming a list, adding songs,
 * dragging, swiping rows to delete, renaming, opening, e-mailing and showing a list. The helpers
 * tap through the Taps utilities and Robolectric shadows, feed each started intent into the next
 * screen and read the rows back as "title|verses" strings. The second test opens a file, saves it
 * under the name of an existing list and confirms the overwrite. It then checks that later changes
 * are saved under that name, which leaves only one list.
 */
package za.org.seldafen.liedboek;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static za.org.seldafen.liedboek.Taps.chooseSong;
import static za.org.seldafen.liedboek.Taps.click;
import static za.org.seldafen.liedboek.Taps.idle;
import static za.org.seldafen.liedboek.Taps.next;
import static za.org.seldafen.liedboek.Taps.popupItem;
import static za.org.seldafen.liedboek.Taps.swipeLeft;
import static za.org.seldafen.liedboek.Taps.tapBehind;

@RunWith(RobolectricTestRunner.class)
public class SonglistTest
{
    @Test
    public void aListIsMadeFilledReorderedTrimmedRenamedOpenedEmailedAndShown() throws Exception
    {
        ExpansionFile.install();
        MainViewActivity main = (MainViewActivity) StartApp.launch();
        SanglysViewActivity list = newList(main, "Sondag");
        // Section 3, song row 0 and verse row 2 give Psalm 1 verse 2; section 5, song row 1 gives
        // Die Pad Vorentoe with verses 1 and 2.
        addSong(list, 3, 0, 2);
        addSong(list, 5, 1, 1, 2);
        assertRows(list, "Sondag", "Psalm 1|Vers: 2", "Die Pad Vorentoe|Verse:  1, 2");

        DragListView rows = list.findViewById(R.id.dlv_sanglys);
        // Drags row 2 by its handle to position 1, which moves Die Pad Vorentoe above Psalm 1.
        Taps.drag(rows, 2, 1, R.id.dragImage);
        assertRows(list, "Sondag", "Die Pad Vorentoe|Verse:  1, 2", "Psalm 1|Vers: 2");
        SQLDBHelperSL saved = SQLDBHelperSL.getInstance(list);
        // The new order is already in the database; nothing was saved by hand.
        assertEquals("Die Pad Vorentoe", saved.loadSavedList(list, saved.readSongLists().get(0).listID).songs.get(0).songName);
        // Row 2 is now Psalm 1; swiping reveals the delete button behind it.
        swipeLeft(rows, 2);
        tapBehind(rows, 2, "Verwyder");

        // Cancel leaves the list and opens the screen of saved lists.
        list.findViewById(R.id.b_kanselleer).performClick();
        LoadSanglysView load = next(list, LoadSanglysView.class);
        DragListView lists = load.findViewById(R.id.dlv_lists);
        swipeLeft(lists, 0);
        tapBehind(lists, 0, "Herbenoem");
        answer("Oggend");
        // renamed again, to the same name: no other list has it, so nothing is overwritten
        swipeLeft(lists, 0);
        tapBehind(lists, 0, "Herbenoem");
        answer("Oggend");
        // No overwrite question stays open, because the only list holding the name is the one
        // being renamed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Oggend", saved.readSongLists().get(0).listName);
        lists.getRecyclerView().getChildAt(0).performClick();
        ActivityController<SanglysViewActivity> opened = Robolectric.buildActivity(SanglysViewActivity.class,
                shadowOf(load).getNextStartedActivity()).setup();
        // Recreating the screen proves that the rows are restored and not kept only in the view.
        opened.recreate();
        list = opened.get();
        // Psalm 1 is gone, so the delete was saved before the list was left.
        assertRows(list, "Oggend", "Die Pad Vorentoe|Verse:  1, 2");

        popupItem(list, R.id.action_actionList, 2);
        // Popup item 2 starts a chooser; the send intent travels inside it as EXTRA_INTENT.
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is named after the list and lies under sharedFiles behind the app's provider.
        assertEquals("content://za.org.seldafen.ngfileprovider/sharedFiles/Oggend.lbsl", file.toString());
        // The delimiter "\A" makes next() return the whole stream at once.
        String xml = new Scanner(list.getContentResolver().openInputStream(file)).useDelimiter("\\A").next();
        SonglistDatasource read = XMLSonglistHelper.processXMLSonglist(list, xml);
        assertEquals("Oggend", read.listName);
        assertEquals("[1, 2]", read.songs.get(0).getVersesAsArray().toString());

        list.findViewById(R.id.b_sanglys_vertoon).performClick();
        main.onNewIntent(shadowOf(list).getNextStartedActivity());
        idle();
        // One remaining song with two verses gives two song pages plus a third page.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void anOpenedFileSavedOverAnotherListKeepsItsNewNameForLaterSaves() throws Exception
    {
        ExpansionFile.install();
        MainViewActivity main = (MainViewActivity) StartApp.launch();
        // Makes a saved list named "Oggend" for the opened file to collide with.
        newList(main, "Oggend");
        Uri file = Uri.fromFile(SonglistFileTest.write("Sondag.lbsl", XMLSonglistHelper.songListToXML(SonglistFileTest.sondag())));
        main.onNewIntent(new Intent(Intent.ACTION_VIEW).setData(file));
        SanglysViewActivity list = next(main, SanglysViewActivity.class);
        // Popup item 0 saves, asking first for a name.
        popupItem(list, R.id.action_actionList, 0);
        // The name is taken, so the overwrite question follows.
        answer("Oggend");
        Dialog overwrite = ShadowDialog.getLatestDialog();
        assertEquals("'n Lys met die gekose naam bestaan reeds. Wil u hierdie lys herskryf?",
                ((TextView) overwrite.findViewById(android.R.id.message)).getText().toString());
        overwrite.findViewById(android.R.id.button1).performClick();
        idle();
        // The screen now shows the opened songs under the new name.
        assertRows(list, "Oggend", "Psalm 1|Verse:  1, 3", "Die Pad Vorentoe|Vers: 2");

        DragListView rows = list.findViewById(R.id.dlv_sanglys);
        swipeLeft(rows, 1);
        // Removes Psalm 1 after the overwrite, to see which list the change is saved in.
        tapBehind(rows, 1, "Verwyder");
        popupItem(list, R.id.action_actionList, 1);
        LoadSanglysView load = next(list, LoadSanglysView.class);
        RecyclerView lists = ((DragListView) load.findViewById(R.id.dlv_lists)).getRecyclerView();
        // One saved list only: the opened file replaced "Oggend" instead of being added beside it.
        assertEquals(1, lists.getChildCount());
        lists.getChildAt(0).performClick();
        list.onNewIntent(shadowOf(load).getNextStartedActivity());
        idle();
        // The reopened list lacks Psalm 1, so the delete went to "Oggend" under its new name.
        assertRows(list, "Oggend", "Die Pad Vorentoe|Vers: 2");
    }

    /** From the menu: Sanglyste, the add item, the name; the new list's screen. */
    private static SanglysViewActivity newList(MainViewActivity main, String name)
    {
        // Row 2 of the main view's list opens the saved lists.
        click(main.findViewById(R.id.lv_opgawe), 2);
        LoadSanglysView load = next(main, LoadSanglysView.class);
        shadowOf(load).clickMenuItem(R.id.action_addList);
        answer(name);
        return next(load, SanglysViewActivity.class);
    }

    /** The add item, then section row, song row and verse rows, then "Voeg by". */
    private static void addSong(SanglysViewActivity list, int section, int song, int... verses)
    {
        shadowOf(list).clickMenuItem(R.id.action_addSong);
        Activity preview = chooseSong(list, section, song, verses);
        // The preview's started intent goes back to the list screen, which adds the song from it.
        list.onNewIntent(shadowOf(preview).getNextStartedActivity());
        idle();
    }

    /** Types text into the open name dialog and presses its first button. */
    private static void answer(String text)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.getWindow().getDecorView().findFocus()).setText(text);
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
    }

    private static void assertRows(Activity screen, String... expected)
    {
        RecyclerView rows = ((DragListView) screen.findViewById(R.id.dlv_sanglys)).getRecyclerView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
        {
            TextView title = rows.getChildAt(i).findViewById(R.id.text1), verses = rows.getChildAt(i).findViewById(R.id.text2);
            // As in SonglistFileTest, a header row without verses shows only its title.
            shown.add(title.getText() + (verses == null ? "" : "|" + verses.getText()));
        }
        assertEquals(Arrays.asList(expected), shown);
    }
}
