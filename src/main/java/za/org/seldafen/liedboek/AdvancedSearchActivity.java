/*
 * Lets the user enter up to three search keys, choose which song types to search, and then open
 * AdvanceSearchResultsActivity. onCreate reads the theme and keep-screen-on flag from the
 * launching intent, loads the song types from the database with all of them selected, and hands
 * them to a list adapter whose cells report each toggle back through
 * updateShouldSearchForSongType. The text watcher and that callback both call enableButtons, which
 * turns on the search button only when a type is selected and a key is filled in. The theme, lock
 * flag and type choices are saved and restored across recreation, and both the back key and the up
 * arrow return to MainViewActivity.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements SearchCheckChangedListener so each list cell can tell the activity when its song type
 * is switched on or off.
 */
public class AdvancedSearchActivity extends BaseActivity implements SearchCheckChangedListener {

	/**
	 * Set from the intent extra "theme" on first creation or from saved state on recreation, and
	 * forwarded to the results activity.
	 */
	private MainViewActivity.Themes theme;
	Context mContext;
    ColorScheme cs;
    /**
     * Holds this activity and is passed to every list cell in getView as the receiver of toggle
     * changes.
     */
    SearchCheckChangedListener searchCheckChangedListener;
    /**
     * The key field that last gained focus; it stays null until one does, and the search click
     * only hides the keyboard when it is set.
     */
    EditText activeEditText;

    TextView tv_header;
    TextView hintText;
    Button b_lied_soek;
    EditText et_verse_key_1;
    EditText et_verse_key_2;
    EditText et_verse_key_3;
    TextView tv_key1;
    TextView tv_key2;
    TextView tv_key3;
    /**
     * The song type codes in list order; an adapter position is an index into this list.
     */
    private ArrayList<Integer> songTypes;
    /**
     * Maps each song type code to whether it is searched; it is saved across recreation and sent
     * to the results activity.
     */
    private HashMap<Integer,Boolean> searchSongTypes;
    /**
     * When true the window keeps the screen on; see setAutoLock.
     */
    private Boolean disableAutoLock;

    ScrollDisabledListView listView;
    SearchListViewAdapter adapter;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_search);
        
        // attach toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Utils.LogMsg(getClass().toString(), "onCreate", "entered");
        mContext = getApplicationContext();
        searchCheckChangedListener = this;
        tv_key1 = (TextView)findViewById(R.id.tv_key1);
        tv_key2 = (TextView)findViewById(R.id.tv_key2);
        tv_key3 = (TextView)findViewById(R.id.tv_key3);

        tv_header = (TextView)findViewById(R.id.editText);
        hintText = (TextView)findViewById(R.id.searchKeysHint);

        activeEditText=null;

        et_verse_key_1 = (EditText)findViewById(R.id.et_verse_key_1);
        et_verse_key_1.addTextChangedListener(myTextWatcher);
        et_verse_key_1.setOnFocusChangeListener(FocusListener);

        et_verse_key_2 = (EditText)findViewById(R.id.et_verse_key_2);
        et_verse_key_2.addTextChangedListener(myTextWatcher);
        et_verse_key_2.setOnFocusChangeListener(FocusListener);

        et_verse_key_3 = (EditText)findViewById(R.id.et_verse_key_3);
        et_verse_key_3.addTextChangedListener(myTextWatcher);
        et_verse_key_3.setOnFocusChangeListener(FocusListener);

        b_lied_soek = (Button)findViewById(R.id.b_lied_soek);
        // Starts disabled and is only turned on by enableButtons once a key and a selected type
        // are present.
        b_lied_soek.setEnabled(false);
        Utils.styleButton(mContext, b_lied_soek, theme);
        b_lied_soek.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.LogMsg(getClass().toString(), "onClick", "clicked search button");
                if (activeEditText != null) {
                    hideKeyboard(activeEditText);
                }
                // This button always searches with type SONG.
                gotoResultsView(Utils.AdvanceSearchType.SONG);
            }
        });

        // check if the activity is being recreated/orientation change
        if( savedInstanceState==null ) {
            Intent intent = getIntent();
            // The "theme" extra must hold the exact name of a Themes constant, or valueOf throws.
            theme = MainViewActivity.Themes.valueOf(intent.getStringExtra("theme"));
            disableAutoLock =  intent.getBooleanExtra("disableAutoLock", false);
        }
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if( actionBar!=null ) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        }

        if( cs==null ) {
            cs = new ColorScheme(theme, mContext);
        }

        // get available songTypes and show them in listview
        songTypes = SQLDBHelperWrapper.getSongTypes(getApplicationContext());
        Utils.LogMsg(getClass().toString(), "onCreate", "got " + String.valueOf(songTypes.size()) + " song types");
        searchSongTypes = new HashMap<>();
        // search all the songtypes by default
        for( Integer songType : songTypes ) {
            searchSongTypes.put(songType,true);
            Utils.LogMsg(getClass().toString(), "onCreate", "adding songtype="+songType);
        }

        listView = (ScrollDisabledListView)findViewById(R.id.lv_searchSongTypes);
        adapter = new SearchListViewAdapter();
        listView.setAdapter(adapter);

        applyThemeLocal();
        setAutoLock();
    }

    /**
     * Only focus gains are recorded; losing focus leaves activeEditText pointing at the last
     * field.
     */
    View.OnFocusChangeListener FocusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                activeEditText = ((EditText)v);
                Utils.LogMsg(getClass().toString(), "onFocusChange", "ActiveEditText has changed");
            }
        }
    };


    /**
     * Colours the background, labels, key fields, button, list and action bar from the scheme; it
     * runs from onCreate and again after a restore.
     */
    public void applyThemeLocal() {
        String msg;
        Utils.LogMsg(getClass().toString(), "applyThemeLocal", "entered");
        if( cs == null )
            cs = new ColorScheme(theme, mContext);
        View v = findViewById(R.id.container);
        if( v!=null ) {
            v.setBackgroundColor(cs.getContentBGColor());
            msg = "set container bg color";
        } else {
            msg = "container view was null";
        }
        Utils.LogMsg(getClass().toString(), "applyThemeLocal", msg);
        tv_header.setTextColor(cs.getContentFGColor());
        tv_key1.setTextColor(cs.getContentFGColor());
        tv_key2.setTextColor(cs.getContentFGColor());
        tv_key3.setTextColor(cs.getContentFGColor());
        hintText.setTextColor(cs.getTextFieldHintColor());

        Utils.styleEditText(getApplicationContext(), et_verse_key_1, theme);
        Utils.styleEditText(getApplicationContext(), et_verse_key_2, theme);
        Utils.styleEditText(getApplicationContext(), et_verse_key_3, theme);
        Utils.styleButton(getApplicationContext(), b_lied_soek, theme);

        listView.setDivider(new ColorDrawable(cs.getTableViewSeperatorColor()));
        // The divider colour is set, but a height of 0 means no divider line is drawn.
        listView.setDividerHeight(0);

        try {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if( actionBar!=null ) {
                Utils.LogMsg(getClass().toString(), "applyThemeLocal", "seeting actionbar color");
                actionBar.setBackgroundDrawable(new ColorDrawable(cs.getActionBarBGColor()));

                // hack to get the back button to show if needed, and set the colour thereof
                int resourceId = this.getResources().getIdentifier("up", "id", "android");
                if (resourceId > 0) {
                    Utils.LogMsg(getClass().toString(), "applyThemeLocal", "Up (back) is displayed");
                    final Drawable upArrow = android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_white);
                    // SRC_ATOP tints the white arrow with the action bar foreground colour while
                    // keeping its shape.
                    upArrow.setColorFilter(cs.getActionBarFGColor(), PorterDuff.Mode.SRC_ATOP);
                    actionBar.setHomeAsUpIndicator(upArrow);
                } else {
                    Utils.LogMsg(getClass().toString(), "applyThemeLocal", "Up (back) is NOT displayed");
                }
            }
        }
        catch( Exception e ) {
            Utils.LogMsg(getClass().toString(), "applyThemeLocal", e.getMessage());
        }
        // Asks for the options menu to be rebuilt after the colours change.
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        Utils.LogMsg(getClass().toString(), "onBackPressed", "user pressed back button");
        // Back does not just finish this screen; it brings up MainViewActivity instead.
        returnToMainView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        Utils.LogMsg(getClass().toString(), "onSaveInstanceState", "entered");

        // Stored as a string and read back with valueOf, so the stored text must be the constant's
        // name.
        savedInstanceState.putString("theme", theme.toString());
        savedInstanceState.putBoolean("disableAutoLock", disableAutoLock);
        // The HashMap is stored as a Serializable, so the user's toggles survive recreation.
        savedInstanceState.putSerializable("searchSongTypes", searchSongTypes);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Utils.LogMsg(getClass().toString(), "onRestoreInstanceState", "entered");
        super.onRestoreInstanceState(savedInstanceState);
        
        // The saved theme, lock setting and song type choices are applied again here, because
        // onCreate has already styled the views and selected every type by this point.
        theme = MainViewActivity.Themes.valueOf(savedInstanceState.getString("theme"));
        disableAutoLock = savedInstanceState.getBoolean("disableAutoLock",false);
        // Replaces the all-selected map built in onCreate with the user's saved choices.
        searchSongTypes = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable("searchSongTypes");
        
        cs = new ColorScheme(theme, mContext);
        applyThemeLocal();
        setAutoLock();
        // The button state is recomputed because the restored map may have every type cleared.
        enableButtons();
    }


    TextWatcher myTextWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            enableButtons();
        }
    };

    /**
     * Returns true at the first song type whose flag is true. For example, types [1, 2] with map
     * {1:false, 2:true} give true, and both false give false.
     */
    private boolean checkToggles() {
        for ( Integer songType : songTypes ) {
            if (searchSongTypes.get(songType))
                return true;
        }
        return false;
    }

    // search is enabled when at least one song type is selected and at least one key is entered
    private void enableButtons() {
        if (!checkToggles()) {
            Utils.disableTextButton(mContext, b_lied_soek);
            Utils.LogMsg(getClass().toString(), "enableButtons", "disabling search buttons as no songTypes selected");
            return;
        }
        // Counts the filled key fields. For example, "grace", "" and "peace" give 2, so the button
        // is enabled; text made only of spaces still counts as filled.
        int count = 0 ;

        if (et_verse_key_1.getText().toString().length()>0) count += 1;
        if (et_verse_key_2.getText().toString().length()>0) count += 1;
        if (et_verse_key_3.getText().toString().length()>0) count += 1;

        if (count<1) {
            Utils.disableTextButton(mContext, b_lied_soek);
            Utils.LogMsg(getClass().toString(), "enableButtons", "disabling search button");
        } else {
            // The button is enabled before it is restyled so the style matches the enabled state.
            b_lied_soek.setEnabled(true);
            Utils.styleButton(mContext, b_lied_soek, theme);
            Utils.LogMsg(getClass().toString(), "enableButtons", "enabling search button");
        }
    }

    /**
     * Collects the non-empty keys in field order and passes them, together with the theme, lock
     * flag, search type and type map, as extras to the results activity.
     */
    private void gotoResultsView(Utils.AdvanceSearchType searchType) {

        // get the keys
        ArrayList<String> searchKeys = new ArrayList<String>();
        // Empty fields are skipped, so the fields "", "love", "" give keys ["love"].
        if (et_verse_key_1.getText().toString().length()>0) searchKeys.add(et_verse_key_1.getText().toString());
        if (et_verse_key_2.getText().toString().length()>0) searchKeys.add(et_verse_key_2.getText().toString());
        if (et_verse_key_3.getText().toString().length()>0) searchKeys.add(et_verse_key_3.getText().toString());
        Utils.LogMsg(getClass().toString(), "gotoResultsView", "keys len=" + String.valueOf(searchKeys.size()));

        Intent i = new Intent(getApplicationContext(), AdvanceSearchResultsActivity.class);
        i.putExtra("theme",theme.toString());
        i.putExtra("disableAutoLock",disableAutoLock);
        i.putExtra("searchType", searchType.toString());
        i.putExtra("searchSongTypes", searchSongTypes);
        i.putStringArrayListExtra("keys",searchKeys);

        startActivity(i);
    }

    private void returnToMainView() {
        Intent intent = new Intent(this, MainViewActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainViewActivity, finishing the activities
        // above it and delivering this intent to it rather than creating a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("doNothing", true);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Utils.LogMsg(getClass().toString(), "onOptionsItemSelected", "got menu; id=" +
                String.valueOf(id));
        // android.R.id.home is the up arrow set up in onCreate.
        if( id==android.R.id.home ) {
            // this is called when the up arrow on the action bar is pressed
            Utils.LogMsg(this.getClassLoader().toString(), "onOptionsItemSelected", "Should return to main view");
            returnToMainView();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any failure to hide the keyboard is only logged.
     */
    private void hideKeyboard(TextView v) {
        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Utils.LogMsg(getClass().toString(), "hideKeyboard", "EXCEPTION hiding keyboard -> " + e.toString());
        }
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the window according to disableAutoLock; it runs on
     * creation and again after restore.
     */
    private void setAutoLock() {
        try {
            if( disableAutoLock) {
                Utils.LogMsg(getClass().toString(), "disableAutoLock", "disabling auto lock");
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                Utils.LogMsg(getClass().toString(), "disableAutoLock", "enabling auto lock");
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch( Exception e ) {
            Utils.LogMsg(getClass().toString(), "setAutoLock", e.getMessage());
        }
    }

    /**
     * Consumes the IME Done action or an Enter key-down and hides the keyboard; any other action
     * returns false so normal handling continues.
     */
    TextView.OnEditorActionListener textViewActionListerner = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean consumed = false;
            Utils.LogMsg(getClass().toString(), "onEditorAction", "got event");
            // For IME actions the event can be null, which is why the Enter branch checks it
            // first.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                consumed = true;
                Utils.LogMsg(getClass().toString(), "onEditorAction", "got go");
            } else if( event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) {
                consumed = true;
            }
            if( consumed )
                hideKeyboard(v);
            return consumed;
        }
    };

    /**
     * Called by a list cell when its toggle changes; it records the choice and rechecks whether
     * search is allowed.
     */
    @Override
    public void updateShouldSearchForSongType(int songType, boolean shouldSearch) {
        searchSongTypes.put(songType, shouldSearch);
        Utils.LogMsg(getClass().toString(), "updateShouldSearchForSongType", "shouldsearch=" +
            String.valueOf(shouldSearch) + " for songType="+String.valueOf(songType));

        enableButtons();
    }

    // Data adapter for the listview of song types
    private class SearchListViewAdapter extends BaseAdapter {

        public int getCount() {
            return songTypes.size();
        }

        /**
         * Returns the Boolean search flag for the row, not the song type code.
         */
        public Object getItem(int position) {
            Integer key = songTypes.get(position);
            return searchSongTypes.get(key);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Every row uses the same layout, so there is one view type.
         */
        public int getItemViewType(int position) {
            return 1;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Inflates a fresh row on every call and ignores convertView, so each row is rebuilt from
         * the current map.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;

            // The scheme may not exist yet if the list draws before theming runs, so it is created
            // on demand.
            if( cs==null )
                cs = new ColorScheme(theme, mContext);

            // get the song type code and whether it should be searched
            Integer songTypeCode = songTypes.get(position);
            Boolean shouldSearch = searchSongTypes.get(songTypeCode);

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.content_advance_search_listitem, parent, false);
            // The cast requires the root of content_advance_search_listitem to be a
            // SearchTogglelistViewCell.
            SearchTogglelistViewCell searchTLVC = (SearchTogglelistViewCell)vi;
            searchTLVC.init(songTypeCode, shouldSearch, cs, searchCheckChangedListener);
            return vi;
        }

    }
}
