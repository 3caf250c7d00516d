/*
 * Tests the play menu item that streams a psalm's audio, using Robolectric's media-player and
 * network shadows. showPsalm1 registers media info for the stream URL, records every shadow player
 * the app creates, and sets the network type and state before it navigates to Psalm 1. Each test
 * then clicks the play item, runs the main looper and checks the player's data source and state
 * and the item's icon. The media info and the create listener must be set before the app is
 * launched, because the player already exists once the psalm is shown.
 */
package za.org.seldafen.liedboek;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.org.seldafen.liedboek.Taps.idle;
import static za.org.seldafen.liedboek.Taps.showPsalm;

@RunWith(RobolectricTestRunner.class)
public class MelodyTest
{
    /**
     * The stream expected for Psalm 1; it is registered in showPsalm1 so the shadow player can
     * prepare it.
     */
    private static final String URL = "http://audio.example/wp-content/uploads/sites/76/2017/09/ps001.mp3";
    /**
     * Shadows in creation order, filled by the create listener; get(0) is the first player the app
     * made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Test
    public void onWiFiPlayStreamsThePsalmsFileAndPlayAgainPausesOrAfterAStreamErrorStartsAfresh() throws Exception
    {
        MainViewActivity main = showPsalm1(ConnectivityManager.TYPE_WIFI, true);
        // Taken before any click, so the player exists as soon as the psalm is shown and is not
        // created by play.
        ShadowMediaPlayer player = players.get(0);
        shadowOf(main).clickMenuItem(R.id.action_play);
        // Runs the queued main-looper tasks, which lets the shadow's prepare and start complete
        // before the asserts.
        idle();
        // The app gave the player exactly this URL for Psalm 1, not some other source.
        assertEquals(DataSource.toDataSource(URL), player.getDataSource());
        assertTrue(player.isReallyPlaying());
        assertEquals(R.drawable.pause_menu, playIcon(main));

        // A second click on the same item pauses rather than restarting; the icon flips back to
        // play.
        shadowOf(main).clickMenuItem(R.id.action_play);
        idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(R.drawable.play_menu, playIcon(main));

        // as on a device, a player in its error state refuses seekTo and start
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // An IO error puts the player in its error state; playing afterwards means the app does
        // not simply call start again but sets the player up anew.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(main).clickMenuItem(R.id.action_play);
        idle();
        assertTrue(player.isReallyPlaying());
    }

    @Test
    public void withoutAConnectionOrOffWiFiAMessageShowsAndNothingPlays() throws Exception
    {
        // A Wi-Fi network that is not connected counts as no connection at all.
        MainViewActivity main = showPsalm1(ConnectivityManager.TYPE_WIFI, false);
        shadowOf(main).clickMenuItem(R.id.action_play);
        assertTrue(message().startsWith("Terugspeel van musieksnitte vereis 'n aktiewe internetverbinding"));
        // IDLE means the player was never given a data source, so nothing was prepared or
        // streamed.
        assertEquals(ShadowMediaPlayer.State.IDLE, players.get(0).getState());

        // Connected, but on mobile data: the app still refuses and shows a different message.
        setNetwork(main, ConnectivityManager.TYPE_MOBILE, true);
        shadowOf(main).clickMenuItem(R.id.action_play);
        assertTrue(message().startsWith("Om mobiele data te beskerm"));
        // The mobile-data message offers a positive button labelled "Verstellings".
        assertEquals("Verstellings", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.button1)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.IDLE, players.get(0).getState());
    }

    /** From the launcher: Liedere, Psalms 1 - 2, Psalm 1, verse 1, Vertoon. */
    private MainViewActivity showPsalm1(int network, boolean connected) throws Exception
    {
        // A 60000 ms duration and a zero preparation delay, so the player prepares as soon as the
        // looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        ExpansionFile.install();
        MainViewActivity main = (MainViewActivity) StartApp.launch();
        setNetwork(main, network, connected);
        showPsalm(main, 0, 1);
        return main;
    }

    private static void setNetwork(Context context, int type, boolean connected)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments are detailed state, network type, subtype 0, available and connected; a
        // disconnected network keeps its type but reports DISCONNECTED.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected));
    }

    private static int playIcon(MainViewActivity main)
    {
        MenuItem play = shadowOf(main).getOptionsMenu().findItem(R.id.action_play);
        // The play item must be visible whenever its icon is checked.
        assertTrue(play.isVisible());
        // The resource id the icon drawable was created from, which can be compared with
        // R.drawable values.
        return shadowOf(play.getIcon()).getCreatedFromResId();
    }

    private static String message()
    {
        // The most recently shown dialog, which is the message raised by the last click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
