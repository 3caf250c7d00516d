/*
 * Base activity for popup screens. onCreate reads the theme, song selection type and auto-lock
 * setting from the launching intent, and subclasses call the helpers to colour the action bar or
 * go back to another screen. Every navigation helper uses CLEAR_TOP with SINGLE_TOP, which reuses
 * an existing instance of the target and finishes the activities above it. The ColorScheme is
 * built lazily from theme, so theming must happen after onCreate has set it.
 */
package za.org.seldafen.liedboek;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.WindowManager;

import java.util.ArrayList;

public class MyDialogActivity extends BaseActivity {

    MainViewActivity.Themes theme;
    Utils.SongSelectionType songSelectionType;
    /**
     * Not read or written anywhere in this class.
     */
    int[] anchorLocation;
    /**
     * Boxed value set in onCreate; setAutoLock unboxes it, so it must not be called before
     * onCreate.
     */
    protected Boolean disableAutoLock;
    ColorScheme cs;

    /**
     * The title gets a foreground-colour span in the scheme's action-bar colour, so the text
     * matches the coloured bar set in applyThemeLocal.
     */
    private void setActionBarTitle(String title){
        Utils.LogMsg(this.getClass().toString(),"setActionBarTitle","setting actionbar title color for text=" + title);
        if (cs == null){
            cs = new ColorScheme(theme, getApplicationContext());
        }
        try {
            android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
            Spannable spannablestr = new SpannableString(title);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(cs.getActionBarFGColor());
            spannablestr.setSpan(colorSpan, 0, spannablestr.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            if (supportActionBar != null){
                supportActionBar.setTitle(spannablestr);
            }
        } catch (Exception e){
           Utils.LogMsg(getClass().toString(), "setActionBarTitle", e.getMessage());
        }


    }

    /**
     * FLAG_KEEP_SCREEN_ON keeps the display on while this window is visible; it is cleared in the
     * other case so the window follows the current setting.
     */
    private void setAutoLock(){
        try {
            if (disableAutoLock) {
                Utils.LogMsg(getClass().toString(), "disableAutoLock", "disabling auto lock");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            } else {
                Utils.LogMsg(getClass().toString(), "disableAutoLock", "enabling auto lock");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e){
            Utils.LogMsg(getClass().toString(), "setAutoLock", e.getMessage());
        }

    }

    /**
     * hasSongData true tells the song list activity that a songData extra is present; SongData
     * must be Parcelable or Serializable for putExtra to accept it.
     */
    protected void addSongAndReturnToSanglys(SongData songData){
        try {
            Intent sangliesIntent = new Intent(this.getApplicationContext(), SanglysViewActivity.class);
            sangliesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            sangliesIntent.putExtra("hasSongData", true);
            sangliesIntent.putExtra("songData", songData);
            sangliesIntent.putExtra("songSelectionType", songSelectionType.toString());
            startActivity(sangliesIntent);
        } catch (Exception e)
        {
            Utils.showAlert(this, "ERROR", "Exception starting intent back to Sanglys\n" + e.getMessage());
            Utils.LogMsg(this.getClass().toString(), "addSongAndReturnToSanglys", "Exception starting intent back to Sanglys\n" + e.getMessage());

        }
    }

    /**
     * Gives the bar the scheme's background colour, tints the up arrow with the foreground colour
     * and re-colours any existing title.
     */
    protected void applyThemeLocal(){

        if (cs == null){
            cs = new ColorScheme(theme, this.getApplicationContext());
        }
        try {
            android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();

            if (supportActionBar != null) {
                // getIdentifier returns 0 when no android id named "up" exists, which takes the
                // else branch.
                if (getResources().getIdentifier("up", "id", "android") > 0) {
                    //the actionbar back/up is visible
                    Utils.LogMsg(getClass().toString(), "applyThemeLocal", "Up (back) is displayed");
                    Drawable d = android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(),
                            R.drawable.ic_arrow_back_white);

                    //tint the back arrow
                    d.setColorFilter(cs.getActionBarFGColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);

                    supportActionBar.setHomeAsUpIndicator(d);
                } else {
                    Utils.LogMsg(getClass().toString(), "applyThemeLocal", "Up (back) is NOT displayed");
                }
                Utils.LogMsg(getClass().toString(), "applyThemeLocal", "setting actionbar color");
                supportActionBar.setBackgroundDrawable(new ColorDrawable(cs.getActionBarBGColor()));
                CharSequence title = supportActionBar.getTitle();
                Utils.LogMsg(getClass().toString(), "applyThemeLocal", "titlec=" + title);
                // An empty or missing title is skipped, because a span over zero characters would
                // set nothing.
                if (title != null && title.length() != 0) {
                    setActionBarTitle(title.toString());
                }
            }
        } catch (Exception e){
            Utils.LogMsg(getClass().toString(), "applyThemeLocal", e.getMessage());
        }
    }

    /**
     * The "Cancel" extra lets the main view tell a dismissed popup apart from a normal return.
     */
    protected void cancelPopup(){

        Intent intent = new Intent(this.getApplicationContext(), MainViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("Cancel", true);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Utils.LogMsg(getClass().toString(), "onCreate", "creating new instance");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // Both extras must be present and match constant names exactly, since valueOf throws on
        // null or unknown names.
        theme = MainViewActivity.Themes.valueOf(intent.getStringExtra("theme"));
        songSelectionType = Utils.SongSelectionType.valueOf(intent.getStringExtra("songSelectionType"));
        // Defaults to false, so screens launched without this extra let the screen lock as usual.
        disableAutoLock = intent.getBooleanExtra("disableAutoLock", false);
        setAutoLock();
    }

    /**
     * Passes theme and auto-lock forward, and always sends SONGLIST whatever this screen's
     * selection type was.
     */
    protected void returnToLoadSonglist(){
        Intent loadSonglist = new Intent(this.getApplicationContext(), LoadSanglysView.class);
        loadSonglist.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        loadSonglist.putExtra("theme", theme.toString());
        loadSonglist.putExtra("disableAutoLock", disableAutoLock);
        loadSonglist.putExtra("songSelectionType", Utils.SongSelectionType.SONGLIST.toString());
        startActivity(loadSonglist);
    }

    /**
     * hasSongData false tells the song list that nothing was chosen.
     */
    protected void returnToSanglys(){
        Intent sangliesIntent = new Intent(this.getApplicationContext(), SanglysViewActivity.class);
        sangliesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // switch to the sanglys activity
        sangliesIntent.putExtra("hasSongData", false);
        sangliesIntent.putExtra("songSelectionType", songSelectionType.toString());
        startActivity(sangliesIntent);
    }

    /**
     * Carries no extras; the reused target keeps whatever state it already had.
     */
    protected void returnToSearchedSong(){
        Intent searchedSongIntent = new Intent(this.getApplicationContext(), DisplaySearchedSongActivity.class);
        searchedSongIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(searchedSongIntent);
    }

    /**
     * isDataSource flags the list for the main view; DataSourceItem must be Parcelable for
     * putParcelableArrayListExtra.
     */
    protected void vertoonDataSource(ArrayList<DataSourceItem> dataSource){
        Intent backToSongview = new Intent(this.getApplicationContext(), MainViewActivity.class );
        backToSongview.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        backToSongview.putExtra("isDataSource", true);
        backToSongview.putExtra("fromSonglistLoaderActivity", false);
        backToSongview.putParcelableArrayListExtra("dataSource", dataSource);
        startActivity(backToSongview);
    }
}
