/*
 * Shows the results of an advanced song search. It reads the song-type flags, keywords, theme,
 * search type and keep-screen-on flag from the launching intent. It runs the database search on an
 * AsyncTask behind a progress dialog and lists each hit with its matching verses. The shared
 * results field is replaced when the task completes and is read by SearchListAdapter on every
 * call. Tapping a hit opens DisplaySearchedSongActivity with that song and the same keywords and
 * theme, while Back and Up return to AdvancedSearchActivity. Fields and results go into the
 * saved-state bundle, so a recreation repeats the search only if it had not finished.
 */
package za.org.seldafen.liedboek;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

public class AdvanceSearchResultsActivity extends BaseActivity
{
    // fields
    private HashMap<Integer, Boolean> searchSongTypes;
    /**
     * Passed to every database query and forwarded unchanged to the song screen when a hit is
     * tapped.
     */
    private ArrayList<String> keywords;
    private MainViewActivity.Themes theme;
    private Utils.AdvanceSearchType searchType;

    /**
     * Built lazily by applyThemeLocal or getView when null, and rebuilt in onRestoreInstanceState
     * once the theme has been restored.
     */
    ColorScheme cs;
    /**
     * Stays null until onStart starts a search, so onSaveInstanceState and onDestroy both check it
     * before use.
     */
    private BackgroundSearch bgSearch;
    /**
     * The activity itself; the progress dialog, the zero-hits AlertDialog and the row inflater use
     * it because dialogs need an activity context rather than the application context.
     */
    Context mContext;
    SearchListAdapter adapter;
    ArrayList<SearchResultItem> results;
    private EditText searchField;
    private Button searchButton;
    private ListView listView;
    /**
     * Set in onCreate and cleared by the first onStart, so a later onStart, such as on returning
     * from the song screen, does not search again.
     */
    private Boolean mustSearch;
    /**
     * True keeps the screen on while this window shows; see setAutoLock.
     */
    private Boolean disableAutoLock;

    // protected methods
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advance_search_results);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        listView = (ListView) findViewById(R.id.listView);
        mContext = this;

        Utils.LogMsg(getClass().toString(), "onCreate", "entered");

        // A fresh start searches, and so does a recreation whose search had not finished. Other
        // recreations get these fields from onRestoreInstanceState, which runs after onStart, so
        // mustSearch must stay false then.
        mustSearch = false;
        if (savedInstanceState == null || savedInstanceState.getBoolean("mustSearch"))
        {
            // load from bundle in intent
            Intent intent = getIntent();
            // Unchecked cast: the caller must put a HashMap<Integer, Boolean> under this key,
            // since search() dereferences it.
            searchSongTypes = (HashMap<Integer, Boolean>) intent.getSerializableExtra("searchSongTypes");
            keywords = intent.getStringArrayListExtra("keys");
            // Enum.valueOf throws NullPointerException when the extra is absent and
            // IllegalArgumentException for an unknown name, so callers must supply both "theme"
            // and "searchType".
            theme = MainViewActivity.Themes.valueOf(intent.getStringExtra("theme"));
            searchType = Utils.AdvanceSearchType.valueOf(intent.getStringExtra("searchType"));
            // A missing extra defaults to false, which lets the screen lock.
            disableAutoLock = intent.getBooleanExtra("disableAutoLock", false);

            Utils.LogMsg(getClass().toString(), "onCreate", "keys len=" + String.valueOf(keywords.size()));

            mustSearch = true;
        }

        // The adapter reads this field on every call and keeps no copy, so reassigning results in
        // onPostExecute or onRestoreInstanceState changes what the list shows.
        results = new ArrayList<SearchResultItem>();
        adapter = new SearchListAdapter();

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Utils.LogMsg(this.getClass().toString(), "onItemClick", "clicked item " + String.valueOf(position));

                // Row position indexes results directly, which holds because the list has no
                // header views and getItemId returns the position.
                SearchResultItem selectedSong = results.get(position);

                // start new activity with bundle
                Intent intent = new Intent(getApplicationContext(), DisplaySearchedSongActivity.class);
                intent.putExtra("songNum", selectedSong.SongNum);
                intent.putExtra("songType", selectedSong.SongType);
                intent.putExtra("songName", selectedSong.SongName);
                intent.putExtra("song_id", selectedSong.Song_id);
                intent.putExtra("keys", keywords);
                intent.putExtra("theme", theme.toString());
                intent.putExtra("disableAutoLock", disableAutoLock);
                intent.putExtra("fromAdvanceSearch", true);
                startActivity(intent);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        }

        // Must come after setSupportActionBar, because it recolours the action bar and tints its
        // Up icon.
        applyThemeLocal();

        setAutoLock();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        Utils.LogMsg(getClass().toString(), "onSaveInstanceState", "entered");

        // These keys must match the ones read in onRestoreInstanceState. Saving results, which
        // requires SearchResultItem to be Parcelable, avoids a new database search after
        // recreation; a search still running is started again instead.
        savedInstanceState.putBoolean("mustSearch", bgSearch != null && bgSearch.getStatus() != AsyncTask.Status.FINISHED);
        savedInstanceState.putString("theme", theme.toString());
        savedInstanceState.putString("searchType", searchType.toString());
        savedInstanceState.putSerializable("searchSongTypes", searchSongTypes);
        savedInstanceState.putStringArrayList("keys", keywords);
        savedInstanceState.putParcelableArrayList("results", results);
        savedInstanceState.putParcelable("listView", listView.onSaveInstanceState());
        savedInstanceState.putBoolean("disableAutoLock", disableAutoLock);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Utils.LogMsg(getClass().toString(), "onRestoreInstanceState", "entered");

        // The base class restores the view hierarchy first; the fields below are then overwritten
        // from the bundle.
        super.onRestoreInstanceState(savedInstanceState);

        theme = MainViewActivity.Themes.valueOf(savedInstanceState.getString("theme"));
        searchType = Utils.AdvanceSearchType.valueOf(savedInstanceState.getString("searchType"));
        searchSongTypes = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable("searchSongTypes");
        keywords = savedInstanceState.getStringArrayList("keys");
        // Replaces the list the adapter reads, so the restored hits appear without another query.
        results = savedInstanceState.getParcelableArrayList("results");
        listView.onRestoreInstanceState(savedInstanceState.getParcelable("listView"));
        disableAutoLock = savedInstanceState.getBoolean("disableAutoLock", false);

        // onCreate built the colour scheme and window flags before these fields were restored.
        cs = new ColorScheme(theme, getApplicationContext());
        applyThemeLocal();
        setAutoLock();
    }

    @Override
    protected void onDestroy()
    {
        // A search still running belongs to this screen: its dialog goes and its results are
        // dropped.
        if (bgSearch != null)
        {
            // With cancel(false) a running doInBackground still completes, but AsyncTask then
            // calls onCancelled instead of onPostExecute, so the result never reaches this
            // destroyed activity.
            bgSearch.cancel(false);
            // Dismissing here keeps the progress dialog from outliving the activity's window.
            bgSearch.dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        Utils.LogMsg(getClass().toString(), "onStart", "entered");
        super.onStart();

        // onStart runs after onCreate and before onRestoreInstanceState, which is why onCreate
        // must decide mustSearch.
        if (mustSearch)
        {
            // we start a thread to do the searching
            mustSearch = false;
            // A new task is needed for each search, because an AsyncTask instance can execute only
            // once.
            bgSearch = new BackgroundSearch();
            bgSearch.execute();
        }
    }

    @Override
    public void onBackPressed()
    {
        Utils.LogMsg(getClass().toString(), "onBackPressed", "user pressed back button");
        goBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        Utils.LogMsg(getClass().toString(), "onOptionsItemSelected", "got menu; id=" + String.valueOf(id));

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            Utils.LogMsg(getClass().toString(), "onOptionsItemSelected", "got back button");
            goBack();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the scheme to the container, the list dividers and background, the action bar
     * background and the Up icon, then rebuilds the menu. onCreate calls it, and
     * onRestoreInstanceState calls it again after rebuilding cs.
     */
    public void applyThemeLocal()
    {
        Utils.LogMsg(getClass().toString(), "applyThemeLocal", "entered");

        // ensure our colorscheme is set
        if (cs == null) cs = new ColorScheme(theme, getApplicationContext());

        View container = findViewById(R.id.container);
        if (container != null)
        {
            container.setBackgroundColor(cs.getContentBGColor());
            Utils.LogMsg(getClass().toString(), "applyThemeLocal", "set container bg color");
        }
        else
        {
            Utils.LogMsg(getClass().toString(), "applyThemeLocal", "container view was null");
        }

        // set table seperator color
        listView.setDivider(new ColorDrawable(cs.getTableViewSeperatorColor()));
        listView.setDividerHeight(1);

        listView.setBackgroundColor(cs.getContentBGColor());

        // determine whether the backbutton is shown
        try
        {
            ActionBar actionBar = getSupportActionBar();
            // perform some null checks
            if (actionBar != null)
            {
                Utils.LogMsg(getClass().toString(), "applyThemeLocal", "seeting actionbar color");
                // set custom color for actionbar
                actionBar.setBackgroundDrawable(new ColorDrawable(cs.getActionBarBGColor()));

                Resources res = this.getResources();
                // getIdentifier returns 0 when no android:id/up resource exists, and only a
                // positive id leads to tinting the Up icon.
                int resourceId = res.getIdentifier("up", "id", "android");
                if (resourceId > 0)
                {
                    // back button on toolbar is shown
                    Utils.LogMsg(getClass().toString(), "applyThemeLocal", "Up (back) is displayed");
                    Drawable icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_white);
                    // SRC_ATOP keeps the icon's shape and paints it in the action-bar foreground
                    // colour.
                    icon.setColorFilter(cs.getActionBarFGColor(), PorterDuff.Mode.SRC_ATOP);
                    actionBar.setHomeAsUpIndicator(icon);
                }
                else
                {
                    // back button on toolbar is not shown
                    Utils.LogMsg(getClass().toString(), "applyThemeLocal", "Up (back) is NOT displayed");
                }
            }
        }
        catch (Exception ex)
        {
            Utils.LogMsg(getClass().toString(), "applyThemeLocal", ex.getMessage());
        }

        // correct menu colors
        invalidateOptionsMenu();
    }

    // private methods
    private void goBack()
    {
        Intent intent = new Intent(getApplicationContext(), AdvancedSearchActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an AdvancedSearchActivity already in the task is brought
        // forward and receives the intent in onNewIntent, and every activity above it, this one
        // included, is finished. If none exists, a new one is started on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
    }

    /**
     * Runs on the worker thread. Types are searched in ascending key order, so results are grouped
     * by type in that order; types mapped to false are skipped. The list the adapter shows is
     * only replaced on the UI thread, in onPostExecute.
     */
    private ArrayList<SearchResultItem> search()
    {
        Utils.LogMsg(getClass().toString(), "search", "keys len=" + String.valueOf(keywords.size()));
        ArrayList<SearchResultItem> found = new ArrayList<SearchResultItem>();

        ArrayList<SearchResultItem> tmpResults;
        Set<Integer> keys = searchSongTypes.keySet();
        Integer[] keysAry = keys.toArray(new Integer[keys.size()]);
        // HashMap key order is unspecified, so sorting fixes the order of result groups; for
        // example keys {3:true, 1:true, 2:false} give type 1 hits, then type 3 hits.
        Arrays.sort(keysAry);
        for (Integer key : keysAry)
        {
            Utils.LogMsg(getClass().toString(), "search", "sorted key=" + key + "=" + Utils.songTypeToStringPlural(key));
            if (searchSongTypes.get(key))
            {
                Utils.LogMsg(getClass().toString(), "search", "Searching through " + Utils.songTypeToStringPlural(key));
                // Each enabled type is a separate database query whose hits are appended in the
                // same order.
                tmpResults = SQLDBHelperWrapper.advanceSearch(getApplicationContext(), keywords, key, searchType, -1);
                found.addAll(tmpResults);
            }
        }
        return found;
    }

    private void setAutoLock()
    {
        try
        {
            if (disableAutoLock)
            {
                Utils.LogMsg(getClass().toString(), "disableAutoLock", "disabling auto lock");
                // FLAG_KEEP_SCREEN_ON applies only while this window is visible. The else branch
                // clears it, so a flag set before a restore is removed when the restored value is
                // false.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                Utils.LogMsg(getClass().toString(), "disableAutoLock", "enabling auto lock");
                // allow autolock
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch (Exception ex)
        {
            Utils.LogMsg(getClass().toString(), "setAutoLock", ex.getMessage());
        }
    }

    /**
     * Runs on the UI thread after onPostExecute has replaced results. With zero hits it shows a
     * notice whose button calls goBack, and the list is still refreshed, now empty.
     */
    private void updatePostSearch()
    {
        // called after the search has been completed
        if (results.size() == 0)
        {
            // show notification about zero hits
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage("Geen resultate gevind vir gekose kombinasie van sleutelwoorde nie");
            builder.setTitle("Kennisgewing");
            builder.setPositiveButton("Goed", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // go back
                    goBack();
                }
            });
            builder.show();
        }

        Utils.LogMsg(getClass().toString(), "updatePostSearch", "found hits in " + String.valueOf(results.size()) + " songs");
        // Required because results was reassigned; the adapter then reads the new count and rows.
        adapter.notifyDataSetChanged();
        // Scrolls back to the first hit.
        listView.setSelection(0);
    }

    // private classes
    private class BackgroundSearch extends AsyncTask<Void, Void, ArrayList<SearchResultItem>>
    {
        // fields
        private ProgressDialog dialog = new ProgressDialog(mContext);

        // public methods
        public BackgroundSearch()
        {
        }

        // protected methods
        @Override
        protected ArrayList<SearchResultItem> doInBackground(Void... params)
        {
            // Runs on the worker thread; search() reads keywords and searchSongTypes but touches
            // no views.
            return search();
        }

        /**
         * Runs on the UI thread only if the task was not cancelled. It swaps in the hits and
         * refreshes the list before dismissing the progress dialog.
         */
        @Override
        protected void onPostExecute(ArrayList<SearchResultItem> found)
        {
            // update
            results = found;
            updatePostSearch();

            if (dialog.isShowing())
            {
                Utils.LogMsg(getClass().toString(), "onPostExecute", "dismissing progress dialog");
                dialog.dismiss();
            }
        }

        /**
         * Runs on the UI thread inside execute(), so the dialog is up before doInBackground
         * starts.
         */
        @Override
        protected void onPreExecute()
        {
            Utils.LogMsg(getClass().toString(), "onPreExecute", "init progress dialog and show");
            dialog.setMessage("Besig om te soek, wag asb 'n oomblik.");
            dialog.show();
        }
    }

    /**
     * Reads the activity's results field on every call, uses one row layout and enables every row.
     */
    public class SearchListAdapter extends BaseAdapter
    {
        // public methods
        @Override
        public int getCount()
        {
            return results.size();
        }

        @Override
        public Object getItem(int position)
        {
            return results.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row id is simply the position; onItemClick relies on the same indexing.
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent)
        {
            // Builds the scheme with the activity context if a row is drawn while cs is still
            // null.
            if (cs == null) cs = new ColorScheme(theme, mContext);
            SearchResultItem item = results.get(position);
            View result = null;
            // Recycles a previous row when given one. Otherwise it inflates against parent without
            // attaching, so the row gets the parent's layout params and ListView adds the view
            // itself.
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = vi.inflate(R.layout.mytwolinelistitem, parent, false);
            }
            else result = v;

            TextView textView1 = (TextView)result.findViewById(R.id.text1);
            TextView textView2 = (TextView)result.findViewById(R.id.text2);

            // The null checks let the row layout omit either text view.
            if (textView1 != null)
            {
                textView1.setText(item.SongName);
                textView1.setBackgroundColor(cs.getContentBGColor());
                textView1.setTextColor(cs.getContentFGColor());
            }
            if (textView2 != null)
            {
                String sub = "";
                // iterate the hits and add them to the subtitle
                for (SearchKeyValuePair hit : item.getHits())
                {
                    // A newline goes only between entries, e.g. hits (2,"genade") and (5,"lig")
                    // give "vers 2: genade\nvers 5: lig"; an item with no hits gets an empty
                    // subtitle.
                    if (sub.length() != 0) sub += "\n";
                    sub += "vers " + hit.key + ": " + hit.value;
                }
                textView2.setText(sub);
                textView2.setBackgroundColor(cs.getContentBGColor());
                textView2.setTextColor(cs.getContentFGColor());
            }

            // Colours are set on each call because a recycled row may come from any earlier
            // position.
            result.setBackgroundColor(cs.getContentBGColor());
            return result;
        }
    }
}
