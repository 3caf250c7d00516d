/*
 * Shows the verses of one song in a list, lets the user pick any of them, and then passes the
 * picked song on according to the inherited songSelectionType. onCreate reads the song from the
 * intent and loads its verses through SQLDBHelperWrapper, then links the list adapter to the
 * shared selection list. Each toggle, the select-all and select-none buttons all update selection,
 * redraw the list and re-check the action button. onVertoon sorts the picked verse numbers and
 * hands them to setupVertoon. In parallel, a WebAudioPlayer plays the song's melody from the menu;
 * its status callbacks redraw the menu, and playback is gated on network state and the stored
 * WiFi-only setting.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreviewVersesActivity extends MyDialogActivity
    implements WebAudioPlayerListener {

    /**
     * View type ids returned by getItemViewType; they must stay in the range 0 to
     * getViewTypeCount() - 1, so 0 and 1 here.
     */
    private static final int ITEM_VIEW_TYPE_HEADER_Level_1 = 0;
    private static final int ITEM_VIEW_TYPE_Level_1 = 1;

    /**
     * Backs listView; its rows read song, selection and selectedSong directly from the activity,
     * so these must be set before the list draws.
     */
    PreviewVersesAdapter adapter;
    /**
     * Verses loaded from the database in onCreate; the adapter's row count and row text come from
     * this object.
     */
    SongItem song;
    /**
     * Kept for the adapter, which uses it to get the layout inflater and to style images.
     */
    Context mContext;
    private ListView listView;
    Button vertoonButton;
    /**
     * Verse numbers the user has ticked, in tap order until onVertoon sorts them; a number appears
     * at most once because clicks toggle it.
     */
    ArrayList<Integer> selection;
    /**
     * Song passed in through the intent extra; setupVertoon adds the chosen verses to it before
     * passing it on.
     */
    SongData selectedSong;
    private WebAudioPlayer playerMel1;
    /**
     * When true, playClicked refuses to play unless the active network is WiFi; it starts from
     * stored prefs and may be replaced by onNewIntent.
     */
    boolean WIFIOnlyPlayback;
    String mrlLicenseKey;
    String mrlExpiryDate;
    boolean mrlLicenseValid;

    /**
     * Player callback for any status change: it only requests a menu rebuild, so Android calls
     * onPrepareOptionsMenu again and setPlayMenuItem redraws the play item for the new status.
     */
    @Override
    public void getAudioPlayerStatus(
        final WebAudioPlayer.WEBAUDIOPLAYERSTATUS status,
        final WebAudioPlayer.MELODY melo) {
        invalidateOptionsMenu();
    }

    /**
     * Replaces the selection with every verse number from 1 to the verse count; for a song with 4
     * verses, selection becomes [1, 2, 3, 4]. It clears first so repeated taps don't add
     * duplicates.
     */
    public void onAlleVerse(View view) {
        Utils.LogMsg(getClass().toString(), "onAlleVerse", "entered");
        selection.clear();

        for (int versenum = 0; versenum < song.verses.size(); versenum++) {
            //add all verse numbers
            selection.add(versenum + 1);
            Utils.LogMsg(getClass().toString(), "onAlleVerse",
                "added versenum= " + String.valueOf(versenum + 1));
        }

        // Redraws the rows so every tick image shows checked, then enables the action button
        // because selection is now non-empty unless the song has no verses.
        adapter.notifyDataSetChanged();
        enableVertoonButton();
    }

    /**
     * Setup order matters here: views are looked up before applyThemeLocal styles them, selection
     * exists before any enableVertoonButton call, and song is loaded before the adapter, whose
     * getCount reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_verses);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // get the action bar
        android.support.v7.app.ActionBar actionbar =
            getSupportActionBar();
        // Enabling Up / Back navigation
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
            actionbar.setTitle("Selekteer Verse");
        }
        mContext = this;
        listView = (ListView) findViewById(R.id.listView);
        vertoonButton = (Button) findViewById(R.id.b_verse_vertoon);

        // In both list-building modes the action button adds the song to a list instead of showing
        // it, so its label is changed.
        if (songSelectionType == Utils.SongSelectionType.SONGLIST
            || songSelectionType == Utils.SongSelectionType.ADDSEARCEDSONG) {
            vertoonButton.setText("Voeg by");
        }

        // Parcelable extra; later code dereferences it without a check, so callers must always
        // supply it.
        selectedSong = getIntent().getParcelableExtra("song");
        selection = new ArrayList<Integer>();
        readUserPrefs();

        Utils.LogMsg(getClass().toString(), "onCreate", "reading verses");

        // read the verses of the selected song
        song = SQLDBHelperWrapper.getLinesForSong(getApplicationContext(),
            selectedSong.songType, selectedSong.songNumber,
            selectedSong.song_id);
        Utils.LogMsg(getClass().toString(), "onCreate",
            "found " + String.valueOf(song.getVerses().size()) + " verses");
        applyThemeLocal();
        // setup the audio player for later use

        playerMel1 = new WebAudioPlayer(getApplicationContext(), this,
            WebAudioPlayer.MELODY.MELODY1);
        adapter = new PreviewVersesAdapter();
        listView.setAdapter(adapter);
        // The header row is disabled through isEnabled, so clicks only reach verse rows; position
        // 0 never gets here and getItem's position - 1 stays valid.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                    final View view,
                    final int position,
                    final long id) {
                // get the verse that was clicked
                VerseItem verse = (VerseItem) adapter.getItem(position);
                // toggle the verse in the selection
                if (selection.contains(verse.VerseNum)) {
                    // Boxed on purpose: remove(int) would remove by list index, while
                    // remove(Integer) removes the verse number itself. With selection [3, 1],
                    // removing verse 3 by index would fail or drop the wrong entry.
                    selection.remove(Integer.valueOf(verse.VerseNum));
                } else {
                    selection.add(verse.VerseNum);
                }
                enableVertoonButton();
                Utils.LogMsg(getClass().toString(),
                    "setOnItemClickListener", "selected a verse");
                // Forces getView to run again so the tapped row's tick image matches the new
                // selection.
                adapter.notifyDataSetChanged();
            }
        });

        // Runs once after setup so the button starts disabled, since selection is still empty.
        enableVertoonButton();
        //set the song ID for the audio player
        if (Utils.isSongTypeCPM(selectedSong.songType)) {
            // CPM song types get -1 rather than their database id; every other type plays by
            // song_id.
            playerMel1.setSongID(-1);
        } else {
            playerMel1.setSongID(selectedSong.song_id);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_preview_verses, menu);
        return true;
    }

    /**
     * Empties the selection, untick all rows, and leaves the action button disabled.
     */
    public void onGeenVerse(View view) {
        selection.clear();
        adapter.notifyDataSetChanged();
        enableVertoonButton();
    }

    /**
     * Leaves the screen by a different route for each selection mode; any other mode does nothing.
     * Also reached from the toolbar Up arrow, which passes a null view.
     */
    public void onKanselleer(View view) {
        Utils.LogMsg(getClass().toString(), "onKanselleer",
            "cancel button clicked");

        if (songSelectionType == Utils.SongSelectionType.SONGLIST) {
            returnToSanglys();
        } else if (songSelectionType == Utils.SongSelectionType.SONG) {
            // must revert back to mainview
            cancelPopup();
        } else if (songSelectionType == Utils.SongSelectionType.ADDSEARCEDSONG) {
            // must revert back to loadsangly
            returnToSearchedSong();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Utils.LogMsg(getClass().toString(), "onNewIntent",
            "Got new intent");

        Utils.LogMsg(getClass().toString(), "onNewIntent",
            "action=" + intent.getAction());

        if (intent != null) {
            try {
                // The WiFi setting is taken from the intent only when it is flagged as coming from
                // the app settings; a missing WIFIOnlyPlayback extra falls back to true, the same
                // default readUserPrefs uses. Any exception while reading extras is swallowed and
                // the current value kept.
                boolean fromAppSettings = intent.getBooleanExtra("fromAppSettings",
                    false);

                if (fromAppSettings) {
                    this.WIFIOnlyPlayback = intent.getBooleanExtra(
                        "WIFIOnlyPlayback", true);
                }

            } catch (Exception e) {

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Utils.LogMsg(getClass().toString(), "onOptionsItemSelected",
            "got menu; id=" + String.valueOf(id));

        // The play item toggles playback and then still falls through to the superclass; only the
        // home arrow returns true straight away.
        if (id == R.id.action_play) {
            playClicked();
        } else if (id == android.R.id.home) {
            onKanselleer(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.LogMsg(getClass().toString(), "onPause",
            "MainView so playback must be stopped");
        // Stops audio whenever the activity leaves the foreground, so the melody doesn't keep
        // playing behind another screen.
        playerMel1.pause();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Called after each invalidateOptionsMenu, so the play item always reflects the player's
        // current status.
        setPlayMenuItem(menu.findItem(R.id.action_play));
        return super.onPrepareOptionsMenu(menu);
    }

    public void onVertoon(View view) {
        // Sorts ascending so verses are added in song order whatever the tap order, for example
        // taps on 3 then 1 give [1, 3].
        Collections.sort(selection);
        setupVertoon(selection);
    }

    /**
     * Adds each chosen verse number to selectedSong, then branches on songSelectionType: SONGLIST
     * returns the song to the list, SONG builds a display source, ADDSEARCEDSONG sends the song to
     * LoadSanglysView. Any other mode adds the verses but starts nothing.
     */
    public void setupVertoon(final List<Integer> select) {
        Utils.LogMsg(getClass().toString(), "setupVertoon", "select has "
            + String.valueOf(select.size()) + " verses selected");

        for (int i = 0; i < select.size(); i++) {
            Utils.LogMsg(getClass().toString(), "setupVertoon",
                "Vers " + Integer.toString(select.get(i)) + " is selected");
            selectedSong.addVerseWithNumber(select.get(i));
        }

        if (songSelectionType == Utils.SongSelectionType.SONGLIST) {
            addSongAndReturnToSanglys(selectedSong);
        } else if (songSelectionType == Utils.SongSelectionType.SONG) {
            // prepare for vertoon
            String defaultKey = "";

            // Only CPM songs have a stored key; other types keep the empty default for both keys.
            if (Utils.isSongTypeCPM(selectedSong.songType)) {
                defaultKey = SQLDBHelperWrapper.getCPMSongKey(
                    getApplicationContext(), selectedSong.songType,
                    selectedSong.song_id);
            }

            ArrayList<DataSourceItem> dsi = new ArrayList<DataSourceItem>();

            // Iterates the verses now held by selectedSong, not the select argument, building one
            // SONG item per verse, each carrying the same song fields. Original and current key
            // start equal.
            for (Integer each : selectedSong.getVersesAsArray()) {
                DataSourceItem dataSourceItem = new DataSourceItem(
                    DataSourceItem.DatasourceItemType.SONG);
                dataSourceItem.songType = selectedSong.songType;
                dataSourceItem.songNum = selectedSong.songNumber;
                dataSourceItem.song_id = selectedSong.song_id;
                dataSourceItem.songName = selectedSong.songName;
                dataSourceItem.verseNum = each;
                dataSourceItem.originalKey = defaultKey;
                dataSourceItem.currentKey = defaultKey;
                Utils.LogMsg(getClass().toString(), "setupVertoon",
                    "added datasource item with verse number = "
                    + String.valueOf(dataSourceItem.verseNum));
                dsi.add(dataSourceItem);
            }

            vertoonDataSource(dsi);
        } else if (songSelectionType == Utils.SongSelectionType.ADDSEARCEDSONG) {
            Utils.LogMsg(getClass().toString(), "setupVertoon",
                "must add to list");
            addSearchedSongToList(selectedSong);
        }
    }

    private void addSearchedSongToList(SongData songtoadd) {
        try {
            // Passes the mode, theme, auto-lock flag and the song itself as extras to the list
            // screen. A failure to start it is only logged, and the user stays on this screen.
            Intent i = new Intent(getApplicationContext(), LoadSanglysView.class);
            i.putExtra("songSelectionType", songSelectionType.toString());
            i.putExtra("theme", theme.toString());
            i.putExtra("disableAutoLock", disableAutoLock);
            i.putExtra("songToAdd", songtoadd);

            startActivity(i);
        } catch (Exception e) {
            Utils.LogMsg(getClass().toString(), "addSearchedSongToList", "ERROR: " + e.getMessage());
        }
    }

    /**
     * Always disables and greys the button first, then enables and restyles it for the theme only
     * when at least one verse is ticked; an empty selection leaves it disabled.
     */
    private void enableVertoonButton() {
        vertoonButton.setEnabled(false);
        Utils.disableTextButton(getApplicationContext(), vertoonButton);

        if (selection.size() > 0) {
            vertoonButton.setEnabled(true);
            Utils.styleButton(getApplicationContext(), vertoonButton, theme);
        }
    }

    private void playClicked() {
        Utils.LogMsg(getClass().toString(), "playClicked",
            "play clicked");

        // Any status other than playing counts as a request to start; playing means the tap
        // pauses.
        if (playerMel1.status !=
            WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSPLAYING) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(
                                         Context.CONNECTIVITY_SERVICE);
            // No active network, or one that is not connected, shows the no-internet dialog
            // instead of playing.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null
                && activeNetwork.isConnected()) {
                // With WiFi-only on, a connected mobile or other non-WiFi network still blocks
                // playback and offers the settings screen.
                if (WIFIOnlyPlayback && activeNetwork.getType()
                    != ConnectivityManager.TYPE_WIFI) {
                    //show a warning about mobile data rates and don't proceed
                    Utils.LogMsg(getClass().toString(), "setPlayerButtonStatus",
                        "wifi only and no wifi so disable buttons");
                    showWIFIOnlyMsg();
                    Utils.LogMsg(getClass().toString(), "playClicked",
                        "wifi playback only");
                } else {
                    Utils.LogMsg(getClass().toString(), "playClicked",
                        "starting playback");
                    playerMel1.play();
                }
            } else {
                Utils.LogMsg(getClass().toString(), "setPlayerButtonStatus",
                    "No internet connection so disable buttons");
                showNoInternetMsg();
                Utils.LogMsg(getClass().toString(), "playClicked",
                    "no internet");
            }
        } else {
            Utils.LogMsg(getClass().toString(), "playClicked",
                "pausing playback");
            playerMel1.pause();
        }
    }

    private void readUserPrefs() {
        // Mode 0 is Context.MODE_PRIVATE. Missing keys give WiFi-only true and empty license
        // strings.
        SharedPreferences settings = getSharedPreferences("SettingsFile",
                                     0);
        WIFIOnlyPlayback = settings.getBoolean("WIFIOnlyPlayback", true);
        mrlLicenseKey = settings.getString("mrlLicenseKey",
                "");
        mrlExpiryDate = settings.getString(
                            "mrlExpiryDate", "");
    }

    /**
     * Maps player status to the play item: playing shows an enabled pause icon, loading a disabled
     * pause icon, and paused, finished, uninitialised or ready an enabled play icon. No file hides
     * the item, and error hides it and alerts.
     */
    private void setPlayMenuItem(final MenuItem playMenuItem) {
        boolean enablePlayMenu = true;

        if (playerMel1.getPlayerStatus()
            == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSPLAYING) {
            Utils.LogMsg(getClass().toString(), "setPlayerButtonStatus",
                "playing");
            //play and song link enabled
            Utils.enableMenuItemWithImage(this, playMenuItem, R.drawable.pause_menu, theme);
        } else if (playerMel1.getPlayerStatus()
            == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSLOADING) {
            Utils.LogMsg(getClass().toString(), "setPlayerButtonStatus",
                "Laai...");
            //play and song link disabled
            Utils.disableMenuItemWithImage(this, playMenuItem, R.drawable.pause_menu);
        } else if (playerMel1.getPlayerStatus()
            == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSPAUSED
            || playerMel1.getPlayerStatus()
            == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSFINISHED
            || playerMel1.getPlayerStatus()
            == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSNOTINITIALIZED
            || playerMel1.getPlayerStatus()
            == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSREADYTOPLAY) {
            Utils.enableMenuItemWithImage(this, playMenuItem, R.drawable.play_menu, theme);
        } else if (playerMel1.getPlayerStatus()
            == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSNOFILE) {
            Utils.disableMenuItemWithImage(this, playMenuItem, R.drawable.play_menu);
            enablePlayMenu = false;
        } else if (playerMel1.getPlayerStatus()
            == WebAudioPlayer.WEBAUDIOPLAYERSTATUS.STATUSERROR) {
            //tell the user that the song can't play and ask to contact us with feedback
            Utils.disableMenuItemWithImage(this, playMenuItem, R.drawable.play_menu);
            // The error branch hides the item and shows the alert, then returns before the final
            // setVisible call, so the item stays hidden. Because the menu is prepared again on
            // each status callback, the alert can appear each time that happens while the status
            // is still error.
            playMenuItem.setVisible(false);
            Utils.showAlert(this, "Jammer!",
                "Die musieksnit kon nie gespeel word nie. Probeer asseblief weer oor 'n rukkie of stel ons in kennis van die probleem deur 'n e-pos te stuur aan kontak@voorbeeld.example");
            return;
        } else {
            // other statuses leave the menu item untouched
            return;
        }

        // Only the no-file branch sets this false; every other branch that reaches here shows the
        // item.
        playMenuItem.setVisible(enablePlayMenu);
    }

    private void showNoInternetMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PreviewVersesActivity.this);
        builder.setTitle("Kennisgewing");
        builder.setMessage(
            "Terugspeel van musieksnitte vereis 'n aktiewe internetverbinding. Skakel WiFi of mobiela data aan.");
        // A null listener means the button simply dismisses the dialog.
        builder.setNegativeButton("Goed", null);
        builder.create().show();
    }

    private void showWIFIOnlyMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PreviewVersesActivity.this);
        builder.setTitle("Kennisgewing");
        builder.setMessage(
            "Om mobiele data te beskerm word die terugspeel van musieksnitte tot WiFi beperk. Hierdie beperking kan afgeskakel word by verstellings.");
        builder.setPositiveButton("Verstellings",
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The extras carry the theme and auto-lock setting, and parentView tells
                // AppSettings which screen opened it.
                Intent intent = new Intent(PreviewVersesActivity.this.getApplicationContext(),
                                           AppSettings.class);
                intent.putExtra("theme", theme.toString());
                intent.putExtra("disableAutoLock", disableAutoLock);
                //explicitly tell the AppSettings Activity where it is called from
                intent.putExtra("parentView", "PreviewVersesActivity");
                PreviewVersesActivity.this.startActivity(intent);
            }
        });
        // The negative choice only dismisses the dialog, leaving the WiFi-only restriction in
        // place.
        builder.setNegativeButton("Beperk tot WiFi", null);
        builder.create().show();
    }

    /**
     * Runs in onCreate after listView and vertoonButton are assigned, since the non-blackOnWhite
     * branch styles them directly. The ColorScheme is built lazily and shared with the adapter
     * through cs.
     */
    @Override
    protected void applyThemeLocal() {
        super.applyThemeLocal();

        if (cs == null) {
            cs = new ColorScheme(theme, getApplicationContext());
        }

        // For blackOnWhite only the container background is set; list divider, list background and
        // the three buttons keep their layout defaults.
        if (theme == MainViewActivity.Themes.blackOnWhite) {
            View container = findViewById(R.id.container);

            if (container != null) {
                container.setBackgroundColor(cs.getContentBGColor());
                Utils.LogMsg(getClass().toString(), "applyThemeLocal",
                    "set container bg color");
            }
        } else {
            Utils.LogMsg(getClass().toString(), "applyThemeLocal",
                "entered");
            View container = findViewById(R.id.container);

            if (container != null) {
                container.setBackgroundColor(cs.getContentBGColor());
                Utils.LogMsg(getClass().toString(), "applyThemeLocal",
                    "set container bg color");
            } else {
                Utils.LogMsg(getClass().toString(), "applyThemeLocal",
                    "container view was null");
            }

            // One-pixel divider in the theme's separator colour between verse rows.
            Drawable divider = new ColorDrawable(cs.getTableViewSeperatorColor());
            listView.setDivider(divider);
            listView.setDividerHeight(1);
            listView.setBackgroundColor(cs.getContentBGColor());
            Utils.styleButton(getApplicationContext(), vertoonButton, theme);
            Button genericButton = (Button) findViewById(R.id.b_alle_verse);
            Utils.styleButton(getApplicationContext(), genericButton, theme);
            genericButton = (Button) findViewById(R.id.b_geen_verse);
            Utils.styleButton(getApplicationContext(), genericButton, theme);
        }
    }

    //Local classes
    public class PreviewVersesAdapter extends BaseAdapter {
        /**
         * Holds no state of its own; every value comes from the enclosing activity.
         */
        public PreviewVersesAdapter() {
        }

        /**
         * Row count is verses plus one header row, for example 5 verses give 6 rows, row 0 being
         * the song name.
         */
        @Override
        public int getCount() {
            // add one to the size to add the extra song name header
            return song.getVerses().size() + 1;
        }

        /**
         * Shifts by one to skip the header, so row 3 returns verse index 2. Position 0 would index
         * -1, and it is only avoided because the header row is disabled.
         */
        @Override
        public Object getItem(int position) {
            // Subtract one from the position to skip the header
            return song.getVerses().get(position - 1);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * With getViewTypeCount returning 2, the ListView recycles header and verse views
         * separately, so a verse row never receives the header layout as convertView.
         */
        @Override
        public int getItemViewType(final int position) {
            // position 0 is the song name header
            int ret = 0;

            if (position == 0) {
                ret = ITEM_VIEW_TYPE_HEADER_Level_1;
            } else {
                ret = ITEM_VIEW_TYPE_Level_1;
            }

            return ret;
        }

        @Override
        public View getView(final int position, final View convertView,
                final ViewGroup parent) {
            // Creates the colour scheme if applyThemeLocal has not yet set it.
            if (cs == null) {
                cs = new ColorScheme(theme, mContext);
            }

            View view = null;

            // The header view is inflated anew on every call rather than reusing convertView.
            if (position == 0) {
                // get the cell
                LayoutInflater vi = (LayoutInflater) mContext
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.opgawe_header_level_1_item, parent, false);
                // show the song name
                TextView textView1 = (TextView) view.findViewById(
                                         R.id.text1);
                final String txt1 = selectedSong.songName;
                textView1.setText(txt1);
                //set the cell styling
                view.setBackgroundColor(cs.getCellHeaderBGColor());
                textView1.setTextColor(cs.getCellHeaderFGColor());
                textView1.setTypeface(null, Typeface.BOLD);
            } else {
                // get the verse for this cell
                VerseItem verse = song.getVerses().get(position - 1);
                // show the verse number followed by its lines
                final String txt1 = "Vers " + String.valueOf(
                                        verse.VerseNum) + ":";
                StringBuilder vertoonpart1 = new StringBuilder(
                    txt1);

                // Builds one text block: a verse numbered 2 with lines "a" and "b" becomes "Vers
                // 2:", "a", "b" separated by newlines.
                for (String line : verse.getLines()) {
                    vertoonpart1.append("\n");
                    vertoonpart1.append(line);
                }

                // Verse rows reuse convertView when it is given, so every field below must be
                // reset on each call, including the tick image.
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) mContext
                                         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.preview_verse_list_item, parent, false);
                } else {
                    view = convertView;
                }

                TextView text1 = (TextView) view.findViewById(
                                     R.id.text1);

                if (text1 != null) {
                    text1.setText(vertoonpart1.toString());
                    text1.setBackgroundColor(cs.getContentBGColor());
                    text1.setTextColor(cs.getContentFGColor());
                }

                // select the icon for the selection
                ImageView imgView = (ImageView) view.findViewById(
                                        R.id.tick);
                // The tick image is worked out from selection on each draw, which is why each
                // selection change calls notifyDataSetChanged.
                final int imgResource = selection.contains(
                                            verse.VerseNum) ? R.drawable.checked_50 : R.drawable.unchecked_50;
                imgView.setImageResource(imgResource);
                Utils.styleImageViewForTheme(mContext, imgView, theme);
                view.setBackgroundColor(cs.getContentBGColor());
            }

            return view;
        }

        /**
         * Must match the number of distinct values getItemViewType can return.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Makes the header row unclickable and unhighlightable; this is what keeps onItemClick and
         * getItem away from position 0.
         */
        @Override
        public boolean isEnabled(final int position) {
            if (position == 0) {
                return false;
            } else {
                return true;
            }
        }
    }
}
