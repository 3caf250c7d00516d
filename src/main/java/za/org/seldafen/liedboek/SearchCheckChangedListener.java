/*
 * Callback contract for reporting that searching a song type was switched on or off.
 */
package za.org.seldafen.liedboek;

public interface SearchCheckChangedListener {
	void updateShouldSearchForSongType(int iSongType, boolean bShouldSearch);
}
