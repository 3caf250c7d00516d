/*
 * Holds one song's id, number and name; -1 and "" mark unset values.
 */
package za.org.seldafen.liedboek;

public class SongListItem {

    public int song_id;
    public int songNum;
    public String songName;

    public  SongListItem() {
        this.song_id = -1; // default
        this.songNum = -1;
        this.songName = "";
    }

}
