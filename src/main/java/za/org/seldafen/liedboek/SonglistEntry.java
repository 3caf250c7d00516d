/*
 * Plain holder pairing a song list's numeric ID with its name.
 */
package za.org.seldafen.liedboek;

public class SonglistEntry {
    public int listID;
    public String listName;
    public SonglistEntry() {
        //do nothing
    }
}
