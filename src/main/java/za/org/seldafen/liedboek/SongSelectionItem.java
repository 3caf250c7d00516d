package za.org.seldafen.liedboek;

public class SongSelectionItem {

    public int viewType;
    public Object o;

    /**
     * o is stored untyped; readers cast it themselves, in line with viewType.
     */
    public SongSelectionItem(int viewType, Object o) {
        this.o = o;
        this.viewType = viewType;
    }
}
