package za.org.seldafen.liedboek;

public class SongSelectionItem {

    public int viewType;
    public Object data;

    /**
     * data is stored untyped; readers cast it themselves, in line with viewType.
     */
    public SongSelectionItem(int viewType, Object data) {
        this.data = data;
        this.viewType = viewType;
    }
}
