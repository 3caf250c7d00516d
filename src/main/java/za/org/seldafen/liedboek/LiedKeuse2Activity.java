/*
 * Lists song number ranges grouped under headers for each song type, and opens a display screen
 * for the range the user taps. builDatasource asks the database for each type's lowest and highest
 * numbers and splits them into blocks of 50 with addToSonglist. It always ends the list with a
 * Chordpro header and an import row. The inner adapter draws headers and rows from the shared
 * items list, using ColorScheme colours. The list is rebuilt in onCreate and again on every
 * onResume. Tapping a row passes the range, the type and the inherited theme, auto-lock and
 * selection settings to the next activity, or opens DropboxActivity for the import row.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class LiedKeuse2Activity extends MyDialogActivity
{
    /**
     * Reads the outer items field directly, so replacing that list in builDatasource is seen here
     * once notifyDataSetChanged is called.
     */
    private class SongOpgaweAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The view type stored on each item decides both the layout to inflate and whether the row
         * can be tapped.
         */
        @Override
        public int getItemViewType(int position) {
            SongListOpgaweItem si = items.get(position);
            return si.viewType;
        }

        /**
         * Must cover the three ITEM_VIEW_TYPE constants 0 to 2, because ListView recycles views
         * separately for each type index.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Header rows are disabled, so taps on them never reach the click listener.
         */
        @Override
        public boolean isEnabled(int position) {
            return (getItemViewType(position) != ITEM_VIEW_TYPE_HEADER_Level_1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            TextView label;

            // The colour scheme is built on first use, from the theme this activity inherits.
            if (cs == null) {
                cs = new ColorScheme(theme, context);
            }
            // reuse views
            SongListOpgaweItem item = items.get(position);

            // Rows are inflated only when ListView gives no recycled view; a recycled view always
            // comes from the same view type, so it already has the right layout.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                switch (item.viewType) {
                    case ITEM_VIEW_TYPE_HEADER_Level_1:
                        rowView = inflater.inflate(R.layout.opgawe_header_level_1_item, parent, false);
                        break;
                    case ITEM_VIEW_TYPE_Level_1:
                    case ITEM_VIEW_TYPE_IMPORT_CPM:
                        rowView = inflater.inflate(R.layout.opgawe_level_1_item, parent, false);
                        break;
                }
            }

            // Text and colours are set on every call because a recycled row still carries the
            // previous item's text.
            if (rowView != null) {
                label = (TextView) rowView.findViewById(R.id.text1);
                label.setText(item.label);
                rowView.setBackgroundColor(cs.getContentBGColor());
                label.setTextColor(cs.getContentFGColor());

                if (item.viewType == ITEM_VIEW_TYPE_HEADER_Level_1) {
                    rowView.setBackgroundColor(cs.getCellHeaderBGColor());
                    label.setTextColor(cs.getCellHeaderFGColor());
                    label.setTypeface(null, Typeface.BOLD);
                }
            }

            return rowView;
        }

    }

    /**
     * The values must stay 0 to 2, to match getViewTypeCount.
     */
    private static final int ITEM_VIEW_TYPE_HEADER_Level_1 = 0;
    private static final int ITEM_VIEW_TYPE_Level_1 = 1;
    private static final int ITEM_VIEW_TYPE_IMPORT_CPM = 2;

    private ArrayList<SongListOpgaweItem> items;
    private SongOpgaweAdapter adapter;
    Context context;

    ColorScheme cs;

    ListView listView;

    /**
     * Splits minVal..maxVal into inclusive blocks of maxItemsPerList numbers. For example 1..120
     * with 50 gives 1-50 and 51-100 from the loop, and then the tail 101-120. With 1..100 the loop
     * ends at nextMin 101 and no tail is added. If minVal is above maxVal, nothing is added.
     */
    private void addToSonglist(int minVal, int maxVal, int songType, int maxItemsPerList)
    {
        int nextMin = minVal;
        int count = maxItemsPerList - 1;
        while (nextMin + count <= maxVal) {
            items.add(new SongListOpgaweItem(nextMin, nextMin + count, songType, ITEM_VIEW_TYPE_Level_1));
            nextMin += maxItemsPerList;
        }
        if (nextMin <= maxVal) {
            items.add(new SongListOpgaweItem(nextMin, maxVal, songType, ITEM_VIEW_TYPE_Level_1));
        }


    }

    /**
     * Rebuilds the whole list, in order: Flam, Psalms and Liedere sections, then the Chordpro
     * header, an optional custom-song row and the import row.
     */
    private void builDatasource()
    {
        if (items != null) {
            items.clear();
            items = null;
        }

        // The adapter must already exist, because this method ends by calling notifyDataSetChanged
        // on it.
        items = new ArrayList<>();

        SongListOpgaweItem note;

        //
        // get distinct list of song numbers
        //

        int psalmMax = SQLDBHelperWrapper.getMaxSongNumber(context, Utils.PSALM);
        int liedMax = SQLDBHelperWrapper.getMaxSongNumber(context, Utils.LIED);
        int psalmMin = SQLDBHelperWrapper.getMinSongNumber(context, Utils.PSALM);
        int liedMin = SQLDBHelperWrapper.getMinSongNumber(context, Utils.LIED);
        int cpmMin = SQLDBHelperWrapper.getMinSongNumber(context, Utils.FLAM);
        int cpmMax = SQLDBHelperWrapper.getMaxSongNumber(context, Utils.FLAM);
        int customCount = SQLDBHelperWrapper.getNumSongs(context, Utils.CUSTOMCPM);

        Utils.LogMsg(this.getClass().toString(),"onCreate","FlamMin=" + String.valueOf(cpmMin) + "; FlamMax=" + String.valueOf(cpmMax));

        // A section appears only when the type has songs, one song included; a type with none
        // gives 0 for both min and max.
        if (cpmMax > 0) {
            note = new SongListOpgaweItem(0,0,-1,ITEM_VIEW_TYPE_HEADER_Level_1);
            note.label = "Flam:";
            items.add(note);
            addToSonglist(cpmMin,cpmMax,Utils.FLAM,50);
        }

        if (psalmMax > 0) {
            note = new SongListOpgaweItem(0,0,-1,ITEM_VIEW_TYPE_HEADER_Level_1);
            note.label = "Psalms:";
            items.add(note);
            addToSonglist(psalmMin,psalmMax,Utils.PSALM,50);
        }
        if (liedMax > 0) {
            note = new SongListOpgaweItem(0,0,-1,ITEM_VIEW_TYPE_HEADER_Level_1);
            note.label = "Liedere:";
            items.add(note);
            addToSonglist(liedMin,liedMax,Utils.LIED,50);
        }

        // The imported songs (type 5) get a row when there are any; the import row opens DropboxActivity.
        note = new SongListOpgaweItem(0,0,-1,ITEM_VIEW_TYPE_HEADER_Level_1);
        note.label = "Chordpro:";
        items.add(note);
        // Imported songs are not split into blocks; a single row covers 1 up to the number of
        // songs.
        if (customCount > 0) items.add(new SongListOpgaweItem(1, customCount, Utils.CUSTOMCPM, ITEM_VIEW_TYPE_Level_1));
        // The import row is added on every build, so the user can always reach the import screen.
        note = new SongListOpgaweItem(0,0,-1,ITEM_VIEW_TYPE_IMPORT_CPM);
        note.label = "Voer in vanaf Dropbox";
        items.add(note);

        adapter.notifyDataSetChanged();

    }

    /**
     * Header rows can't arrive here because the adapter disables them. An import row opens
     * DropboxActivity; any other row opens SelekteerWeergaweViewActivity with its range and type.
     */
    private void onOptiponSelected(SongListOpgaweItem sloi)
    {
        if (sloi.viewType == ITEM_VIEW_TYPE_IMPORT_CPM) {
            Intent importIntent = new Intent(getApplicationContext(), DropboxActivity.class);
            importIntent.putExtra("theme", theme.toString());
            importIntent.putExtra("disableAutoLock", disableAutoLock);
            importIntent.putExtra("fromLiedkeuse", true);

            startActivity(importIntent);

        } else {
            // The inclusive range and song type tell the next screen which songs to offer; theme,
            // auto-lock and selection type are passed on unchanged.
            Intent prefsIntent = new Intent(getApplicationContext(), SelekteerWeergaweViewActivity.class);
            prefsIntent.putExtra("songMin", sloi.minVal);
            prefsIntent.putExtra("songMax", sloi.maxVal);
            prefsIntent.putExtra("songType", sloi.songType);
            prefsIntent.putExtra("theme", theme.toString());
            prefsIntent.putExtra("disableAutoLock", disableAutoLock);
            prefsIntent.putExtra("songSelectionType", songSelectionType.toString());

            startActivity(prefsIntent);

        }

    }

    /**
     * Needs listView to be set already; onCreate calls it only after the list has been looked up.
     */
    @Override
    protected void applyThemeLocal()
    {
        super.applyThemeLocal();

        if (cs == null) cs = new ColorScheme(theme, getApplicationContext());

        Utils.LogMsg(this.getClass().toString(),"applyThemeLocal","entered");
        View container = findViewById(R.id.container);
        if (container != null) {
            container.setBackgroundColor(cs.getContentBGColor());
            Utils.LogMsg(this.getClass().toString(),"applyThemeLocal","set container bg color");
        } else {
            Utils.LogMsg(this.getClass().toString(),"applyThemeLocal","container view was null");
        }

        // Dividers are drawn one pixel high in the theme's separator colour.
        listView.setDivider(new ColorDrawable(cs.getTableViewSeperatorColor()));
        listView.setDividerHeight(1);
        listView.setBackgroundColor(cs.getContentBGColor());
        Button cancelButton = (Button) findViewById(R.id.b_kanselleer);
        if (cancelButton != null) Utils.styleButton(getApplicationContext(), cancelButton, theme);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lied_keuse2);

        // show the default 'cancel' button if we haven't already selected a song
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        context = this;
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // In SONGLIST mode the toolbar shows a back arrow; in SONG mode no up button is shown.
            if (songSelectionType == Utils.SongSelectionType.SONGLIST) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
            } else if (songSelectionType == Utils.SongSelectionType.SONG) {
                ab.setDisplayHomeAsUpEnabled(false);
            }

            ab.setTitle("Selekteer Lied");
        }

        listView = (ListView) findViewById(R.id.lv_song_opgawe);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes items directly, because each item in the list is one
                // row in the ListView.
                SongListOpgaweItem si = items.get(position);
                Utils.LogMsg(this.getClass().toString(),"setOnItemClickListener","selected item with label=" + si.label);
                onOptiponSelected(si);
            }
        });

        // items and the adapter are created before builDatasource, which needs both.
        items = new ArrayList<>();
        adapter = new SongOpgaweAdapter();
        listView.setAdapter(adapter);

        builDatasource();

        applyThemeLocal();
        
        new DelayedOptionsMenuRefresh().execute();

    }

    /**
     * Leaves the screen the same way as the toolbar back arrow: back to the song list in SONGLIST
     * mode, otherwise by cancelling the popup.
     */
    public void onKanselleer(View view) {

        Utils.LogMsg(this.getClass().toString(),"onKanselleer","cancel button clicked");

        if (songSelectionType == Utils.SongSelectionType.SONGLIST) returnToSanglys();
        else cancelPopup();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        Utils.LogMsg(this.getClass().toString(),"onOptionsItemSelected","got menu; id=" + String.valueOf(id));

        if (id == android.R.id.home) {
            // this is the back button
            Utils.LogMsg(this.getClass().toString(),"onOptionsItemSelected","got home button, add values and start intent back");
            // Handled here, and true is returned, so the default up navigation does not also run.
            if (songSelectionType == Utils.SongSelectionType.SONGLIST) returnToSanglys();
            else cancelPopup();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Rebuilds the list on every resume, so song counts read from the database are current after
     * coming back from another screen, for example the import screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Utils.LogMsg(this.getClass().toString(),"onResume","building datasource");
        builDatasource();
    }


}
