/*
 * Streams one melody of a song from a web address built from the song's audio file names in the
 * database. It uses a single MediaPlayer on which the object registers itself for every callback.
 * setSongID picks the song and stops any playback, play moves the player on according to status,
 * and stop resets it. The status field is the shared state: play, stop and the MediaPlayer
 * callbacks change it, and updatePlayerStatus reports it with the melody to the listener.
 * Preparation is asynchronous, so shouldAutoPlay carries the request to start from play to
 * onPrepared.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class WebAudioPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {

    public enum MELODY{
        MELODY1,
        MELODY2,
    }

    public enum WEBAUDIOPLAYERSTATUS{
        STATUSREADYTOPLAY,
        STATUSPLAYING,
        STATUSLOADING,
        STATUSPAUSED,
        STATUSFINISHED,
        STATUSERROR,
        STATUSNOTINITIALIZED,
        STATUSNOFILE
    }

    /**
     * audioFileUrl is this base followed by the names from SQLDBHelper.getAudioFileNames, or empty
     * when the song has none.
     */
    String audioURLBase;
    String audioFileUrl;
    WebAudioPlayerListener listener;
    MediaPlayer player;
    public WEBAUDIOPLAYERSTATUS status;
    MELODY melody;
    int songID;
    /**
     * Set by play before an asynchronous prepare; onPrepared starts playback and clears it.
     */
    Boolean shouldAutoPlay;
    Context mContext;

    public WebAudioPlayer(Context context, WebAudioPlayerListener listener, MELODY melody){
        this.mContext = context;
        this.listener = listener;
        audioURLBase = "http://audio.example/wp-content/uploads/sites/76/2017/09/";
        this.melody = melody;
        // Starts at -1 so that the first setSongID call with any real id counts as a change.
        songID = -1;
        shouldAutoPlay = false;
        //set up mediaplayer
        audioFileUrl = "";
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnInfoListener(this);
        status = WEBAUDIOPLAYERSTATUS.STATUSNOTINITIALIZED;
    }

    /**
     * Reports LOADING before prepareAsync is called; the outcome arrives later through onPrepared
     * or onError.
     */
    private void preparePlayer(){
        status = WEBAUDIOPLAYERSTATUS.STATUSLOADING;
        updatePlayerStatus();
        player.prepareAsync();
    }

    private void updatePlayerStatus(){
        // An empty URL overrides whatever status was set, so the listener sees NOFILE instead.
        if (audioFileUrl.length() == 0){
            status = WEBAUDIOPLAYERSTATUS.STATUSNOFILE;
        }
        if (listener != null){
            listener.getAudioPlayerStatus(status, melody);
        }
    }

    public WEBAUDIOPLAYERSTATUS getPlayerStatus(){
        return status;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
        Utils.LogMsg(this.getClass().toString(), "onBufferingUpdate", "i=" + String.valueOf(i));
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Utils.LogMsg(this.getClass().toString(), "onCompletion", melody.toString() + " has finished playing");
        status = WEBAUDIOPLAYERSTATUS.STATUSFINISHED;
        updatePlayerStatus();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Utils.LogMsg(this.getClass().toString(), "onError", "Error playing back url=" + audioFileUrl + " for melody=" + melody.toString());
        status = WEBAUDIOPLAYERSTATUS.STATUSERROR;
        updatePlayerStatus();
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion, and play() rebuilds the source from STATUSERROR.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Utils.LogMsg(this.getClass().toString(), "onInfo", "what=" + String.valueOf(what));
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Utils.LogMsg(this.getClass().toString(), "onInfo", "buffering started");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Utils.LogMsg(this.getClass().toString(), "onInfo", "buffering ended");
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                Utils.LogMsg(this.getClass().toString(), "onInfo", "playback just started");
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Utils.LogMsg(this.getClass().toString(), "onPrepared", "audio player prepared");
        // The listener is told only in the autoplay branch; otherwise READYTOPLAY is visible only
        // through status or getPlayerStatus.
        status = WEBAUDIOPLAYERSTATUS.STATUSREADYTOPLAY;
        if (shouldAutoPlay){
            player.start();
            shouldAutoPlay = false;
            status = WEBAUDIOPLAYERSTATUS.STATUSPLAYING;
            updatePlayerStatus();
        }
    }

    public void pause(){
        if (player.isPlaying()){
            player.pause();
            status = WEBAUDIOPLAYERSTATUS.STATUSPAUSED;
            updatePlayerStatus();
        }
    }

    /**
     * Chooses the next step from status. NOTINITIALIZED and ERROR reload the source and prepare it
     * with autoplay, PAUSED and READYTOPLAY start at once, and FINISHED rewinds and starts.
     */
    public void play(){
        // There is no return here; PLAYING reaches the switch's default branch, which returns
        // without touching the player.
        if (status == WEBAUDIOPLAYERSTATUS.STATUSPLAYING){
            Utils.LogMsg(this.getClass().toString(), "play", "already playing so just return");
        }
        try {
            switch (status) {
                case STATUSNOTINITIALIZED:
                    Utils.LogMsg(this.getClass().toString(), "play", "From not initialised so set up from scratch");
                    // reset puts the MediaPlayer back in its idle state, the only state in which
                    // setDataSource is allowed.
                    player.reset();
                    shouldAutoPlay = true;
                    player.setDataSource(audioFileUrl);
                    Utils.LogMsg(this.getClass().toString(), "play", "url=" + audioFileUrl);
                     break;
                case STATUSPAUSED:
                case STATUSREADYTOPLAY:
                    Utils.LogMsg(this.getClass().toString(), "play", "Continuing playback from paused or ready to play state");
                    player.start();
                    status = WEBAUDIOPLAYERSTATUS.STATUSPLAYING;
                    updatePlayerStatus();
                    return;
                case STATUSERROR:
                    Utils.LogMsg(this.getClass().toString(), "play", "From error so set up from scratch");
                    player.reset();
                    shouldAutoPlay = true;
                    player.setDataSource(audioFileUrl);
                    break;
                case STATUSFINISHED:
                    Utils.LogMsg(this.getClass().toString(), "play", "Playback completed so seek to start and play");
                    // From the completed state, seeking to 0 and then starting replays the melody
                    // from the beginning.
                    player.seekTo(0);
                    player.start();
                    status = WEBAUDIOPLAYERSTATUS.STATUSPLAYING;
                    updatePlayerStatus();
                    return;
                // Covers PLAYING, LOADING and NOFILE, so play does nothing while loading or when
                // there is no file.
                default:
                    Utils.LogMsg(this.getClass().toString(), "play", "unexpected state=" + status.toString());
                    return;
            }
            // Reached only from the NOTINITIALIZED and ERROR cases, after a data source has been
            // set.
            preparePlayer();
        } catch (Exception e) {
            Utils.LogMsg(this.getClass().toString(), "play", "EXCEPTION: " + e.getMessage());
            status = WEBAUDIOPLAYERSTATUS.STATUSERROR;
            updatePlayerStatus();
        }
    }

    /**
     * A different id stops and resets playback, then looks up the new song's file names. The same
     * id only reports the current status again.
     */
    public void setSongID(int songID){
        Utils.LogMsg(this.getClass().toString(), "setSongID", "songID=" + String.valueOf(songID) + " and melody=" + melody.toString());
        if (songID != this.songID){
            Utils.LogMsg(this.getClass().toString(), "setSongID", "songID' differ so stop playback");
            this.stop();
            this.songID = songID;
            SQLDBHelper dbhelper = SQLDBHelper.getInstance(mContext);
            String audioFileNames = dbhelper.getAudioFileNames(songID);
            // With no names the URL is cleared and status is left as stop set it;
            // updatePlayerStatus then reports it as NOFILE.
            if (audioFileNames.length() > 0){
                audioFileUrl = audioURLBase + audioFileNames;
                status = WEBAUDIOPLAYERSTATUS.STATUSNOTINITIALIZED;
            }else{
                audioFileUrl = "";
            }
            Utils.LogMsg(this.getClass().toString(), "setSongID", "fileUrl=" + audioFileUrl + " for melody=" + melody.toString());
        }
        updatePlayerStatus();
    }

    public void stop(){
        // MediaPlayer.stop is only valid in certain states, so it is called only while playing.
        // reset then returns the player to idle whatever its state.
        if (status == WEBAUDIOPLAYERSTATUS.STATUSPLAYING){
            Utils.LogMsg(this.getClass().toString(), "stop", "Is playig so should stop playback");
            player.stop();
        }
        Utils.LogMsg(this.getClass().toString(), "stop", "Resetting player");
        player.reset();
        status = WEBAUDIOPLAYERSTATUS.STATUSNOTINITIALIZED;
        updatePlayerStatus();
    }
}
