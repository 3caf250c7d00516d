/*
 * Shows the saved song lists in a swipeable list and either opens the tapped list or, when a
 * searched song is being added, adds that song to it. The activity starts with empty lists, and
 * onResume fills them from SQLDBHelperSL, as do refreshLists after every save or rename. songLists
 * and songListItems hold the same entries at the same indexes, and the adapter draws
 * songListItems. A left swipe stores the row in swipedItem, and onClickDelete or onClickRename
 * then act on that row. Creating a list runs createNewList, doSave and doSaveSongList in turn,
 * then either adds the song or opens the new list.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.swipe.ListSwipeHelper;
import com.woxthebox.draglistview.swipe.ListSwipeItem;

import java.util.ArrayList;

public class LoadSanglysView extends MyDialogActivity {
    ListView listView;
    SongData songToAdd;
    MainViewActivity.Themes theme;
    Context mContext;
    SonglistDatasource newListDataSource;
    /**
     * Entries as read from the database, in the same order and at the same indexes as
     * songListItems.
     */
    ArrayList<SonglistEntry> songLists;

    DragListView dlv_listView;
    /**
     * Adapter items: each entry paired with its index as a Long, which the adapter reports as the
     * item's unique id.
     */
    ArrayList<Pair<Long, SonglistEntry>> songListItems;
    LoadSonglistDragAdapter songlistAdapter;
    /**
     * Row last swiped left, kept so the delete and rename handlers can find its entry; set back to
     * null after either handler runs.
     */
    ListSwipeItem swipedItem;

    /**
     * Adds songToAdd to the list at whichIndex, matched by list name rather than by id. Either
     * result shows a dialog whose button calls returnToSearchedSong.
     */
    private void addSongToList(int whichIndex) {
        SonglistEntry songListEntry = songLists.get(whichIndex);
        if (SQLDBHelperSL.getInstance(getApplicationContext()).addSongToList(songToAdd, songListEntry.listName))
        {
            confirmAdditionAndExit("Kennisgewing", "Lied suksesvol bygevoeg");
        }
        else
        {
            confirmAdditionAndExit("Waarskuwing", "Byvoeging onsuksesvol, probeer asb later weer");
        }
    }

    private void confirmAdditionAndExit(String theTitle, String theMessage) {
        AlertDialog.Builder generateAlert = new AlertDialog.Builder(LoadSanglysView.this);
        generateAlert.setTitle(theTitle);
        generateAlert.setMessage(theMessage);
        generateAlert.setPositiveButton("Goed", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface alertDialog, int whichButton) {
                returnToSearchedSong();
            }
        });
        generateAlert.show();
    }

    /**
     * Starts a fresh unsaved list named UNTITLED, so doSave shows an empty field with a hint
     * instead of prefilled text.
     */
    private void createNewList() {
        if (newListDataSource != null) {
            newListDataSource = null;
        }
        newListDataSource = new SonglistDatasource();
        newListDataSource.listName = SonglistDatasource.UNTITLED;
        doSave();

    }

    /**
     * Opens the list just written in newListDataSource. CLEAR_TOP with SINGLE_TOP reuses an
     * existing SanglysViewActivity in the task and closes the activities above it, and the extras
     * carry the theme and selection mode across.
     */
    private void displayNewList() {
        Intent intent = new Intent(mContext, SanglysViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("theme", theme.toString());
        intent.putExtra("disableAutoLock", disableAutoLock);
        intent.putExtra("fromLoadSanglysView", true);
        intent.putExtra("songSelectionType", songSelectionType.toString());
        intent.putExtra("songList", newListDataSource);
        startActivity(intent);
    }

    /**
     * If another list already has the new name, the user must confirm, and that list is deleted
     * before the rename. An unchanged name is no other list's. renameSongList takes the new name
     * first and the old name second.
     */
    private void doRename(String theOldListName, String theNewListName){
        // Comparing the names first stops a rename to the same name from being taken as a clash
        // with itself.
        final SQLDBHelperSL helper = SQLDBHelperSL.getInstance(getApplicationContext());
        if (!theNewListName.equals(theOldListName) && helper.doesListExist(theNewListName)) {
            final String oldListName = theOldListName;
            final String newListName = theNewListName;
            Utils.LogMsg(getClass().toString(), "doRename", "should ask if existing list must be deleted");
            AlertDialog.Builder generateAlert = new AlertDialog.Builder(LoadSanglysView.this);
            generateAlert.setTitle("Waarskuwing");
            generateAlert.setMessage("'n Lys met die gekose naam bestaan reeds. Wil u hierdie lys herskryf?");
            generateAlert.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface alertDialog, int whichButton) {
                    // The clashing list is deleted before the rename, so only one list holds the
                    // name afterwards.
                    helper.deleteSonglistWithName(newListName);
                    helper.renameSongList(newListName, oldListName);
                    refreshLists();
                }
            });
            generateAlert.setNegativeButton("Kanselleer", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            generateAlert.show();
        }
        else {
            // simply rename
            helper.renameSongList(theNewListName, theOldListName);
            refreshLists();
        }
    }

    /**
     * Asks for a name for newListDataSource. An empty entry reopens the same dialog, and any other
     * entry goes to doSaveSongList.
     */
    private void doSave(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Gee die sanglys 'n naam");
        final EditText input = new EditText(this);
        if (newListDataSource.listName.equals(SonglistDatasource.UNTITLED))
        {
            input.setHint("Sanglys naam");
        }
        else {
            input.setText(newListDataSource.listName);
        }
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        input.requestFocus();
        builder.setPositiveButton("Stoor", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String enteredListName = input.getText().toString();
                if (enteredListName.isEmpty()) {
                    doSave();
                }
                else {
                    doSaveSongList(enteredListName);
                }
            }
        });
        builder.setNegativeButton("Kanselleer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        // Dialogs are created with these flags set, which keeps the soft keyboard away from the
        // EditText. Clearing them and asking for a visible soft input opens the keyboard when the
        // dialog appears.
        alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        input.requestFocus();
        Window window = alert.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
        alert.show();
    }

    /**
     * Writes newListDataSource under theListName. Only a clash with a list of a different name
     * than the current one asks first; if the write returns false, nothing further happens.
     */
    private void doSaveSongList(String theListName) {
        final SQLDBHelperSL helper = SQLDBHelperSL.getInstance(getApplicationContext());
        // Example: with the list still named UNTITLED, entering the name of an existing list
        // "Sondag" asks before that list is replaced.
        if (helper.doesListExist(theListName) && (!newListDataSource.listName.equals(theListName))) {
            final String listName = theListName;
            Utils.LogMsg(getClass().toString(), "doSaveSongList", "should ask if old list must be deleted");
            AlertDialog.Builder generateAlert = new AlertDialog.Builder(LoadSanglysView.this);
            generateAlert.setTitle("Waarskuwing");
            generateAlert.setMessage("'n Lys met die gekose naam bestaan reeds. Wil u hierdie lys herskryf?");
            generateAlert.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface alertDialog, int whichButton) {
                    // The old list is deleted and the new name set before writing, so the write
                    // does not clash with the existing list.
                    helper.deleteSonglistWithName(listName);
                    newListDataSource.listName = listName;
                    if (helper.writeSonglist(newListDataSource)) {
                        // The reload must come before getListPosition, or songLists would not yet
                        // hold the newly written list.
                        refreshLists();
                        if (songSelectionType == Utils.SongSelectionType.ADDSEARCEDSONG)
                        {
                            int listPos = getListPosition(listName);
                            addSongToList(listPos);
                        }
                        else {
                            displayNewList();
                        }
                    }
                }
            });
            generateAlert.setNegativeButton("Kanselleer", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            generateAlert.show();
        }
        else {
            // Here the name is either new or equal to the list's current name; in the second case
            // the stored copy is replaced without asking.
            if (helper.doesListExist(theListName)) {
                helper.deleteSonglistWithName(theListName);
            }
            // now write it
            newListDataSource.listName = theListName;
            if (helper.writeSonglist(newListDataSource)) {
                refreshLists();
                if (songSelectionType == Utils.SongSelectionType.ADDSEARCEDSONG)
                {
                    int listPos = getListPosition(theListName);
                    addSongToList(listPos);
                }
                else {
                    displayNewList();
                }
            }
        }
    }

    /**
     * Linear search by exact name; returns -1 when no entry matches.
     */
    private int getListPosition(String theListName) {
        for (int t = 0; t < songLists.size(); t++)
        {
            if (songLists.get(t).listName.equals(theListName))
            {
                return t;
            }
        }

        return -1;
    }

    private void gotoSanglysView(int whichIndex) {
        // The full list is loaded by its id from the database, since the entry in songLists only
        // supplies that id.
        SonglistDatasource songlistData = SQLDBHelperSL.getInstance(getApplicationContext()).loadSavedList(getApplicationContext(), songLists.get(whichIndex).listID);
        Intent newIntent = new Intent(getApplicationContext(), SanglysViewActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        newIntent.putExtra("theme", theme.toString());
        newIntent.putExtra("disableAutoLock", disableAutoLock);
        newIntent.putExtra("fromLoadSanglysView", true);
        newIntent.putExtra("songSelectionType", songSelectionType.toString());
        newIntent.putExtra("songList", songlistData);
        startActivity(newIntent);
    }

    /**
     * Clears and refills the existing songListItems object rather than making a new one, numbering
     * the ids from 0. Example: three lists get ids 0, 1 and 2. The adapter is notified only once
     * it exists; onCreate creates it after the first refill.
     */
    private void processDataSource() {
        int t = 0;
        if (songListItems == null) {
            songListItems = new ArrayList<>();
        }

        songListItems.clear();
        for (SonglistEntry sle : songLists)
        {
            songListItems.add(new Pair<Long, SonglistEntry>(Long.valueOf(t), sle));
            t++;
        }
        if (songlistAdapter != null) {
            songlistAdapter.notifyDataSetChanged();
        }
    }

    private void refreshLists() {
        SQLDBHelperSL songListDatasource = SQLDBHelperSL.getInstance(getApplicationContext());

        songLists = songListDatasource.readSongLists();
        processDataSource();
    }

    /**
     * Same dialog pattern as doSave, but prefilled with the current name. An empty entry reopens
     * the dialog with the original name, so an empty name never reaches doRename.
     */
    private void rename(final String listName) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Gee die sanglys 'n naam");
        final EditText input = new EditText(this);
        input.setText(listName);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton("Herbenoem", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String enteredListName = input.getText().toString();
                if (enteredListName.isEmpty()) {
                    rename(listName);
                }
                else {
                    doRename(listName, enteredListName);
                }
            }
        });
        builder.setNegativeButton("Kanselleer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        input.requestFocus();
        Window window = alert.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
        alert.show();
    }

    /**
     * Colors the whole title with the scheme's action bar foreground color. Errors are logged
     * instead of thrown.
     */
    private void setActionBarTitle(String str) {
        Utils.LogMsg(getClass().toString(), "setActionBarTitle", "setting actionbar title color for text=" + str);
        // cs is created on first use from the current theme, so theme must be set before this
        // runs.
        if (cs == null) {
            cs = new ColorScheme(theme, getApplicationContext());
        }
        try {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            Spannable text = new SpannableString(str);
            text.setSpan(new ForegroundColorSpan(cs.getActionBarFGColor()), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            if (actionBar != null) {
                actionBar.setTitle(text);
            }
        } catch (Exception e) {
            Utils.LogMsg(getClass().toString(), "setActionBarTitle", e.getMessage());
        }
    }

    /**
     * Colors the action bar, its back arrow and title, the container and the list from the color
     * scheme. onCreate calls it after dlv_listView is found, which the last line needs.
     */
    @Override
    protected void applyThemeLocal() {

        try {
            if (cs == null) {
                cs = new ColorScheme(theme, getApplicationContext());
            }
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                Resources r = this.getResources();
                // Looks up the platform's "up" view id. A positive id means the back arrow is
                // tinted with SRC_ATOP, which keeps the icon's shape and takes the foreground
                // color.
                int id = r.getIdentifier("up", "id", "android");
                if (id > 0) {
                    Utils.LogMsg(getClass().toString(), "applyThemeLocal", "Up (back) is displayed");
                    Drawable d = ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_arrow_back_white);
                    d.setColorFilter(cs.getActionBarFGColor(),PorterDuff.Mode.SRC_ATOP);
                    actionBar.setHomeAsUpIndicator(d);
                }
                else {
                    Utils.LogMsg(getClass().toString(), "applyThemeLocal", "Up (back) is NOT displayed");
                }
                Utils.LogMsg(getClass().toString(), "applyThemeLocal", "setting actionbar color");
                actionBar.setBackgroundDrawable(new ColorDrawable(cs.getActionBarBGColor()));
                // Applies the title again through setActionBarTitle so the existing text also gets
                // the themed color.
                CharSequence title = actionBar.getTitle();
                if (title != null) {
                    Utils.LogMsg(getClass().toString(), "applyThemeLocal", "titlec=" + title.toString());
                    if (title.length() != 0) {
                        setActionBarTitle(title.toString());
                    }
                }
            }
        }
        catch (Exception e)
        {
            Utils.LogMsg(getClass().toString(), "applyThemeLocal", e.getMessage());
        }

        Utils.LogMsg(getClass().toString(), "applyThemeLocal", "entered");
        View containerView = findViewById(R.id.view_container);
        if (containerView != null) {
            containerView.setBackgroundColor(cs.getContentBGColor());
            Utils.LogMsg(getClass().toString(), "applyThemeLocal", "set container bg color");
        }
        else {
            Utils.LogMsg(getClass().toString(), "applyThemeLocal", "container view was null");
        }
        dlv_listView.setBackgroundColor(cs.getContentBGColor());
    }

    /**
     * Deletes the swiped row's list. The row's tag, set in onBindViewHolder, gives the pair, and
     * its adapter position is the index into songLists. Memory is changed only if the database
     * delete returns true, and both collections lose the same index so they stay aligned.
     */
    public void onClickDelete(View v) {
        int which;
        Pair<Long, SonglistEntry> pair = (Pair) swipedItem.getTag();
        which = songlistAdapter.getPositionForItem(pair);

        String listName = songLists.get(which).listName;
        Utils.LogMsg(getClass().toString(), "onClickDelete", "should remove songlist entry with index = " + String.valueOf(which) + "; name = " + listName);
        if (SQLDBHelperSL.getInstance(mContext).deleteSonglistWithName(listName)) {
            songLists.remove(which);
            songlistAdapter.removeItem(which);
        }
        swipedItem = null;
    }

    /**
     * Slides the swiped row back before the rename dialog opens. The new name is applied later by
     * doRename, which reloads the lists.
     */
    public void onClickRename(View v) {
        int which;
        Pair<Long, SonglistEntry> pair = (Pair) swipedItem.getTag();
        which = songlistAdapter.getPositionForItem(pair);

        String listName = songLists.get(which).listName;
        Utils.LogMsg(getClass().toString(), "onClickRename", "should rename songlist entry with index = " + String.valueOf(which) + "; name = " + listName);
        SQLDBHelperSL.getInstance(mContext.getApplicationContext());
        Utils.LogMsg(getClass().toString(), "onClickRename", "resetting swiped item");
        dlv_listView.resetSwipedViews(null);
        Utils.LogMsg(getClass().toString(), "onClickRename", "calling rename");
        rename(listName);
        Utils.LogMsg(getClass().toString(), "onClickRename", "setting swipeItem null");
        swipedItem = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_sanglys_view);
        Utils.LogMsg(getClass().toString(), "onCreate", "entered");
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        mContext = this;

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("Selekteer sanglys");
        }
        Intent intent = getIntent();
        // songToAdd is read only in the add-song mode, the only mode in which addSongToList runs.
        if (songSelectionType == Utils.SongSelectionType.ADDSEARCEDSONG) {
            songToAdd = intent.getParcelableExtra("songToAdd");
        }

        // The launching intent must carry a "theme" extra that names a Themes constant, or valueOf
        // throws.
        theme = MainViewActivity.Themes.valueOf(intent.getStringExtra("theme"));

        dlv_listView = (DragListView) findViewById(R.id.dlv_lists);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        dlv_listView.setLayoutManager(layoutManager);
        dlv_listView.setCanDragHorizontally(false);

        // Both checks return false, so rows cannot be dragged or dropped; the list only supports
        // swipes and taps.
        DragListView.DragListCallback dragListCallback = new DragListView.DragListCallbackAdapter() {
            @Override
            public boolean canDragItemAtPosition(int dragPosition) {
                return false;
            }
            @Override
            public boolean canDropItemAtPosition(int dropPosition) {
                return false;
            }
        };
        ListSwipeHelper.OnSwipeListener swipeListener = new ListSwipeHelper.OnSwipeListenerAdapter() {
            @Override
            public void onItemSwipeStarted(ListSwipeItem item) {
                Utils.LogMsg(getClass().toString(), "onItemSwipeStarted", "swipe started");
            }

            @Override
            public void onItemSwipeEnded(ListSwipeItem swipedItem, ListSwipeItem.SwipeDirection swipedDirection) {
                // A left swipe reveals the delete option for this item
                if (swipedDirection == ListSwipeItem.SwipeDirection.LEFT) {
                    // The row is stored on the activity because the delete and rename buttons'
                    // handlers receive only their own view.
                    LoadSanglysView.this.swipedItem = swipedItem;
                    Utils.LogMsg(getClass().toString(), "onItemSwipeEnded", "Delete should now be visible");
                }
            }
        };

        dlv_listView.setDragListCallback(dragListCallback);
        dlv_listView.setSwipeListener(swipeListener);

        songListItems = new ArrayList<>();
        SQLDBHelperSL.getInstance(getApplicationContext());
        songLists = new ArrayList<>();
        songListItems = new ArrayList<>();
        songlistAdapter = new LoadSonglistDragAdapter(songListItems, R.layout.draglistviewsinglelinelistitem, R.id.divider, true );
        // Called before the first fill so the list's background matches the theme; the data itself
        // arrives in onResume, which follows onCreate.
        dlv_listView.setAdapter(songlistAdapter, false);
        applyThemeLocal();
        new DelayedOptionsMenuRefresh().execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_load_sanglys_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Adding a list runs createNewList and then still passes the item to super, while the home
        // button is consumed here.
        if (id == R.id.action_addList) {
            createNewList();
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem setting = null;

        Utils.LogMsg(getClass().toString(), "onPrepareOptionsMenu", "enabling add song");
        setting = menu.findItem(R.id.action_addList);
        if (setting != null) {
            // The add-list item is drawn with the current theme's image.
            Utils.enableMenuItemWithImage(this, setting, theme);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reloads every list on each resume, since SanglysViewActivity may have changed, renamed or
     * deleted lists while this activity was hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Utils.LogMsg(getClass().toString(), "onResume", "Resuming view so reload data as it may have changed");
        SQLDBHelperSL songListDatasource = SQLDBHelperSL.getInstance(getApplicationContext());

        songLists = songListDatasource.readSongLists();
        processDataSource();

    }

    /**
     * Adapter for the song lists. Each row is a left-swipe-only ListSwipeItem whose tag is its
     * pair, so click and swipe handlers can find its position again.
     */
    private class LoadSonglistDragAdapter extends DragItemAdapter<Pair<Long, SonglistEntry>, LoadSonglistDragAdapter.ViewHolder> {

        private int mLayoutId;
        private int mGrabHandleId;
        private boolean mDragOnLongPress;

        LoadSonglistDragAdapter(ArrayList<Pair<Long, SonglistEntry>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            Utils.LogMsg(getClass().toString(), "DragAdapter2", "initialising");
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            mDragOnLongPress = dragOnLongPress;
            setItemList(list);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public long getUniqueItemId(int position) {
            // Returns the pair's index id, which only stays unique while songListItems is numbered
            // from 0 without gaps by processDataSource.
            return mItemList.get(position).first;
        }

        @Override
        public void onBindViewHolder(final LoadSonglistDragAdapter.ViewHolder holder, final int position)
        {
            super.onBindViewHolder(holder, position);
            if (cs == null) {
                cs = new ColorScheme(theme, mContext);
            }
            SonglistEntry listItem = mItemList.get(position).second;
            holder.title.setText(listItem.listName);
            holder.title.setBackgroundColor(cs.getContentBGColor());
            holder.title.setTextColor(cs.getContentFGColor());
            holder.divider.setBackgroundColor(cs.getTableViewSeperatorColor());
            holder.delete_divider.setBackgroundColor(cs.getTableViewSeperatorColor());
            holder.container.setBackgroundColor(cs.getContentBGColor());
            // The pair set as tag is what onItemClicked and the swipe handlers read to find this
            // row's position.
            holder.itemView.setTag(mItemList.get(position));
        }

        @Override
        public LoadSonglistDragAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Utils.LogMsg(getClass().toString(), "onCreateViewHolder", "requesting view with type=" + String.valueOf(viewType));
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Utils.LogMsg(getClass().toString(), "onCreateViewHolder", "infalting view");

            View inflated_view = inflater.inflate(mLayoutId, parent, false);
            // The layout's root view must be a ListSwipeItem for this cast to work.
            ListSwipeItem item = (ListSwipeItem)inflated_view;
            item.setSwipeInStyle(ListSwipeItem.SwipeInStyle.APPEAR);
            item.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.LEFT);

            return new LoadSonglistDragAdapter.ViewHolder(inflated_view);
        }

        class ViewHolder extends DragItemAdapter.ViewHolder {
            TextView title;
            LinearLayout divider;
            RelativeLayout container;
            LinearLayout delete_divider;

            ViewHolder(final View itemView) {
                // The divider id serves as grab handle and drag starts on long press, yet the drag
                // callback in onCreate refuses every drag.
                super(itemView, mGrabHandleId, mDragOnLongPress);
                Utils.LogMsg(getClass().toString(), "ViewHolder", "entered click should now be set");
                title = (TextView) itemView.findViewById(R.id.text1);
                divider = (LinearLayout) itemView.findViewById(R.id.divider);
                container = (RelativeLayout) itemView.findViewById(R.id.container);
                delete_divider = (LinearLayout) itemView.findViewById(R.id.delete_divider);
                Utils.LogMsg(getClass().toString(), "ViewHolder", "done");
            }

            @Override
            public void onItemClicked(View view) {
                Utils.LogMsg(getClass().toString(), "onItemClicked", "got click");
                // The position comes from the tagged pair rather than the bound position, so it is
                // current even after rows were removed.
                Pair<Long, SonglistEntry> pair = (Pair) ((ListSwipeItem) view).getTag();
                int pos = songlistAdapter.getPositionForItem(pair);
                Utils.LogMsg(getClass().toString(), "onItemClicked", "click item pos=" + String.valueOf(pos));
                if (songSelectionType == Utils.SongSelectionType.ADDSEARCEDSONG)
                {
                    addSongToList(pos);
                }
                else {
                    gotoSanglysView(pos);
                }
            }

            @Override
            public boolean onItemLongClicked(View view) {
                Utils.LogMsg(getClass().toString(), "onItemClicked", "got long click");
                return true; // Return false to indicate the click has not been taken care of
            }
        }

    }
}
