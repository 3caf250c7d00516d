/*
 * Shows one song list as a reorderable list with a header row, where songs can be swiped away,
 * added, saved, loaded and shared as a file. The SonglistDatasource in dataSource is the model:
 * processDataSource turns its songs into the songItems rows (a dummy header at index 0),
 * DragAdapter2 draws those rows, and after a drag or delete updateDatasource copies the rows back
 * before doSaveSongList writes the list through SQLDBHelperSL. handleIntent, called at launch and
 * from onNewIntent, either replaces the whole datasource or appends one song. isSaved and listName
 * drive the header text and the popup's save item. dataSource and isSaved are kept across
 * recreation in the instance-state bundle.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.swipe.ListSwipeHelper;
import com.woxthebox.draglistview.swipe.ListSwipeItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Fields used here but not declared in this class, such as theme, cs, songSelectionType,
 * anchorLocation and disableAutoLock, come from MyDialogActivity.
 */
public class SanglysViewActivity extends MyDialogActivity {



    /**
     * The list model, replaced as a whole by handleIntent and by the restore in onCreate. Most
     * methods read dataSource.songs directly, and only setVertoonEnabled checks it for null.
     */
    SonglistDatasource dataSource;
    /**
     * Mirrors dataSource.listName. processDataSource and doSaveSongList set it, the header row
     * shows it, and drag and delete saves use it as the target name.
     */
    String listName;

    /**
     * Enabled only while the list holds at least one song, through setVertoonEnabled.
     */
    Button vertoonButton;

    /**
     * Built in onCreate only after songItems has been filled, which is why processDataSource
     * checks it for null before notifying.
     */
    DragAdapter2 adapter;

    DragListView dlv_sanglys;

    /**
     * Set to this in onCreate, and used by the inner adapter and drag item for the layout inflater
     * and the colour scheme.
     */
    Context mContext;    //Nodig vir DragItem.onBindDragView

    /**
     * True after a successful database write, after a successful addSongToList, or when the list
     * came from the load screen. It is false when a list arrives in SONGLIST mode with hasData.
     * When false, the header shows an asterisk and the popup can enable its save item.
     */
    Boolean isSaved;

    /**
     * Row model for the adapter: index 0 is a header pair with id 0 and dummy SongData, then each
     * song paired with ids 1..n in datasource order. For example, 3 songs give 4 pairs with ids 0
     * to 3, and these ids become the adapter's stable ids.
     */
    ArrayList<Pair<Long, SongData>> songItems;
    /**
     * Set when a row is swiped left, then read and cleared by onClickDelete. Deletion happens on
     * that click, not on the swipe itself.
     */
    ListSwipeItem swipedItem;

    String mountPath;

    /**
     * Order matters here: the datasource must be restored or received before songItems is built,
     * and songItems must exist before the adapter is created from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sanglys);



        Utils.LogMsg(this.getClass().toString(), "onCreate", "entered");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Hides both the up arrow and the home icon in the action bar.
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowHomeEnabled(false);
        }

        this.setTitle("Sanglys");

        mContext = this;

        // Starts unsaved and is overwritten by the bundle on recreation or by handleIntent at
        // launch.
        isSaved = false;

        // Gives the activity an empty list when no intent or bundle supplies one.
        dataSource = new SonglistDatasource();

        if (savedInstanceState != null){

            // Same key as written in onSaveInstanceState, and this replaces the empty datasource
            // created just above.
            dataSource = savedInstanceState.getParcelable("dataSource");
            isSaved = savedInstanceState.getBoolean("isSaved");

        }

        vertoonButton = (Button)findViewById(R.id.b_sanglys_vertoon);
        Utils.styleButton(getApplicationContext(), vertoonButton, this.theme);
        // Starts disabled, and setVertoonEnabled at the end of onCreate re-enables it if songs are
        // present.
        vertoonButton.setEnabled(false);
        Utils.disableTextButton(getApplicationContext(), vertoonButton);


        Button cancelButton = (Button) findViewById(R.id.b_kanselleer);
        Utils.styleButton(getApplicationContext(), cancelButton, this.theme);


        dlv_sanglys = (DragListView)findViewById(R.id.dlv_sanglys);
        dlv_sanglys.setLayoutManager(new LinearLayoutManager(this));

        // Rows move only vertically.
        dlv_sanglys.setCanDragHorizontally(false);

        // Stopping rows from being dragged above the first item keeps the header at index 0, which
        // getItemViewType and updateDatasource assume.
        dlv_sanglys.setCanNotDragAboveTopItem(true);
        dlv_sanglys.setCanNotDragBelowBottomItem(false);

        // The floating view during a drag uses the same two-line layout as a row and is filled and
        // coloured in MyDragItem.onBindDragView.
        dlv_sanglys.setCustomDragItem(new MyDragItem(mContext, R.layout.draglistviewtwolinelistitem));

        dlv_sanglys.setSwipeListener(new ListSwipeHelper.OnSwipeListenerAdapter() {
            @Override
            public void onItemSwipeStarted(ListSwipeItem item) {
                Utils.LogMsg(this.getClass().toString(), "onItemSwipeStarted", "swipe started");
            }

            @Override
            public void onItemSwipeEnded(ListSwipeItem swipedItem, ListSwipeItem.SwipeDirection swipedDirection) {
                // Only a left swipe records the item, matching the LEFT direction the song rows
                // allow. The delete view then calls onClickDelete.
                if (swipedDirection == ListSwipeItem.SwipeDirection.LEFT) {

                    SanglysViewActivity.this.swipedItem = swipedItem;

                    Utils.LogMsg(this.getClass().toString(), "onItemSwipeEnded", "Delete should now be visible");
                }
            }
        });

        dlv_sanglys.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Dropping a row where it started changes nothing, so no rebuild or save is done.
                if (fromPosition != toPosition) {

                    // The datasource is rebuilt from the reordered rows first, so the save below
                    // writes the new order under the current list name.
                    updateDatasource();

                    doSaveSongList(listName);
                }
            }
        });

        // On recreation, dataSource has already come back from the bundle, so the launch intent is
        // not processed a second time; its rows are built from the restored list instead.
        if (savedInstanceState == null){
            handleIntent(getIntent());
        } else {
            processDataSource();
        }

        // The final argument makes rows draggable on long press, and the grab handle id points at
        // the drag image in each row.
        adapter = new DragAdapter2(songItems, R.layout.draglistviewtwolinelistitem, R.id.dragImage, true);
        dlv_sanglys.setAdapter(adapter, false);

        // This styles the show button as disabled, so setVertoonEnabled must run after it to
        // restore a non-empty list's button.
        applyThemeLocal();

        setVertoonEnabled();

        new DelayedOptionsMenuRefresh().execute();


    }

    /**
     * Disables the button first and enables it again only when songs is non-null and non-empty.
     * For example, a list whose last song was just deleted ends with the button disabled.
     */
    private void setVertoonEnabled(){

        vertoonButton.setEnabled(false);
        Utils.disableTextButton(getApplicationContext(), vertoonButton);

        if (dataSource.songs != null){

            Utils.LogMsg(this.getClass().toString(), "setVertoonEnabled", String.valueOf(dataSource.songs.size()) + " songs in list");

            if (dataSource.songs.size() > 0){

                vertoonButton.setEnabled(true);
                Utils.styleButton(getApplicationContext(), vertoonButton, this.theme);

            }

        }
    }

    /**
     * Creates the colour scheme lazily if it is missing. The blackOnWhite theme only colours the
     * container and returns early. Other themes also colour the list, restyle the cancel button
     * and style the show button as disabled.
     */
    @Override
    protected void applyThemeLocal(){

        super.applyThemeLocal();

        if (cs == null){

            cs = new ColorScheme(this.theme, this.getApplicationContext());
        }

        Utils.LogMsg(this.getClass().toString(), "applyThemeLocal", "entered");


        //Applying an overall theme
        if (this.theme == MainViewActivity.Themes.blackOnWhite){

            View cv = this.findViewById(R.id.container);

            if (cv != null){

                cv.setBackgroundColor(cs.getContentBGColor());


                Utils.LogMsg(this.getClass().toString(), "applyThemeLocal", "set container bg color");
            }

            return ;
        }    //leave this theme alone for now



        View cv = this.findViewById(R.id.container);


        if (cv != null){

            cv.setBackgroundColor(cs.getContentBGColor());


            Utils.LogMsg(this.getClass().toString(), "applyThemeLocal", "set container bg color");

        }else{

            Utils.LogMsg(this.getClass().toString(), "applyThemeLocal", "container view was null");
        }


        dlv_sanglys.setBackgroundColor(cs.getContentBGColor());


        Utils.disableTextButton(getApplicationContext(), vertoonButton);

        Button cancelButton = (Button) findViewById(R.id.b_kanselleer);
        Utils.styleButton(getApplicationContext(), cancelButton, this.theme);


    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        Utils.LogMsg( this.getClass().toString(), "onSaveInstanceState", "entered");

        super.onSaveInstanceState(savedInstanceState);


        // These keys must match the ones read in onCreate, which replaces the new empty datasource
        // with the saved one.
        savedInstanceState.putParcelable("dataSource", dataSource);
        // songItems is not stored, because onCreate rebuilds it from the restored datasource
        // through processDataSource. isSaved is stored so the header asterisk and the save item
        // come back unchanged.
        savedInstanceState.putBoolean("isSaved", isSaved);


    }

    /**
     * Only logs: the saved state is read back in onCreate.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){


        Utils.LogMsg( this.getClass().toString(), "onRestoreInstanceState", "entered");
        super.onRestoreInstanceState(savedInstanceState);



    }

    @Override
    protected void onResume(){


        super.onResume();

        getIntent();

        Utils.LogMsg( this.getClass().toString(), "onResume", "entered");



    }

    /**
     * Opens a naming dialog for saving. An untitled list shows an empty field with a hint, while a
     * named list is pre-filled with its current name. An empty entry reopens this dialog, and any
     * other entry goes to doSaveSongList.
     */
    private void doSave(){


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Gee die sanglys 'n naam");

        final EditText input = new EditText(this);
        if (dataSource.listName.equals(SonglistDatasource.UNTITLED)){
            input.setHint("Sanglys naam");
        }else{

            input.setText(dataSource.listName);
        }

        input.setInputType(InputType.TYPE_CLASS_TEXT );
        builder.setView(input);

        builder.setPositiveButton("Stoor", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String listName = input.getText().toString();

                if (listName.isEmpty()) {

                    doSave();
                } else {

                    doSaveSongList(listName);
                }
            }
        });

        builder.setNegativeButton("Kanselleer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });



        AlertDialog ad = builder.create();

        // Clearing these flags and asking for a visible soft input state lets the keyboard open
        // with the dialog's text field focused.
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        input.requestFocus();

        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ad.show();

    }


    /**
     * If the chosen name belongs to a different stored list, the user is asked before that list is
     * overwritten. Otherwise, whether the name is new or is the current list's own name, any
     * stored list with that name is deleted and the whole datasource is written. For example, list
     * "A" saved as an existing "B" prompts, while "A" saved as "A" rewrites without asking.
     */
    private void doSaveSongList(final String theListName){

        final SQLDBHelperSL mySongListDatabase = SQLDBHelperSL.getInstance(getApplicationContext());



         if (mySongListDatabase.doesListExist(theListName) && !dataSource.listName.equals(theListName)){

            Utils.LogMsg(this.getClass().toString(), "doSaveSongList", "should ask if old list must be deleted");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Waarskuwing");
            builder.setMessage("'n Lys met die gekose naam bestaan reeds. Wil u hierdie lys herskryf?");

            builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    mySongListDatabase.deleteSonglistWithName(theListName);

                    // Both the field and the datasource take the new name, so the header and later
                    // drag or delete saves use it.
                    dataSource.listName = listName = theListName;
                    // isSaved turns true only when the write reports success, and on failure it
                    // keeps its previous value.
                    if(mySongListDatabase.writeSonglist(dataSource)){

                        SanglysViewActivity.this.isSaved = true;
                    }

                    // Rebinds the rows so the header shows the new name and its asterisk state.
                    adapter.notifyDataSetChanged();
                }
            });

            builder.setNegativeButton("Kanselleer", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();

        }else{
             if(mySongListDatabase.doesListExist(theListName)){

                 mySongListDatabase.deleteSonglistWithName(theListName);
             }

             dataSource.listName = listName = theListName;
             if(mySongListDatabase.writeSonglist(dataSource)){

                 this.isSaved = true;
             }


             adapter.notifyDataSetChanged();

         }


    }

    /**
     * A single-button notice dialog whose button does nothing beyond the default dismissal.
     */
    private void confirmAction(String title, String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Goed", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


            }
        });

        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sanglys_view, menu);




        return true;
    }

    /**
     * Builds the action popup themed by getThemeWrapper. Save is enabled only for an unsaved,
     * non-empty list, load is enabled at all times, and send only for a non-empty list. For
     * example, two songs with isSaved true give save disabled and send enabled.
     */
    private void displayPopup(View anchor){

        Utils.LogMsg(this.getClass().toString(), "displayPopup", "creating wrapper theme");

        Context wrapper = getThemeWrapper();

        PopupMenu pm = new PopupMenu(wrapper, anchor);


        pm.inflate(R.menu.menu_sanglys_popup_view);

        MenuItem saveItem = pm.getMenu().findItem(R.id.action_Save);

        if (saveItem != null) {
            if (!this.isSaved && this.dataSource.songs.size() > 0) {
                saveItem.setEnabled(true);

                Utils.LogMsg(this.getClass().toString(), "displayPopup", "Got saveItem, enabling");
            } else {

                saveItem.setEnabled(false);
            }
        }

        MenuItem loadItem = pm.getMenu().findItem(R.id.action_Load);
        loadItem.setEnabled(true);

        MenuItem sendItem = pm.getMenu().findItem(R.id.action_Email);

        if (this.dataSource.songs.size() > 0) {
            sendItem.setEnabled(true);
        }else{

            sendItem.setEnabled(false);
        }

        pm.setOnMenuItemClickListener(popupMenuItemClickListener);

        pm.show();


    }

    /**
     * Maps each known theme to its popup style, and any other theme falls back to
     * BlackOnWhiteTheme.
     */
    private Context getThemeWrapper(){

        Context wrapper;

        if (theme == MainViewActivity.Themes.whiteOnBlack){

            wrapper = new ContextThemeWrapper(this, R.style.WhiteOnBlackTheme);
            Utils.LogMsg(this.getClass().toString(), "displayPopup", "applying WhiteOnBlackTheme");

        }else if (theme == MainViewActivity.Themes.blackOnWhite){

            wrapper = new ContextThemeWrapper(this, R.style.BlackOnWhiteTheme);
            Utils.LogMsg(this.getClass().toString(), "displayPopup", "applying BlackOnWhiteTheme");

        }else if (theme == MainViewActivity.Themes.theme3){

            wrapper = new ContextThemeWrapper(this, R.style.PopupTheme3);
            Utils.LogMsg(this.getClass().toString(), "displayPopup", "applying theme3");

        }else if (theme == MainViewActivity.Themes.theme4){

            wrapper = new ContextThemeWrapper(this, R.style.PopupTheme4);
            Utils.LogMsg(this.getClass().toString(), "displayPopup", "applying theme4");

        }else if (theme == MainViewActivity.Themes.theme5){

            wrapper = new ContextThemeWrapper(this, R.style.PopupTheme5);
            Utils.LogMsg(this.getClass().toString(), "displayPopup", "applying theme5");

        }else if (theme == MainViewActivity.Themes.theme6){


            wrapper = new ContextThemeWrapper(this, R.style.PopupTheme6);
            Utils.LogMsg(this.getClass().toString(), "displayPopup", "applying theme6");

        }else{

            wrapper = new ContextThemeWrapper(this, R.style.BlackOnWhiteTheme);
            Utils.LogMsg(this.getClass().toString(), "displayPopup", "applying BlackOnWhiteTheme");
        }

        return wrapper;


    }

    /**
     * Handles the popup's three actions and returns true for every item, so each click counts as
     * handled.
     */
    PopupMenu.OnMenuItemClickListener popupMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

            if (menuItem.getItemId() == R.id.action_Save){
                Utils.LogMsg(this.getClass().toString(), "onMenuItemClick", "should save songlist");

                doSave();

            }else if (menuItem.getItemId() == R.id.action_Load){
                Utils.LogMsg(this.getClass().toString(), "onMenuItemClick", "should Load songlist");

                Intent goLoadSonglistIntent = new Intent(mContext, LoadSanglysView.class);

                // handleIntent reads the selection type back from an intent with
                // Utils.SongSelectionType.valueOf.
                goLoadSonglistIntent.putExtra("theme", theme.toString());
                goLoadSonglistIntent.putExtra("songSelectionType", songSelectionType.toString());



                startActivity(goLoadSonglistIntent);


            }else if (menuItem.getItemId() == R.id.action_Email){
                Utils.LogMsg(this.getClass().toString(), "onMenuItemClick", "should email songlist");

                sendEmail();
            }

            return true;
        }
    };

    /**
     * Writes the XML to filesDir/sharedFiles under the list name plus ".lbsl" after
     * Utils.cleanFileName has run on it. For example, "Evening" becomes "Evening.lbsl", and an
     * empty name becomes "songList.lbsl". The method returns a FileProvider content URI, or null
     * if folder creation, writing, the existence check or URI creation fails. sendEmail depends on
     * that null.
     */
    private Uri generateUriFromXml(String xmlString){

        String fileName = this.dataSource.listName;

        if (fileName.isEmpty()){

            fileName = "songList.lbsl";
        }else{

            fileName = fileName + ".lbsl";
        }



        File sharedFilesFolder = new File(getFilesDir(), "sharedFiles");

        // Creates the folder only when it is missing, and gives up if it cannot be created.
        if (!sharedFilesFolder.exists() && !sharedFilesFolder.mkdirs()) {

            Utils.LogMsgToFile(this.getClass().toString(), "generateUriFromXml", "Failed to create base \"sharedFile\" Folder");
            return null;
        }
        

        File newFile;
        try{

            fileName = Utils.cleanFileName(fileName);

            Utils.LogMsgToFile(this.getClass().toString(), "generateUriFromXml", "Cleaned filename=" + fileName);


            newFile = new File(sharedFilesFolder, fileName);

            Utils.LogMsg(this.getClass().toString(), "generateUriFromXml", "f.name=" + newFile.getName());
            Utils.LogMsg(this.getClass().toString(), "generateUriFromXml", "f.absolutePath=" + newFile.getAbsolutePath());


            // A FileOutputStream opened without append truncates any earlier file of the same
            // name, so each share replaces it.
            FileOutputStream outputStream = new FileOutputStream(newFile);
            // String.getBytes() with no argument encodes with the platform default charset.
            outputStream.write(xmlString.getBytes());
            outputStream.close();



        }catch(Exception ex){

            Utils.LogMsg(this.getClass().toString(), "generateUriFromXml", "ERROR: " + ex.getMessage());

            Utils.LogMsgToFile(this.getClass().toString(), "generateUriFromXml", "Failed to write to file. Error -> "+ ex.getMessage());
            Utils.LogMsgToFile(this.getClass().toString(), "generateUriFromXml", "Failed to write to file. Stacktrace ->" + ex.getStackTrace().toString());

            return null;
        }

        Uri uri;
        if (newFile.exists()){
            Utils.LogMsg(this.getClass().toString(), "generateUriFromXml", "file now exists");
        }else{

            Utils.LogMsgToFile(this.getClass().toString(), "generateUriFromXml", "File does not exist after attempt to write to disk");
            Utils.LogMsg(this.getClass().toString(), "generateUriFromXml", "file does NOT exists");

            return null;


        }

        try{

            // FileProvider needs this authority to match a provider in the manifest and the file
            // to sit under one of its configured paths, and otherwise it throws. The catch turns
            // that into null.
            uri = FileProvider.getUriForFile(getBaseContext(), "za.org.seldafen.ngfileprovider", newFile);

            Utils.LogMsg(this.getClass().toString(), "generateUriFromXml", "Uri=" + uri.toString());
            Utils.LogMsg(this.getClass().toString(), "generateUriFromXml", "Uri=" + uri.getPath());


        }catch(Exception ex) {

            Utils.LogMsg(this.getClass().toString(), "generateUriFromXml", "ERROR getting Uri:" + ex.getMessage());

            Utils.LogMsgToFile(this.getClass().toString(), "generateUriFromXml", "Failed to generate uri from file. Filename -> " + newFile.getAbsolutePath());
            Utils.LogMsgToFile(this.getClass().toString(), "generateUriFromXml", "Failed to generate uri from file. Error -> " + ex.getMessage());

            return null;
        }

        return uri;
    }

    /**
     * Serialises the datasource to XML, stores it as a file and offers it as an attachment through
     * a share chooser. When no URI could be produced, it shows an alert and stops.
     */
    private void sendEmail(){

        String xmlString = XMLSonglistHelper.songListToXML(dataSource);

        Uri u = generateUriFromXml(xmlString);

        if (u == null){

            Utils.showAlert(this,"Kennisgewing", "Stuur van e-pos was onsuksesvol. Die nodige aanhegsel kon nie gegenereer word nie.");

            return ;

        }else{

            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            // Set type to "email"
            emailIntent.setType("text/plain");
            // setType replaces the type set on the line above, so the intent carries
            // message/rfc822.
            emailIntent.setType("message/rfc822");

            String subject = "Liedboek Sanglys";


// Add data to the intent, the receiving app will decide
// what to do with it.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            emailIntent.putExtra(Intent.EXTRA_STREAM, u);

            // Lets the app chosen in the chooser read the content URI.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(emailIntent, "Stuur met..."));

        }
    }


    /**
     * Restyles the add-song and action-list items for the current theme each time the menu is
     * prepared, including after invalidateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        Utils.LogMsg(this.getClass().toString(), "onPrepareOptionsMenu", "enabling add song");

        Utils.LogMsg(this.getClass().toString(), "onPrepareOptionsMenu", "theme=" +  this.theme.toString());


        Utils.enableMenuItemWithImage(this, menu.findItem(R.id.action_addSong), this.theme);
        Utils.enableTextMenuItem(this, menu.findItem(R.id.action_actionList), this.theme);


        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_addSong) {

            // Passes the current display settings on to the song picker. A song can then arrive
            // through onNewIntent with hasSongData, which handleIntent appends.
            Intent goSongSelectionIntent = new Intent(getApplicationContext(), LiedKeuse2Activity.class);
            goSongSelectionIntent.putExtra("anchorLocation", anchorLocation);
            goSongSelectionIntent.putExtra("theme", theme.toString());
            goSongSelectionIntent.putExtra("disableAutoLock", disableAutoLock);
            goSongSelectionIntent.putExtra("songSelectionType", songSelectionType.toString());



            startActivity(goSongSelectionIntent);


            return true;
        }
        else if (id == R.id.action_actionList){

            Utils.LogMsg(this.getClass().toString(), "onOptionsItemSelected", "display action list popup");


            // The popup is anchored to the view of the action-list item. If that view is not
            // found, the click is still treated as handled but no popup appears.
            View anchor = this.findViewById(R.id.action_actionList);


            if (anchor == null){

                Utils.LogMsg(this.getClass().toString(), "onOptionsItemSelected", "anchor was null");

                return true;
            }

            displayPopup(anchor);

            return true;

        }


        return super.onOptionsItemSelected(item);
    }


    /**
     * In SONGLIST mode this returns to the load screen, and in any other mode it cancels the popup
     * activity.
     */
    public void onKanselleer(View view){

        Utils.LogMsg(this.getClass().toString(), "onKanselleer", "cancel button clicked");

        Utils.LogMsg(this.getClass().toString(), "onKanselleer", "songSelectionType=" + songSelectionType.toString());


        if (songSelectionType == Utils.SongSelectionType.SONGLIST) {

            returnToLoadSonglist();

        }else{

            cancelPopup();
        }

    }


    @Override
    protected void onNewIntent(Intent intent) {

        Utils.LogMsg(this.getClass().toString(), "onNewIntent", "Got new intent");

        super.onNewIntent(intent);

        handleIntent(intent);


    }

    /**
     * Has three paths. A list from the load screen replaces the datasource and counts as saved. A
     * hasSongData intent appends one song to the current list and returns early. In SONGLIST mode
     * with hasData, the passed list replaces the datasource and counts as unsaved. Other intents
     * leave the list unchanged, and any exception shows an alert.
     */
    private void handleIntent(Intent intent){

        Boolean fromLoadSonglist = false;

        if (intent != null) {

            try {


                // Enum.valueOf throws on a missing or unknown name, which goes straight to the
                // catch before any path is taken.
                songSelectionType = Utils.SongSelectionType.valueOf(intent.getStringExtra("songSelectionType"));

                fromLoadSonglist = intent.getBooleanExtra("fromLoadSanglysView", false);

                if (fromLoadSonglist) {

                    Utils.LogMsg(this.getClass().toString(), "handleIntent", "from loadsonglist");

                    dataSource = null;
                    dataSource = intent.getParcelableExtra("songList");

                    processDataSource();


                    Utils.LogMsg(this.getClass().toString(), "handleIntent", "datasource has " + dataSource.songs.size() + " songs after parse");

                    // A list handed over by the load screen is treated as already stored.
                    this.isSaved = true;


                    Utils.LogMsg(this.getClass().toString(), "handleIntent", "got song datasource from intent");

                    Utils.LogMsg(this.getClass().toString(), "handleIntent", "done datasource refresh");

                    setVertoonEnabled();


                }else{

                    if (intent.getBooleanExtra("hasSongData", false)) {

                        Utils.LogMsg(this.getClass().toString(), "handleIntent", "got intent, parsing songdata");

                        SongData sd = intent.getParcelableExtra("songData");

                        // addSongToList writes to the database before changing the in-memory list,
                        // and processDataSource then rebuilds the rows.
                        addSongToList(sd);

                        processDataSource();

                        setVertoonEnabled();

                        invalidateOptionsMenu();

                        Utils.LogMsg(this.getClass().toString(), "handleIntent", "done datasource refresh");

                        // This return skips the invalidateOptionsMenu call further down, which is
                        // why it is also called just above.
                        return;


                    }else if (songSelectionType != Utils.SongSelectionType.SONGLIST){

                        Utils.LogMsg(this.getClass().toString(), "handleIntent", "upnavigation or cancel");

                        return;
                    }

                    // In SONGLIST mode without hasData, the current list is kept as it is.
                    if (!intent.getBooleanExtra("hasData", false)) {

                        return;
                    }

                    dataSource = null;

                    dataSource = intent.getParcelableExtra("songList");


                    processDataSource();


                    Utils.LogMsg(this.getClass().toString(), "handleIntent", "got song datasource from intent");

                    // A list passed in this way is treated as not yet stored, so the header shows
                    // an asterisk.
                    this.isSaved = false;

                    Utils.LogMsg(this.getClass().toString(), "handleIntent", "done datasource refresh");


                    setVertoonEnabled();

                }


                invalidateOptionsMenu();

            } catch (Exception ex) {


                Utils.showAlert(this,"ERROR", "Exception receiving intent back to Sanglys" + '\n' + ex.getMessage());


            }
        }
    }

    /**
     * Adds the song to the stored list named by dataSource.listName first. Only if that succeeds
     * is the song appended in memory and the list marked saved, and on failure the user gets a
     * notice while the list stays unchanged.
     */
    private void addSongToList(SongData songData){

        final SQLDBHelperSL mySongListDatabase = SQLDBHelperSL.getInstance(getApplicationContext());

        Boolean bSuccess = mySongListDatabase.addSongToList(songData, dataSource.listName);

        if (bSuccess){

            dataSource.addSong(songData);

            this.isSaved = true;


        }else{

            confirmAction("Waarskuwing", "Byvoeging onsuksesvol, probeer asb later weer");

        }
    }

    /**
     * Rebuilds songItems from the datasource. For example, songs [A, B] give [(0, header), (1, A),
     * (2, B)]. Ids are reassigned from 1 on every rebuild, so a song's id is its 1-based position
     * at that moment.
     */
    private void processDataSource(){

        Utils.LogMsg(this.getClass().toString(), "processDataSource", "datasource has " + String.valueOf(dataSource.songs.size()) + " songs");

        listName = dataSource.listName;

        // The first call, from onCreate or handleIntent, runs before any rows exist.
        if (songItems == null){

            songItems = new ArrayList<>();
        }

        if (songItems.size() > 0){

            songItems.clear();
        }

        // Position 0 is a dummy item used as the list header
        SongData dummyHeaderData = new SongData(-1,-1,-1, "");
        songItems.add(new Pair<Long, SongData>((long)0, dummyHeaderData));

        int listPosition=1;

        for (SongData songData : dataSource.songs) {

            songItems.add(new Pair<Long, SongData>((long)listPosition, songData));

            listPosition++;

        }

        Utils.LogMsg(this.getClass().toString(), "processDataSource", String.valueOf(songItems.size()-1) + " songs on list");



        // The adapter is still null when this is called during onCreate, and it is then built from
        // the filled rows.
        if (adapter != null){

            Utils.LogMsg(this.getClass().toString(), "processDataSource", "notifying dataset changed");

            adapter.notifyDataSetChanged();

        }
    }


    /**
     * Turns the list into one DataSourceItem per verse, in list order, and hands the result to
     * vertoonDataSource. For example, a song with verses 1 and 3 yields two items with verseNum 1
     * and 3.
     */
    public void onVertoon(View view){

        Utils.LogMsg(this.getClass().toString(), "onVertoon", "vertoon button clicked");

        ArrayList<DataSourceItem> ds = new ArrayList<>();

        for (int i=0;i<dataSource.songs.size();i++){


            SongData songData = dataSource.songs.get(i);

            String originalKey = "";
            // Only song types passing Utils.isSongTypeCPM get a key looked up, while others keep
            // an empty key. The key is looked up once per song and shared by all of that song's
            // verse items.
            if (Utils.isSongTypeCPM(songData.songType)){

                originalKey = SQLDBHelperWrapper.getCPMSongKey(mContext, songData.songType, songData.song_id);
            }


            for (Integer verse : songData.getVersesAsArray()){

                DataSourceItem item = new DataSourceItem(DataSourceItem.DatasourceItemType.SONG);
                item.songType = songData.songType;
                item.songNum = songData.songNumber;
                item.song_id = songData.song_id;
                item.songName = songData.songName;
                item.verseNum = verse;
                item.originalKey = originalKey;
                item.currentKey = originalKey;

                ds.add(item);


            }


        }

        vertoonDataSource(ds);

    }

    /**
     * Depends on a left swipe having set swipedItem. Its tag, set in onBindViewHolder, is the row
     * pair, which locates the row to remove. The datasource is then rebuilt, saved under the
     * current name and the show button rechecked.
     */
    public void onClickDelete(View view){

        Utils.LogMsg(this.getClass().toString(), "onItemSwipeEnded", "swipe ended, must delete");

        Pair<Long, SongData> item = (Pair<Long, SongData>) swipedItem.getTag();
        int position = adapter.getPositionForItem(item);
        adapter.removeItem(position);

        updateDatasource();

        doSaveSongList(this.listName);

        setVertoonEnabled();

        // Cleared so a later delete needs a fresh swipe.
        swipedItem = null;

    }

    /**
     * Replaces the datasource's songs with the rows' songs in their current row order.
     */
    private void updateDatasource(){

        dataSource.songs.clear();

        // Skip the header item at position 0
        for (int i=1;i<songItems.size();i++){

            Pair<Long, SongData> pair = songItems.get(i);

            dataSource.addSong(pair.second);

        }

    }


    /**
     * Uses two view types, keyed only by position: a header at index 0 that cannot be swiped, and
     * song rows that can be swiped left.
     */
    private class DragAdapter2 extends DragItemAdapter<Pair<Long, SongData>, DragAdapter2.ViewHolder> {

        private int mLayoutId;
        private int mGrabHandleId;
        private boolean mDragOnLongPress;

        DragAdapter2(ArrayList<Pair<Long, SongData>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            super();

            Utils.LogMsg(this.getClass().toString(), "DragAdapter2", "initialising");

            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            mDragOnLongPress = dragOnLongPress;
            setItemList(list);
        }

        @Override
        public int getItemViewType(int position){


            // Any item at index 0 is drawn as the header, so the header pair must stay first.
            if (position == 0){

                return 0;
            }else{

                return 1;
            }

        }

        @Override
        public long getUniqueItemId(int position) {
            // The pair's first value is its stable id: 0 for the header and 1..n for songs.
            return mItemList.get(position).first;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {



            Utils.LogMsg(this.getClass().toString(), "onCreateViewHolder", "requesting view with type=" + String.valueOf(viewType));

            View view;

            LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (viewType == 0) {

                Utils.LogMsg(this.getClass().toString(), "onCreateViewHolder", "infalting header");

                view = li.inflate(R.layout.mysonglistheaderitem, parent, false);

                ListSwipeItem v = (ListSwipeItem)view;
                v.setSwipeInStyle(ListSwipeItem.SwipeInStyle.APPEAR );
                // NONE keeps the header from being swiped away.
                v.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.NONE);

                return new ViewHolder(view);

            }else{

                Utils.LogMsg(this.getClass().toString(), "onCreateViewHolder", "infalting list item");

                view = li.inflate(mLayoutId, parent, false);

                ListSwipeItem v = (ListSwipeItem)view;
                v.setSwipeInStyle(ListSwipeItem.SwipeInStyle.APPEAR );
                // Matches the swipe listener, which reacts only to LEFT.
                v.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.LEFT );

                return new ViewHolder(view);

            }
        }

        /**
         * The header shows listName with a trailing "*" while unsaved, for example "Evening*".
         * Song rows show the name and the verse string in content colours. Every row gets its pair
         * as the view tag.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            // Creates the colour scheme lazily if it is missing.
            if (cs == null){

                cs = new ColorScheme(theme, mContext);
            }

            if (getItemViewType(position) == 0) {

                if (isSaved){

                    holder.title.setText(listName);

                }else{

                    holder.title.setText(listName + "*");
                }


                holder.title.setBackgroundColor(cs.getCellHeaderBGColor());
                holder.title.setTextColor(cs.getCellHeaderFGColor());

                holder.divider.setBackgroundColor(cs.getTableViewSeperatorColor());

                holder.container.setBackgroundColor(cs.getCellHeaderBGColor());


            }else {
                SongData item = mItemList.get(position).second;


                holder.title.setText(item.songName);
                holder.subTitle.setText(item.getVersesAsString());


                holder.title.setBackgroundColor(cs.getContentBGColor());
                holder.title.setTextColor(cs.getContentFGColor());

                holder.subTitle.setBackgroundColor(cs.getContentBGColor());
                holder.subTitle.setTextColor(cs.getContentFGColor());

                holder.divider.setBackgroundColor(cs.getTableViewSeperatorColor());

                holder.container.setBackgroundColor(cs.getContentBGColor());

                Utils.styleImageViewForTheme(mContext, holder.dragImage, theme);
            }

            // onClickDelete reads this tag back from the swiped item to find the row's position.
            holder.itemView.setTag(mItemList.get(position));
        }


        /**
         * Looks up views by ids shared by the header and row layouts, and the header branch of
         * onBindViewHolder touches only title, divider and container.
         */
        class ViewHolder extends DragItemAdapter.ViewHolder {

            TextView title;
            TextView subTitle;
            LinearLayout divider;
            RelativeLayout container;
            ImageView dragImage;


            ViewHolder(final View itemView) {
                // The grab handle id and the long-press flag given to the adapter tell the library
                // how a row starts a drag.
                super(itemView, mGrabHandleId, mDragOnLongPress);

                Utils.LogMsg(this.getClass().toString(), "ViewHolder", "entered");

                title = (TextView) itemView.findViewById(R.id.text1);
                subTitle = (TextView) itemView.findViewById(R.id.text2);
                divider = (LinearLayout) itemView.findViewById(R.id.divider);
                container = (RelativeLayout) itemView.findViewById(R.id.container);

                dragImage = (ImageView) itemView.findViewById(R.id.dragImage);

                Utils.LogMsg(this.getClass().toString(), "ViewHolder", "done");

            }



            @Override
            public void onItemClicked(View view) {

                Utils.LogMsg(this.getClass().toString(), "onItemClicked", "clicked");

            }

            /**
             * Returning true marks the long click as handled.
             */
            @Override
            public boolean onItemLongClicked(View view) {
                return true;
            }
        }
    }

    /**
     * Fills the floating drag view from the pressed row and colours it with the header colours
     * instead of the content colours.
     */
    private class MyDragItem extends DragItem {

        public MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Both text lines are copied from the row being dragged into the same ids in the drag
            // layout.
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text1)).getText();
            TextView dragItemTextView = (TextView) dragView.findViewById(R.id.text1);
            dragItemTextView.setText(text);


            CharSequence text2= ((TextView) clickedView.findViewById(R.id.text2)).getText();
            TextView dragItemTextView2 = (TextView) dragView.findViewById(R.id.text2);
            dragItemTextView2.setText(text2);


            RelativeLayout container = (RelativeLayout)dragView.findViewById(R.id.container);
            LinearLayout divider = (LinearLayout)dragView.findViewById(R.id.divider);
            ImageView dragImage = (ImageView)dragView.findViewById(R.id.dragImage);

            // Creates the colour scheme lazily, in case a drag starts before any row has been
            // bound.
            if (cs == null){

                cs = new ColorScheme(theme, mContext);
            }


            container.setBackgroundColor(cs.getCellHeaderBGColor());

            dragItemTextView.setBackgroundColor(cs.getCellHeaderBGColor());
            dragItemTextView.setTextColor(cs.getCellHeaderFGColor());


            dragItemTextView2.setBackgroundColor(cs.getCellHeaderBGColor());
            dragItemTextView2.setTextColor(cs.getCellHeaderFGColor());


            divider.setBackgroundColor(cs.getTableViewSeperatorColor());


            // Tints the drag handle image with the header foreground colour so it matches the
            // text.
            dragImage.setColorFilter(cs.getCellHeaderFGColor());

        }
    }

}
