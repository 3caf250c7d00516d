package za.org.seldafen.liedboek;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The user's taps, as the tests make them. */
public class Taps
{
    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps row position of a list. */
    public static void click(View list, int position)
    {
        shadowOf((ListView) list).performItemClick(position);
        idle();
    }

    /** The screen that from started, as the system starts it. */
    public static <T extends Activity> T next(Activity from, Class<T> screen)
    {
        return open(shadowOf(from).getNextStartedActivity(), screen);
    }

    /** The intent that from started, handed to the running main view (CLEAR_TOP | SINGLE_TOP). */
    public static void deliver(MainViewActivity main, Activity from)
    {
        main.onNewIntent(shadowOf(from).getNextStartedActivity());
        idle();
    }

    public static <T extends Activity> T open(Intent intent, Class<T> screen)
    {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** From the main view's menu: Liedere, Psalms 1 - 2, the psalm in row songRow, the verses in verseRows, Vertoon. */
    public static void showPsalm(MainViewActivity main, int songRow, int... verseRows)
    {
        click(main.findViewById(R.id.lv_opgawe), 1);
        Activity keuse = next(main, LiedKeuse2Activity.class);
        click(keuse.findViewById(R.id.lv_song_opgawe), 3);
        Activity songs = next(keuse, SelekteerWeergaweViewActivity.class);
        click(songs.findViewById(R.id.lv_weergawes), songRow);
        Activity verses = next(songs, PreviewVersesActivity.class);
        for (int row : verseRows)
            click(verses.findViewById(R.id.listView), row);
        verses.findViewById(R.id.b_verse_vertoon).performClick();
        deliver(main, verses);
    }
}
