/*
 * Callbacks that a settings popup uses to push each changed display setting to its host as it
 * happens, plus a final call when the popup closes.
 */
package za.org.seldafen.liedboek;

public interface SettingsPopupListener {
    public void setFont(String font);
    public void setCPMFontSize(String fontSize);
    public void setFontSize(String fontSize);
    public void setTexAlignment(String texAlignment);
    public void setTheme(MainViewActivity.Themes theme);
    public void displayChords(Boolean display);
    public void displayEmptyLines(Boolean display);
    public void settingsDismissed();
}
