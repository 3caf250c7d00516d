/*
 * Checked exception that carries only a message string.
 */
package za.org.seldafen.liedboek;

public class ExternalStorageNotAvailableException extends Exception {
    public ExternalStorageNotAvailableException(String s) {
        super(s);
    }
}
