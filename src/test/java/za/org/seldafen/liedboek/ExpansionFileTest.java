/*
 * Checks start-up with and without the expansion file. Without it, launch asks to download, the
 * download screen ends on the LicenseIssue message, and accepting that returns to MainViewActivity
 * with FromDownload set. With it, the file is mounted, its templates are readable and no dialog is
 * showing. Outdated main and patch files beside it are deleted at start, and v4Cleanup is saved.
 */
package za.org.seldafen.liedboek;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest
{
    @Test
    public void withoutTheFileTheDownloadEndsOnTheStoreLicenceMessage() throws Exception
    {
        MainViewActivity main = (MainViewActivity) StartApp.launch();
        // The first dialog of a launch without the file is the download question.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.AskDownload), message(ask));

        // button1 is the positive answer, which starts DownloadViewActivity once the main looper
        // is idled.
        ask.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadViewActivity.class.getName(), download.getComponent().getClassName());

        ActivityController<DownloadViewActivity> opening = Robolectric.buildActivity(DownloadViewActivity.class, download).create().start().resume();
        // Resume, enabled from the start, tapped before the download service has connected
        opening.get().findViewById(R.id.buttonResume).performClick();
        // visible() completes the launch after the early tap, and idling then lets the refused
        // download show its dialog.
        DownloadViewActivity screen = opening.visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.LicenseIssue), message(refused));

        refused.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainViewActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("FromDownload", false));
    }

    @Test
    public void withTheFileItIsMountedAndItsPagesAreThere() throws Exception
    {
        ExpansionFile.install();
        StartApp.launch();
        ObbUtils obb = ObbUtils.getInstance(org.robolectric.RuntimeEnvironment.getApplication(), null);
        assertTrue(obb.isMounted());
        assertTrue(new File(obb.getMountPath(), "Templates/Template_Verse_Android.html").isFile());
        // Passes when no dialog was made or the latest one is closed.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void oldExpansionFilesAreDeletedOnceAtStart() throws Exception
    {
        File current = ExpansionFile.install();
        // An older main file and a patch file, both in the folder the current file was installed
        // to.
        File old = new File(ExpansionFile.folder(), "main.35.za.org.seldafen.liedboek.obb");
        File oldPatch = new File(ExpansionFile.folder(), "patch.12.za.org.seldafen.liedboek.obb");
        assertTrue(old.createNewFile() && oldPatch.createNewFile());

        MainViewActivity main = (MainViewActivity) StartApp.launch();
        assertFalse(old.exists());
        assertFalse(oldPatch.exists());
        // The current file must survive the cleanup.
        assertTrue(current.exists());
        SharedPreferences settings = main.getSharedPreferences(MainViewActivity.PREFS_NAME, 0);
        // The saved v4Cleanup flag records that the cleanup has been done.
        assertTrue(settings.getBoolean("v4Cleanup", false));
    }

    private static String message(Dialog dialog)
    {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
