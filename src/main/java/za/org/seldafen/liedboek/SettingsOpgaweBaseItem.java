/*
 * Holds one row of a settings list: an integer view type, taken from the constants below, and the
 * label shown for it. Both fields are public and can be changed.
 */
package za.org.seldafen.liedboek;

public class SettingsOpgaweBaseItem {
    public final static int ITEM_VIEW_TYPE_HEADER_Level_1 = 0;
    public final static int ITEM_VIEW_TYPE_AUTOLOCK = 1;
    public final static int ITEM_VIEW_TYPE_WIFIONLYPLAYBACK = 2;
    public final static int ITEM_VIEW_TYPE_CPMLIC = 3;
    public final static int ITEM_VIEW_TYPE_DROPBOX = 4;
    public int viewType;
    public String label;


    public SettingsOpgaweBaseItem(int viewType, String label) {
        this.viewType = viewType;
        this.label = label;
    }
}
