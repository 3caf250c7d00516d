package za.org.seldafen.liedboek;

/**
 * Lets the transpose popup report its dismissal and the key chosen.
 */
public interface TransposePopupListener {
    public void transposePopupDismissed();
    /**
     * Receives the chosen key together with the ID of the song to transpose.
     */
    public void updateKey(String newKey, int songID);
}
