package za.org.seldafen.liedboek;

/**
 * Lets the transpose popup report its dismissal and the key chosen.
 */
public interface TransposePopupListener {
    public void transposePopupDismissed();
    /**
     * Receives the chosen target key together with the semitone shift.
     */
    public void updateKey(String target_key, int semitones);
}
