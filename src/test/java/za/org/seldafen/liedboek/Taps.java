/*
 * Helpers that act as the user in Robolectric tests: they tap list rows, buttons and menu items,
 * and hand the intents those taps start to new activities or to the running MainViewActivity.
 * Every action ends by draining the main looper, so the next step sees the work the tap posted
 * already done. The navigation helpers consume started intents in order through
 * getNextStartedActivity, so chooseSong, chooseSection and showPsalm follow the screens in the
 * order they start. The drag-list helpers build raw touch events against the list's RecyclerView
 * and advance the looper's clock so animations can finish.
 */
package za.org.seldafen.liedboek;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.woxthebox.draglistview.DragListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The user's taps, as the tests make them. */
public class Taps
{
    /**
     * Runs every main-looper task that is due now; it does not move the clock, so delayed tasks
     * stay queued.
     */
    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps row position of a list. */
    public static void click(View list, int position)
    {
        // The view must be a ListView, or the cast throws; performItemClick calls the list's
        // item-click listener for that adapter position.
        shadowOf((ListView) list).performItemClick(position);
        idle();
    }

    /** The screen that from started, as the system starts it. */
    public static <T extends Activity> T next(Activity from, Class<T> screen)
    {
        // getNextStartedActivity removes the intent it returns, so each call takes the next intent
        // from that activity in start order; with none left it gives null and open then throws.
        return open(shadowOf(from).getNextStartedActivity(), screen);
    }

    /** The intent that from started, handed to the running main view (CLEAR_TOP | SINGLE_TOP). */
    public static void deliver(MainViewActivity main, Activity from)
    {
        // The intent goes straight to onNewIntent of this instance without building a new
        // activity, as the system does for a CLEAR_TOP | SINGLE_TOP start when that activity is
        // already on top.
        main.onNewIntent(shadowOf(from).getNextStartedActivity());
        idle();
    }

    public static <T extends Activity> T open(Intent intent, Class<T> screen)
    {
        // Fails the test when the intent names another screen, before any activity is built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** From the main view's menu: Liedere, Psalms 1 - 2, the psalm in row songRow, the verses in verseRows, Vertoon. */
    public static void showPsalm(MainViewActivity main, int songRow, int... verseRows)
    {
        // Row 1 of the main menu is Liedere in the order StartTest checks; tapping it starts the
        // song chooser that chooseSong then takes from main.
        click(main.findViewById(R.id.lv_opgawe), 1);
        // Section row 3 is the Psalms 1 - 2 section; the intent the verse screen starts on Vertoon
        // goes to the running main view rather than opening a new one.
        deliver(main, chooseSong(main, 3, songRow, verseRows));
    }

    /** On the song screens that from opened: the section row, song row and verse rows, then "Vertoon" ("Voeg by"). */
    public static Activity chooseSong(Activity from, int sectionRow, int songRow, int... verseRows)
    {
        // The steps must run in this order, because each next call takes the following started
        // intent: the chooser from from, the song list from the chooser, then the verse screen
        // from the song list.
        Activity songs = chooseSection(from, sectionRow);
        click(songs.findViewById(R.id.lv_weergawes), songRow);
        Activity verses = next(songs, PreviewVersesActivity.class);
        // Verse rows are tapped in the order given; with none given, the button is pressed without
        // any row tapped.
        for (int row : verseRows)
            click(verses.findViewById(R.id.listView), row);
        // The intent this button starts stays queued on verses for the caller to take with next or
        // deliver.
        verses.findViewById(R.id.b_verse_vertoon).performClick();
        return verses;
    }

    /** On the song screens that from opened: the section row; the song chooser that it opens. */
    public static Activity chooseSection(Activity from, int sectionRow)
    {
        Activity keuse = next(from, LiedKeuse2Activity.class);
        // Tapping the section row must make the chooser start the song list, which next then
        // checks and opens.
        click(keuse.findViewById(R.id.lv_song_opgawe), sectionRow);
        return next(keuse, SelekteerWeergaweViewActivity.class);
    }

    /** Swipes a row of a drag list left, past a quarter of its width, and lets it slide open. */
    public static void swipeLeft(DragListView list, int row)
    {
        // row is a child index of the RecyclerView, which matches the adapter position only while
        // the list is scrolled to its top.
        View item = list.getRecyclerView().getChildAt(row);
        float y = item.getY() + item.getHeight() / 2f, w = item.getWidth();
        // The finger moves from 90% to 30% of the row's width, across 60% of it: for a 1000-pixel
        // row, from 900 to 600 to 300, well past a quarter.
        touch(list, MotionEvent.ACTION_DOWN, w * 0.9f, y);
        touch(list, MotionEvent.ACTION_MOVE, w * 0.6f, y);
        touch(list, MotionEvent.ACTION_MOVE, w * 0.3f, y);
        touch(list, MotionEvent.ACTION_UP, w * 0.3f, y);
        // Advances the clock one second so the slide-open animation and any delayed callbacks
        // finish before the caller taps behind the row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Holds a row of a drag list by its handle and drags it a little past row to's top, drawing the list each frame. */
    public static void drag(DragListView list, int row, int to, int handleId)
    {
        View from = list.getRecyclerView().getChildAt(row), onto = list.getRecyclerView().getChildAt(to);
        View handle = from.findViewById(handleId);
        // x is the handle's centre in list coordinates, which holds only when the handle is a
        // direct child of the row, as handle.getX is relative to its parent; y is the row's
        // vertical centre.
        float x = from.getX() + handle.getX() + handle.getWidth() / 2f, y = from.getY() + from.getHeight() / 2f;
        // dy is the distance between the two rows' tops plus a quarter of the target's height in
        // the direction of travel: from top 0 to a row at top 200 with height 100 it is 225, and
        // dragging upward gives a negative value.
        float dy = onto.getY() - from.getY() + Math.signum(onto.getY() - from.getY()) * onto.getHeight() / 4;
        Canvas canvas = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Frames 1 to 9 move the finger in equal tenths of dy and frame 10 releases it at the full
        // dy; the remaining 30 frames of 16 ms, about half a second, let the drop settle, and
        // every frame draws the list into the off-screen canvas.
        for (int frame = 1; frame <= 40; frame++)
        {
            if (frame <= 10)
                touch(list, frame < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, y + dy * frame / 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            list.draw(canvas);
        }
    }

    /** Taps the button labelled label behind a swiped-open row of a drag list. */
    public static void tapBehind(DragListView list, int row, String label)
    {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains label, ignoring case; get(0) takes
        // the first in traversal order and throws IndexOutOfBoundsException when nothing matches.
        list.getRecyclerView().getChildAt(row).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    /** Taps an action-bar item that opens a popup menu, then the popup's row position. */
    public static void popupItem(Activity screen, int itemId, int position)
    {
        // clickMenuItem selects the item as an options-menu tap would; the popup it shows must
        // have a ListView as its content view, because click casts it.
        shadowOf(screen).clickMenuItem(itemId);
        // getLatestPopupWindow is the popup shown most recently in the app, so it must be the one
        // this item opened.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), position);
    }

    private static void touch(DragListView list, int action, float x, float y)
    {
        // Down time and event time are both now, so each event carries its own down time rather
        // than the ACTION_DOWN's; metaState 0 means no modifier keys.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Events go straight to the list's RecyclerView, and the event is recycled only after
        // dispatch returns, since an obtained MotionEvent must not be used after recycle.
        list.getRecyclerView().dispatchTouchEvent(event);
        event.recycle();
        idle();
    }
}
