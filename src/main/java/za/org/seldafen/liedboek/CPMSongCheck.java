/*
 * Holds a validity flag and a new song ID, which is -1 until set.
 */
package za.org.seldafen.liedboek;

public class CPMSongCheck {
    public Boolean valid = false;
    public int newSongID = -1;
}
