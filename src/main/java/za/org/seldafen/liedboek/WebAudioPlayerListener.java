/*
 * Receives WebAudioPlayer status reports together with the melody they concern.
 */
package za.org.seldafen.liedboek;

public interface WebAudioPlayerListener {

    void getAudioPlayerStatus(WebAudioPlayer.WEBAUDIOPLAYERSTATUS status, WebAudioPlayer.MELODY melody);
}
