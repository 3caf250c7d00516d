/*
 * Links the app to a Dropbox account and imports ChordPro (".cpm") song files from it into the
 * song database. Pressing Link creates a DropboxSearcher; when onResume then gets an OAuth2 token
 * from Auth, it gives the token to that searcher and enables Sync. Sync starts
 * DbxBackgroundSearch, which on a worker thread copies the saved song lists into memory, runs the
 * searches, calls clearTables and then downloads, parses and inserts each found file while posting
 * progress to a dialog. When it finishes, a dialog reports how many files were found and added,
 * and its button validates the copied song lists against the database. foundFiles, numSuccess and
 * songLists are activity fields shared by the UI thread and the task.
 */
package za.org.seldafen.liedboek;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dropbox.core.android.Auth;

import java.util.ArrayList;

import za.org.seldafen.songs.DropboxSearcher;
import za.org.seldafen.songs.Song;
import za.org.seldafen.songs.SongParser;

public class DropboxActivity extends BaseActivity {

	/**
	 * The dialog built in the constructor is shown in onPreExecute and dismissed in onPostExecute;
	 * the constructor reads the context field, so the task can only be made after onCreate has set
	 * it.
	 */
	private class DbxBackgroundSearch extends AsyncTask<Void, Void, Void> {

		private ProgressDialog dialog;


		public DbxBackgroundSearch() {
			// Horizontal style so setMax and setProgress show a bar counted in files.
			this.dialog = new ProgressDialog(context);
			this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.dialog.setTitle("Soek...");
			this.dialog.setMessage("");
		}

		@Override
		protected Void doInBackground(Void... voids) {

			// The lists are copied before doDownLoad calls clearTables, so they can be checked
			// against the imported songs once the run ends.
			backupSongLists();
			
			doSearch();
			Utils.LogMsg(getClass().toString(), "doInBackground", "downloading...");
			((AppCompatActivity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.setTitle("Aflaai...");
					dialog.setMax(foundFiles.size());
				}
			});
			// When nothing is found, clearTables is not called and numSuccess stays 0.
			if (foundFiles.size() > 0) {
				doDownLoad(this.dialog);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void val) {
			if (dialog.isShowing()) {
				Utils.LogMsg(getClass().toString(), "onPostExecute", "dismissing progress dialog");
				dialog.dismiss();
			}
			Utils.LogMsg(getClass().toString(), "onPostExecute", "Done searching, back on main thread");
			// do final dialog...
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Kennisgewing");
			// E.g. 10 files found and 8 added gives both counts plus a line saying 2 could not be
			// added; that line is left out when every file was added.
			String strMessage = String.valueOf(foundFiles.size()) + " chordpro liedere is in u Dropbox rekening gevind waarvan ";
			strMessage += String.valueOf(numSuccess) + " suksesvol tot die databasis bygevoeg is";
			if(foundFiles.size()-numSuccess > 0) {
				strMessage += "\n" + String.valueOf(foundFiles.size()-numSuccess) + " liedere kon nie bygevoeg word nie";
			}
			builder.setMessage(strMessage);
			// Validation runs on the UI thread from the button's click handler, after the import
			// is complete.
			builder.setPositiveButton("Goed", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// validate the backed up song lists against the database
					SQLDBHelperWrapper.validateSongLists(context, songLists);
				}
			});
			builder.create().show();

		}

		@Override
		protected void onPreExecute() {
			dialog.show();
		}

	}
	
	Button b_link;
	Button b_sync;
	Context context;
	/**
	 * Null until Link is pressed; onResume hands over a token only once this exists.
	 */
	DropboxSearcher dropboxWrapper;
	private String accessToken;
	/**
	 * Extensions searched one after another; onCreate adds only ".cpm".
	 */
	private ArrayList<String> searchFileTypes;
	/**
	 * Paths collected from every search in doSearch, then read by doDownLoad, the progress dialog
	 * and the final counts.
	 */
	private ArrayList<String> foundFiles;
	private int fileTypeIndex;
	private MainViewActivity.Themes theme;
	private Boolean fromLiedkeuse;
	/**
	 * Songs inserted in the current sync; set to 0 by setupSearch and again by doDownLoad.
	 */
	private int numSuccess;
	/**
	 * Snapshot of the saved song lists, replaced at the start of each sync.
	 */
	private ArrayList<SonglistDatasource> songLists;
	private Boolean disableAutoLock;
	ColorScheme cs;
	
	/**
	 * Each list entry is loaded with loadSavedList, so the snapshot holds every list's data rather
	 * than only its id.
	 */
	private void backupSongLists() {
		// backup the current lists to memory...
		SQLDBHelperSL db = SQLDBHelperSL.getInstance(this.context);
		ArrayList<SonglistEntry> lists = db.readSongLists();
		
		if (this.songLists != null) {
			this.songLists.clear();
			this.songLists = null;
		}
		this.songLists = new ArrayList<SonglistDatasource>();
		
		for (SonglistEntry e : lists) {
			SonglistDatasource songListData = db.loadSavedList(this.context,e.listID);
			this.songLists.add(songListData);
		}
		
		
	}
	/**
	 * Returns the text after the last '/', e.g. "/songs/abc.cpm" gives "abc.cpm"; a name with no
	 * '/' comes back unchanged and a trailing '/' gives an empty string.
	 */
	private String getFileName(String fileName) {
		if (!fileName.contains("/"))
			return fileName;
		int pos = fileName.lastIndexOf("/");
		return fileName.substring(pos + 1);
	}

	/**
	 * Can be called from the worker thread because all dialog changes happen inside runOnUiThread.
	 * current is the zero-based index of the file about to be fetched, so the bar counts the files
	 * before it, e.g. 0 of 5 for the first.
	 */
	private void upDateProgressDialog(final ProgressDialog dialog, final int current, final int total, final String fileName) {
		// run on UI thread...
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String progressDetail ="(" + String.valueOf(current) +"/" + String.valueOf(total) + ")"; 
				dialog.setTitle("Aflaai...");
				String displayName = getFileName(fileName);
				dialog.setMessage(displayName);
				dialog.setMax(total);
				dialog.setProgress(current);
				Utils.LogMsg(getClass().toString(),"upDateProgressDialog", "fileName=" + displayName + "; " + progressDetail);
			}
		});

	}
	
	/**
	 * Runs on the task thread and calls clearTables once before the first insert of the run.
	 */
	private void doDownLoad(ProgressDialog dialog) {
		SongParser parser = new SongParser();
		SQLDBHelperCPM cpmDB = SQLDBHelperCPM.getInstance(context);
		
		// clean the tables
		cpmDB.clearTables();
		Utils.LogMsg(this.getClass().toString(), "doDownLoad", "cleared tables");
		numSuccess = 0;
		for (int i = 0; i < foundFiles.size(); i++) {
			String filename = foundFiles.get(i);
			upDateProgressDialog(dialog, i, foundFiles.size(), filename);
			Utils.LogMsg(this.getClass().toString(), "doDownLoad", "Downloading " + filename);

			// An empty result skips the file; a null Song from the parser or a false insert also
			// leaves numSuccess unchanged, so those files count as not added.
			String chordProFileSring = dropboxWrapper.getFileContentAsString(filename);
			if (chordProFileSring.length() > 0) {
				Utils.LogMsg(this.getClass().toString(), "doDownLoad", "file size = " + String.valueOf(chordProFileSring.length()));
				// The parser receives the bare file name while insertSong receives the full
				// Dropbox path.
				Song song = parser.parseSong(chordProFileSring, getFileName(filename));

				// insert song.
				if (song != null) {
					if(cpmDB.insertSong(song, filename)) {
						Utils.LogMsg(this.getClass().toString(), "doDownLoad", "insert song success");
						numSuccess +=1;
					} else {
						Utils.LogMsg(this.getClass().toString(), "doDownLoad", "insert song failed");
					}
				}
			}
		}
	}

	/**
	 * Runs on the task thread and appends each search's fileNames to foundFiles, so the list must
	 * be cleared beforehand, as setupSearch does.
	 */
	private void doSearch(){
		// do a search
		for (String st : this.searchFileTypes) {
			this.dropboxWrapper.initiateSearch(st);
			this.foundFiles.addAll(this.dropboxWrapper.fileNames);
			Utils.LogMsg(this.getClass().toString(),"doInBackground", "now have " + String.valueOf(this.foundFiles.size()) + " file");
		}
	}

	/**
	 * foundFiles and numSuccess are emptied before the task starts, so counts from an earlier sync
	 * do not carry over.
	 */
	private void setupSearch() {
		// proceed to search Dropbox
		this.foundFiles.clear();
		this.numSuccess = 0;
		// start an asyncronous task to do the actual searching and downloading
		new DbxBackgroundSearch().execute();
	}

	private void setAutoLock() {
		// enabled or disable auto lock depending on the parameter
		try {
			if (this.disableAutoLock) {
				Utils.LogMsg(getClass().toString(), "disableAutoLock", "disabling auto lock");
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				Utils.LogMsg(getClass().toString(), "disableAutoLock", "enabling auto lock");
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} catch(Exception e) {
			Utils.LogMsg(getClass().toString(), "setAutoLock", e.getMessage());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_dropbox);
		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolBar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
		}

		this.context = this;
		this.searchFileTypes = new ArrayList<String>();
		this.searchFileTypes.add(".cpm");
		this.foundFiles = new ArrayList<String>();

		TextView l_main;
		
		Intent intent = getIntent();
		
		// The "theme" extra must name a Themes constant; valueOf throws when it does not, and also
		// when the extra is missing.
		this.theme = MainViewActivity.Themes.valueOf(intent.getStringExtra("theme"));
		this.disableAutoLock = intent.getBooleanExtra("disableAutoLock", false);
		setAutoLock();
		this.fromLiedkeuse = intent.getBooleanExtra("fromLiedkeuse", false);
		
		if(this.cs == null) {
			this.cs = new ColorScheme(this.theme,getApplicationContext());
		}

		l_main = (TextView) findViewById(R.id.l_main);
		this.b_link = (Button)findViewById(R.id.b_link);
		this.b_sync = (Button)findViewById(R.id.b_sync);
		
		// style the text view and buttons
		l_main.setTextColor(cs.getContentFGColor());
		Utils.styleButton(this.context, this.b_link, this.theme);
		Utils.styleButton(this.context, this.b_sync, this.theme);
		// Sync starts disabled and is enabled only in onResume once both a token and the searcher
		// exist.
		Utils.disableTextButton(this.context, this.b_sync);

		applyThemeLocal();
	}

	public void b_link_onClick (View v) {
		Utils.LogMsg(getClass().toString(), "b_link_onClick", "click");
		// onResume needs this object before it will accept a token, so Link must be pressed before
		// Sync can be enabled.
		this.dropboxWrapper = new DropboxSearcher(context);
	}

	public void b_sync_onClick(View v) {
		Utils.LogMsg(getClass().toString(), "b_sync_onClick", "click");
		setupSearch();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// check for authorization
		accessToken = Auth.getOAuth2Token();
		// Without a token, or before "Link" has made the searcher, nothing changes and the sync
		// button stays disabled.
		if (accessToken != null && this.dropboxWrapper != null) {
			Utils.LogMsg(this.getClass().toString(), "onResume", "Access Token received");
			this.dropboxWrapper.setAccessToken(accessToken);
			// enable the sync button
			Utils.disableTextButton(context, b_link);
			this.b_sync.setEnabled(true);
			Utils.styleButton(this.context, this.b_sync, this.theme);

			Utils.disableTextButton(context, b_link);
		} else {
			// no token found
			Utils.LogMsg(this.getClass().toString(), "onResume", "No auth token");
		}
	}
	
    /**
     * Creates cs when still null, so it does not depend on onCreate having set it, then colours
     * the action bar, the back arrow and the container.
     */
    protected void applyThemeLocal() {
    	
    	if(this.cs == null) {
    		this.cs = new ColorScheme(this.theme,getApplicationContext());
    	}
    	
		Utils.LogMsg(this.getClass().toString(), "applyThemeLocal", "theme=" + this.theme.toString());
		ActionBar actionBar = null;
		try {
			actionBar = getSupportActionBar();
		} catch (NullPointerException e) {
			Utils.LogMsg(getClass().toString(), "applyThemeLocal", e.getMessage());
		}
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(this.cs.getActionBarBGColor()));

			getResources().getIdentifier("up", "id", "android");
			Utils.LogMsg(getClass().toString(), "applyThemeLocal", "Up (back) is displayed");
			Drawable upArrow = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_white);
			// SRC_ATOP keeps the arrow's shape and replaces its colour with the action bar's
			// foreground colour.
			upArrow.setColorFilter(this.cs.getActionBarFGColor(), PorterDuff.Mode.SRC_ATOP);
			actionBar.setHomeAsUpIndicator(upArrow);
		} else {
			Utils.LogMsg(getClass().toString(), "applyThemeLocal", "actionBar was null");
		}
		// content background
		findViewById(R.id.container).setBackgroundColor(this.cs.getContentBGColor());

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Utils.LogMsg(getClass().toString(), "onOptionsItemSelected", "got menu; id=" + String.valueOf(id) );
		if (id == android.R.id.home) {
			// The action bar's up arrow acts the same as the back key.
			super.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
