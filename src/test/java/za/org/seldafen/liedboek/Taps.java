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
}
