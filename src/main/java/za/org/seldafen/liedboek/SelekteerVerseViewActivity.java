/*
 * Shows a song's verses as a grid of numbered cells that the user taps to select, then hands the
 * chosen verse numbers on according to the inherited songSelectionType: added to a song list,
 * shown directly, or added to a searched-song list. The dataSource map, keyed by zero-based verse
 * index with a selected flag, is the state every part shares: the grid adapter reads it to colour
 * cells, the click listener toggles it, and the button and menu handlers turn its true entries
 * into one-based verse numbers. The selection survives recreation through the saved instance state
 * and can be replaced by one returned with a fromPreview intent through onNewIntent.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelekteerVerseViewActivity extends MyDialogActivity
{
    /**
     * Grid cell edge length in dips; onCreate converts it through Utils.dipToInt before handing it
     * to VersAdapter, which uses it for both width and height, so each cell is square.
     */
    private static final float cellSize = 50;

    GridView gridview;
    Button vertoonButton;

    BaseAdapter versAdapter;
    /**
     * Key is the zero-based verse index and value whether that verse is selected; the verse number
     * is key plus one. Keys run from 0 to count-1 with no gaps, which every loop here relies on by
     * using size() as its upper bound.
     */
    HashMap<Integer, Boolean> dataSource;
    int songNum;
    int songType;
    int song_id;
    String songName;

    private void setupDataSource()
    {
        // The count from the database sets how many cells the grid shows; zero leaves the map
        // empty, the grid blank and the show button disabled.
        int numberofVerses = SQLDBHelper.getInstance(getApplicationContext()).getNumberOfVerses(songType, songNum, song_id);

        for(int i=0; i<numberofVerses; i++)
        {
            // Every verse starts unselected.
            dataSource.put(i, false);
        }
    }

    @Override
    protected void applyThemeLocal()
    {
        super.applyThemeLocal();

        // cs may still be null here because getView also builds it lazily; whichever runs first
        // creates it and the other reuses it.
        if(cs == null)
        {
            cs = new ColorScheme(theme, getApplicationContext());
        }

        Utils.LogMsg(getClass().toString(), "applyThemeLocal", "entered");

        View v = findViewById(R.id.container);
        if(v != null)
        {
            v.setBackgroundColor(cs.getContentBGColor());
            Utils.LogMsg(getClass().toString(), "applyThemeLocal", "set container bg color");
        }
        else
        {
            Utils.LogMsg(getClass().toString(), "applyThemeLocal", "container view was null");

        }

        // vertoonButton and gridview must already be looked up, which is why onCreate calls this
        // method only after both lookups.
        Utils.styleButton(getApplicationContext(), vertoonButton, theme);

        Button b = (Button)findViewById(R.id.b_alle_verse);
        Utils.styleButton(getApplicationContext(), b, theme);

        b = (Button)findViewById(R.id.b_kanselleer);
        Utils.styleButton(getApplicationContext(), b, theme);

        gridview.setBackgroundColor(cs.getContentBGColor());
    }

    /**
     * Passes every verse number from 1 to size regardless of the current selection, so three
     * verses give [1, 2, 3]; an empty map passes an empty list.
     */
    public void onAlleVerse(View view)
    {
        List<Integer> versesToVertoon = new ArrayList<>();
        for(int i=0; i<dataSource.size(); i++)
        {
            versesToVertoon.add(i+1);
        }

        setupVertoon(versesToVertoon);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verse);

        Toolbar t = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(t);

        Utils.LogMsg(getClass().toString(), "onCreate", "getting intent vars");

        Intent i = getIntent();
        // A missing extra leaves -1, which is passed on unchanged to the database lookup and to
        // SongData.
        songNum = i.getIntExtra("songNum", -1);
        songType = i.getIntExtra("songType", -1);
        songName = i.getStringExtra("songName");

        song_id = i.getIntExtra("song_id", -1);

        Utils.LogMsg(getClass().toString(), "onCreate", "song_id=" + String.valueOf(song_id));

        vertoonButton = (Button)findViewById(R.id.b_verse_vertoon);
        // When the selection is to be added to a list rather than shown, the button is relabelled
        // "Voeg by".
        if(songSelectionType == Utils.SongSelectionType.SONGLIST ||
                songSelectionType == Utils.SongSelectionType.ADDSEARCEDSONG)
        {
            vertoonButton.setText("Voeg by");
        }

        dataSource = new HashMap<>();

        // On recreation the saved map is restored instead of reread, so verses the user had tapped
        // stay selected; setupDataSource runs only on a fresh start.
        if(savedInstanceState != null)
        {
            Utils.LogMsg(getClass().toString(), "onCreate", "getting serialized dataSource");

            dataSource = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable("dataSource");
        }
        else
        {
            setupDataSource();
        }

        // Safe to run before the grid exists because it needs only vertoonButton and dataSource,
        // both set by now.
        enableVertoonButton();

        gridview = (GridView)findViewById(R.id.verseGridView);

        versAdapter = new VersAdapter(this, Utils.dipToInt(cellSize, getApplicationContext()));
        gridview.setAdapter(versAdapter);
        // The GridView's own checked count is only logged in the listener; cell colours come from
        // dataSource, which the listener toggles itself.
        gridview.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int idx, long l)
            {
                Utils.LogMsg(getClass().toString(), "onItemClick", "clicked item=" + Integer.toString(idx));
                gridview.setSelection(idx);

                // toggle selected state
                boolean isSelected = dataSource.get(idx);
                // Example: tapping the second cell gives idx 1; if its entry was false it becomes
                // true, and verse 2 will be passed on.
                dataSource.put(idx, !isSelected); // make sure to negate

                int numSelected = gridview.getCheckedItemCount();
                Utils.LogMsg(getClass().toString(), "onItemClick", "num items selected=" + Integer.toString(numSelected));

                // notifyDataSetChanged makes getView run again so the tapped cell is recoloured;
                // enableVertoonButton then rechecks whether any verse is selected.
                versAdapter.notifyDataSetChanged();

                gridview.invalidate();

                enableVertoonButton();
            }
        });

        ActionBar a = getSupportActionBar();
        if(a != null)
        {
            a.setDisplayHomeAsUpEnabled(true);
            a.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
            a.setTitle("Selekteer Verse");
        }

        // Called last because it styles gridview and the buttons, which must be looked up first.
        applyThemeLocal();

        // Refreshes the menu after a one-second delay so that onPrepareOptionsMenu styles the
        // preview item once more.
        DelayedOptionsMenuRefresh delayer = new DelayedOptionsMenuRefresh();
        delayer.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_selekteer_verse_view, menu);

        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Utils.LogMsg(getClass().toString(), "onDestroy", "destroying activity");
    }

    /**
     * Leaves the screen the way it was reached; a songSelectionType outside these three does
     * nothing. v is never read, so onOptionsItemSelected passes null.
     */
    public void onKanselleer(View v)
    {
        Utils.LogMsg(getClass().toString(), "onKanselleer", "cancel button clicked");

        if(songSelectionType == Utils.SongSelectionType.SONGLIST)
        {
            returnToSanglys();
        }
        else if(songSelectionType == Utils.SongSelectionType.SONG)
        {
            cancelPopup();
        }
        else if(songSelectionType == Utils.SongSelectionType.ADDSEARCEDSONG)
        {
            returnToSearchedSong();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Utils.LogMsg(getClass().toString(), "onNewIntent", "Got new intent");
        Utils.LogMsg(getClass().toString(), "onNewIntent", "action=" + intent.getAction());

        // check if payload came back from preview activity
        if (intent != null)
        {
            try
            {
                boolean fromPreview = intent.getBooleanExtra("fromPreview", false);
                if (fromPreview)
                {
                    // get the selection array
                    ArrayList<Integer> selectedVerses = intent.getIntegerArrayListExtra("selection");

                    // Rebuilds every entry from the returned one-based numbers: with three verses
                    // and selection [1, 3] the map becomes {0:true, 1:false, 2:true}. Numbers
                    // beyond the verse count are ignored.
                    for (int i = 0; i < dataSource.size(); i++)
                    {
                        if (selectedVerses.contains(i + 1))
                        {
                            dataSource.put(i, true);
                        }
                        else
                        {
                            dataSource.put(i, false);
                        }
                    }

                    versAdapter.notifyDataSetChanged();

                    enableVertoonButton();
                }
            }
            catch (Exception e)
            {
                // Any failure, such as a missing selection list, is only logged, and the map keeps
                // whatever entries were set before it.
                Utils.LogMsg(getClass().toString(), "onNewIntent", "Exception returning to view ->" + e.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here; the Home/Up button cancels as Kanselleer does.
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            onKanselleer(null);
            return true;
        }

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            // The settings item is consumed without any action.
            return true;
        }

        if (id == R.id.action_preview)
        {
            // Start preview

            ArrayList<Integer> versesArray = new ArrayList<>();
            // Example: four verses with verses 2 and 4 tapped give [2, 4].
            for(int i=0; i<dataSource.size(); i++)
            {
                if(dataSource.get(i))
                {
                    versesArray.add(i+1);   // array needs to contain verse numbers, not array index
                }
            }

            Intent previewIntent = new Intent(getApplicationContext(), PreviewVersesActivity.class);
            previewIntent.putExtra("song_id", song_id);
            previewIntent.putExtra("songNum", songNum);
            previewIntent.putExtra("songType", songType);
            previewIntent.putExtra("songName", songName);
            // Theme and selection type travel as strings, alongside the auto-lock flag, so the
            // preview screen receives the same settings this screen has.
            previewIntent.putExtra("theme", theme.toString());
            previewIntent.putExtra("disableAutoLock", disableAutoLock);
            previewIntent.putExtra("songSelectionType", songSelectionType.toString());
            previewIntent.putIntegerArrayListExtra("selection", versesArray);

            // onNewIntent accepts a returned selection only when its intent carries fromPreview
            // set to true.
            startActivity(previewIntent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        MenuItem previewMenuItem = menu.findItem(R.id.action_preview);
        if(previewMenuItem != null)
        {
            // The boolean from Utils.enableTextMenuItem only decides which log line is written.
            if(Utils.enableTextMenuItem(this, previewMenuItem, theme))
            {
                Utils.LogMsg(getClass().toString(), "onPrepareOptionsMenu", "settings styled successfully");
            }
            else
            {
                Utils.LogMsg(getClass().toString(), "onPrepareOptionsMenu", "STYLE FAILED SETTING");
            }
        }

        // Returning true keeps the menu shown.
        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Utils.LogMsg(getClass().toString(), "onRestoreInstanceState", "entered");
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        Utils.LogMsg(getClass().toString(), "onSaveInstanceState", "entered");

        super.onSaveInstanceState(savedInstanceState);

        // Stored under the same "dataSource" key that onCreate reads back, so the selection
        // survives recreation.
        savedInstanceState.putSerializable("dataSource", dataSource);
    }

    /**
     * Collects only selected verses, in ascending index order; an empty selection would give an
     * empty list, though the button is disabled then.
     */
    public void onVertoon(View v)
    {
        List<Integer> versesToVertoon = new ArrayList<>();
        for(int i=0; i<dataSource.size(); i++)
        {
            if(dataSource.get(i))
            {
                versesToVertoon.add(i+1);   // need to pass number, not array index
            }
        }

        setupVertoon(versesToVertoon);
    }

    /**
     * Wraps the verse numbers in a SongData, then dispatches on songSelectionType: both list modes
     * hand the SongData to another screen, while SONG mode turns it into one DataSourceItem per
     * verse and shows them through vertoonDataSource. Any other type does nothing.
     */
    public void setupVertoon(List<Integer> selectedVerses)
    {
        // Construct the songData object with all the data of the song and version that the user selected
        SongData newSongData = new SongData(songType, songNum, song_id, songName);

        for(int i=0; i<selectedVerses.size(); i++)
        {
            Utils.LogMsg(getClass().toString(), "setupVertoon", "Vers " + Integer.toString(selectedVerses.get(i)) + " is selected");

            newSongData.addVerseWithNumber(selectedVerses.get(i));
        }

        if(songSelectionType == Utils.SongSelectionType.SONGLIST)
        {
            addSongAndReturnToSanglys(newSongData);
        }
        else if(songSelectionType == Utils.SongSelectionType.SONG)
        {
            // Construct the data source items to add to the view (add song)
            ArrayList<DataSourceItem> dataSourceItems = new ArrayList<>();

            String originalKey = "";
            // Only FLAM songs have their key looked up; every other type keeps an empty
            // originalKey.
            if(songType == Utils.FLAM)
            {
                originalKey = SQLDBHelper.getInstance(getApplicationContext()).getCPMSongKey(Utils.FLAM, song_id);
            }

            // Items follow the order getVersesAsArray returns, not necessarily the order of
            // selectedVerses.
            Integer[] verses = newSongData.getVersesAsArray().toArray(new Integer[0]);
            for(Integer verse : verses)
            {
                DataSourceItem item = new DataSourceItem(DataSourceItem.DatasourceItemType.SONG);
                item.songType = songType;
                item.songNum = songNum;
                item.song_id = this.song_id;
                item.songName = this.songName;
                item.verseNum = verse;
                item.originalKey = originalKey;
                // The current key starts out equal to the original key.
                item.currentKey = item.originalKey;

                Utils.LogMsg(getClass().toString(), "setupVertoon", "added datasource item with verse number = " + String.valueOf(item.verseNum));

                dataSourceItems.add(item);
            }

            vertoonDataSource(dataSourceItems);
        }
        else if(songSelectionType == Utils.SongSelectionType.ADDSEARCEDSONG)
        {
            Utils.LogMsg(getClass().toString(), "setupVertoon", "must add to list");
            addSearchedSongToList(newSongData);
        }
    }

    /**
     * Opens LoadSanglysView with the SongData as extra "songToAdd", plus theme, auto-lock flag and
     * selection type; a failure to start it is only logged and the user stays on this screen.
     */
    private void addSearchedSongToList(SongData song)
    {
        try
        {
            Intent returnIntent = new Intent(getApplicationContext(), LoadSanglysView.class);
            returnIntent.putExtra("songSelectionType", songSelectionType.toString());
            returnIntent.putExtra("theme", theme.toString());
            returnIntent.putExtra("disableAutoLock", disableAutoLock);
            returnIntent.putExtra("songToAdd", song);

            startActivity(returnIntent);
        }
        catch (Exception e)
        {
            Utils.LogMsg(getClass().toString(), "addSearchedSongToList", "ERROR: " + e.getMessage());
        }
    }

    /**
     * Disables first and re-enables on the first true entry, so the button is enabled only when at
     * least one verse is selected; break ends the scan once one is found.
     */
    private void enableVertoonButton()
    {
        vertoonButton.setEnabled(false);
        Utils.disableTextButton(getApplicationContext(), vertoonButton);

        for(int i=0; i<dataSource.size(); i++)
        {
            if(dataSource.get(i))
            {
                vertoonButton.setEnabled(true);
                Utils.styleButton(getApplicationContext(), vertoonButton, theme);
                break;
            }
        }
    }

    /**
     * Draws one cell per dataSource entry, reading the activity's map and colour scheme directly,
     * so state changes appear once notifyDataSetChanged is called.
     */
    public class VersAdapter extends BaseAdapter
    {
        private Context mContext;
        int cellSize;

        public VersAdapter(Context c, int size)
        {
            mContext = c;
            cellSize = size;
        }

        public int getCount()
        {
            Utils.LogMsg(getClass().toString(), "getCount", "count=" + Integer.toString(dataSource.size()));
            return dataSource.size();
        }

        /**
         * Items and ids are not used; the click listener works from the position alone.
         */
        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        // create a new TextView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView tv;
            // A new TextView gets the fixed square size and centred text; a recycled one already
            // has these settings.
            if (convertView == null)
            {
                // if it's not recycled, initialize some attributes
                tv = new TextView(mContext);
                tv.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));

                tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
                tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            }
            else
            {
                tv = (TextView) convertView;
            }

            Utils.LogMsg(getClass().toString(), "getView", "Returning view with text=" + Integer.toString(position+1));

            // Text and colours are set on every call because a recycled view may last have shown
            // another verse with a different selected state.
            tv.setText(Integer.toString(position+1));

            if(cs == null)
            {
                cs = new ColorScheme(theme, mContext);
            }

            int fgColor;

            if(dataSource.get(position))
            {
                tv.setBackgroundColor(cs.getSelectedCellBGColor());
                fgColor = cs.getSelectedCellFGColor();
            }
            else
            {
                tv.setBackgroundColor(cs.getDefaultCellBGColor());
                fgColor = cs.getDefaultCellFGColor();
            }

            tv.setTextColor(fgColor);

            return tv;
        }
    }

    /**
     * Sleeps off the main thread and then invalidates the menu in onPostExecute, which AsyncTask
     * runs on the UI thread, where menu calls must happen.
     */
    protected class DelayedOptionsMenuRefresh extends AsyncTask<Void, Void, Void>
    {
        /**
         * Delay in milliseconds.
         */
        int timer = 1000;

        public DelayedOptionsMenuRefresh()
        {
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                Utils.LogMsg(getClass().toString(), "doInBackground", "sleeping ");
                Thread.sleep(timer);
            }
            catch (Exception e)
            {

            }

            // An interrupted sleep is ignored, so the menu is still refreshed, just sooner.
            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            Utils.LogMsg(getClass().toString(), "onPostExecute", "INVALIDATING MENU");
            // Makes the framework rebuild the menu, which runs onPrepareOptionsMenu and its
            // styling again.
            invalidateOptionsMenu();
        }
    }
}
