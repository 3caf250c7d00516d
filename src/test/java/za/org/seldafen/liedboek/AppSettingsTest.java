/*
 * Covers the settings screen opened from main menu row 9. It checks two toggles, which are saved
 * to SettingsFile and applied when back returns to MainViewActivity, and the licence key field,
 * whose check must fail without a network and record the failure. The default ProxySelector is
 * saved when the test object is made and restored after each test, since one test replaces it to
 * block connections.
 */
package za.org.seldafen.liedboek;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest
{
    /**
     * Captured when JUnit creates the instance for a test, before that test can replace it.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();

    @After
    public void restoreProxies()
    {
        ProxySelector.setDefault(proxies);
    }

    @Test
    public void togglesAreSavedAndBackTheMainViewKeepsTheScreenOn() throws Exception
    {
        MainViewActivity main = (MainViewActivity) StartApp.launch();
        AppSettings settings = openSettings(main);
        // Each click flips a toggle and saves it. The reads below use defaults opposite to the
        // expected values, so a missing entry fails.
        settings.wifiOnlyPlaybackToggleButton.performClick();
        settings.autoLockToggleButton.performClick();
        SharedPreferences saved = settings.getSharedPreferences("SettingsFile", 0);
        assertFalse(saved.getBoolean("WIFIOnlyPlayback", true));
        assertTrue(saved.getBoolean("disableAutoLock", false));

        // Back starts MainViewActivity rather than just finishing, and handing that intent to the
        // running main makes it apply the saved toggles.
        settings.onBackPressed();
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainViewActivity.class.getName(), back.getComponent().getClassName());
        main.onNewIntent(back);
        assertFalse(main.WIFIOnlyPlayback);
        // disableAutoLock shows up as the window's keep-screen-on flag.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void withoutAKeyTheStatusSaysSoAndASixCharacterKeyIsNotValidWithoutTheServer() throws Exception
    {
        // No network here: any connection the check tries fails before a socket is opened.
        ProxySelector.setDefault(new ProxySelector()
        {
            public List<Proxy> select(URI uri) { throw new IllegalStateException("no network in tests: " + uri); }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
        AppSettings settings = openSettings((MainViewActivity) StartApp.launch());
        assertEquals("Geen lisensie ingevoer", settings.tv_verval_datum.getText().toString());

        settings.ed_mrl_lic.setText("ABC12");
        // Five characters leave the check button disabled, and six are accepted, as the click
        // below shows.
        assertFalse(settings.b_check_license.isEnabled());
        settings.ed_mrl_lic.setText("ABC123");
        // The keyboard's Next key starts no check; only Done, Enter or the button do.
        settings.ed_mrl_lic.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("Geen lisensie ingevoer", settings.tv_verval_datum.getText().toString());
        // From here the check's background work runs inline during the click. Its result is posted
        // to the main looper, so the busy text stays until the idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        settings.b_check_license.performClick();
        assertEquals("Besig om te verifieer", settings.tv_verval_datum.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // The failed check keeps the key but records lastCheckValid as false and empties the
        // expiry date.
        assertTrue(settings.tv_verval_datum.getText().toString().startsWith("Lisensie kon nie geverifieer word nie"));
        SharedPreferences saved = settings.getSharedPreferences("SettingsFile", 0);
        assertEquals("ABC123", saved.getString("mrlLicenseKey", ""));
        assertFalse(saved.getBoolean("lastCheckValid", true));
        assertEquals("", saved.getString("mrlExpiryDate", "?"));
    }

    private static AppSettings openSettings(MainViewActivity main)
    {
        ListView menu = (ListView) main.findViewById(R.id.lv_opgawe);
        menu.performItemClick(null, 9, 9);
        Intent open = shadowOf(main).getNextStartedActivity();
        // The started intent is built into an AppSettings under Robolectric, and idling runs its
        // posted start-up work.
        AppSettings settings = Robolectric.buildActivity(AppSettings.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }
}
