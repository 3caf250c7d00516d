/*
 * Describes a numbered song range for one song type and view type; the label, for example "1 -
 * 50", is built only when maxVal is above zero, otherwise it stays null.
 */
package za.org.seldafen.liedboek;

public class SongListOpgaweItem {

    public int songType;
    public int viewType;
    public String label;
    public int minVal;
    public int maxVal;

    public SongListOpgaweItem(int minVal, int maxVal, int songType, int viewType) {
        this.minVal = minVal;
        this.maxVal = maxVal;
        this.songType = songType;
        this.viewType = viewType;
        if (maxVal > 0) {
            label = String.valueOf(minVal) + " - " + String.valueOf(maxVal);
        }
    }
}
