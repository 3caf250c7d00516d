/*
 * Starts the app in Robolectric the way the launcher would, then reports the first screen. launch
 * resolves the manifest's launcher activity, clears static state left by earlier runs through
 * resetSingletons, builds and sets up the activity, and drains the main looper. The test then
 * prints the screen's class, its toolbar title and every visible text by walking the view tree,
 * and draws the decor view into a PNG. StartTest and other tests reuse launch, so any state they
 * need reset between runs belongs in resetSingletons.
 */
package za.org.seldafen.liedboek;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as the Android host does (the launcher activity from the manifest), prints what the
 * screen shows and writes a screenshot to target/start.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // Must come before launch, which starts the app and its first screen.
        ExpansionFile.install();
        Activity activity = launch();
        View root = activity.getWindow().getDecorView();
        // The cast and the getTitle call assume the launched layout has R.id.toolbar; findViewById
        // gives null otherwise and getTitle then throws.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title: " + toolbar.getTitle());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; createBitmap throws on a zero width or
        // height, so this relies on setup having laid the window out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws FileNotFoundException if the target folder does not exist, which
        // Maven creates before tests run.
        try (FileOutputStream out = new FileOutputStream("target/start.png"))
        {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /** Starts the manifest's launcher activity, as on a fresh start of the app's process. */
    static Activity launch() throws Exception
    {
        // Reset comes first: Robolectric may keep statics across tests run in the same sandbox,
        // and a singleton left from an earlier test would otherwise be what the new activity
        // finds.
        resetSingletons();
        // Reports external storage as mounted, so code that checks the storage state before using
        // it sees it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the app's own package is queried; get(0) takes the first match and throws
        // IndexOutOfBoundsException if the manifest declares no launcher activity.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup drives the activity through create, start, postCreate, resume and becoming
        // visible, with the launcher intent as its getIntent.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Runs the work the activity posted to the main looper during setup, so the returned
        // activity is in its settled state.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A new process starts without the app's singletons, or the FileProvider's roots, of an earlier run. */
    static void resetSingletons() throws Exception
    {
        // sCache is the support FileProvider's private static map of roots; getDeclaredField
        // throws NoSuchFieldException if that library ever names it otherwise.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Each listed class must declare a field named exactly mInstance, or the loop throws
        // NoSuchFieldException; set with a null target only works on a static field.
        for (Class<?> c : new Class<?>[] {ObbUtils.class, SQLDBHelper.class, SQLDBHelperCPM.class, SQLDBHelperSL.class})
        {
            Field instance = c.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Depth-first, in child order: an INVISIBLE or GONE view is skipped together with all its
     * children, and every visible TextView with non-empty text, buttons included, is printed on
     * its own line indented two spaces.
     */
    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
