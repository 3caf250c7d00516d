/*
 * Shows the songs of one song type and number range as a selectable list, so the user can pick a
 * song or version. onCreate loads the songs once from the database, then buildDataSource sorts
 * them by tableSort and rebuilds tableDatasource, which SongVersionListAdapter renders row by row.
 * For the custom CPM type, songs are grouped under first-character header rows with an
 * alphabetical sidebar, and a sort popup changes tableSort and rebuilds; other types get a flat
 * list and a collapsed sidebar. Picking a song either opens PreviewVersesActivity to choose
 * verses, or adds every verse and hands the song on.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.PopupMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alphabetik.Alphabetik;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fields theme, cs, songSelectionType and disableAutoLock used throughout are inherited from
 * MyDialogActivity.
 */
public class SelekteerWeergaweViewActivity extends MyDialogActivity {

	// List item view types
	private static final int ITEM_VIEW_TYPE_HEADER_Level_1 = 0;
	/**
	 * View type values must stay in the range 0 to getViewTypeCount() minus one, here 0 to 2, or
	 * ListView's view recycling breaks.
	 */
	private static final int ITEM_VIEW_TYPE_1 = 1;
	private static final int ITEM_VIEW_TYPE_CPM = 2;

	ListView listView;

	List<Map<String, String>> dataSource = new ArrayList<Map<String, String>>();
	/**
	 * Rows the adapter shows. Header rows carry a String in data and song rows carry a SongData.
	 * buildDataSource swaps in a new list, and the adapter reads this field on every call, so it
	 * picks up the new list.
	 */
	private ArrayList<SongSelectionItem> tableDatasource;
	/**
	 * Comparisons use lowercase text, so "apple" sorts before "Banana"; a plain compareTo would
	 * put "Banana" first because 'B' (66) is below 'a' (97).
	 */
	public static Comparator<SongData> SORTBYNAME = new Comparator<SongData>() {

		@Override
		public int compare(SongData o1, SongData o2) {
			return o1.songName.toLowerCase().compareTo(o2.songName.toLowerCase());
		}
	};

	public static Comparator<SongData> SORTBYSUBTITLE = new Comparator<SongData>() {

		@Override
		public int compare(SongData o1, SongData o2) {
			return o1.subTitle.toLowerCase().compareTo(o2.subTitle.toLowerCase());
		}
	};

	public static Comparator<SongData> SORTBYFILENAME = new Comparator<SongData>() {

		@Override
		public int compare(SongData o1, SongData o2) {
			return o1.filePath.toLowerCase().compareTo(o2.filePath.toLowerCase());
		}
	};

	/**
	 * Ascending numeric order, so song 3 comes before song 12, unlike a text sort where "12"
	 * precedes "3".
	 */
	public static Comparator<SongData> SORTBYSONGNUMBER = new Comparator<SongData>() {

		@Override
		public int compare(SongData o1, SongData o2) {
			return Integer.compare(o1.songNumber, o2.songNumber);
		}
	};

	/**
	 * The sort popup can only choose the name, subtitle or file name sorts; song-number order is
	 * set only in onCreate for non-custom types.
	 */
	public enum TableSort {
		TABLESORTBYNAME, TABLESORTBYSUBTITLE, TABLESORTBYFILENAME, TABLESORTBYSONGNUM
	}

	private ArrayList<SongData> songs;
	/**
	 * Read from the launching intent, each -1 when the extra is missing, and passed unchanged to
	 * the song query.
	 */
	int songMin, songMax, songType;
	TableSort tableSort;

	SongVersionListAdapter adapter;
	private Context context;
	/**
	 * Set true in onCreate. Selecting a CPM-type song forces it false, and since songType never
	 * changes afterwards it stays false.
	 */
	private Boolean selectVerses;

	// Alphabetical sidebar
	Alphabetik sideIndex;
	/**
	 * Maps each header key to the row position of its header in tableDatasource, so the sidebar
	 * can scroll to it; rebuilt on every custom build.
	 */
	private Map<String, Integer> indexces;
	/**
	 * Header keys in first-seen order, given to the sidebar as its alphabet.
	 */
	private String[] indexLabels;

	/**
	 * Sets the container background for every theme; other themes also recolour the list divider
	 * and background and style the cancel button. It touches listView, so it must run after
	 * onCreate has assigned it.
	 */
	@Override
	protected void applyThemeLocal() {
		super.applyThemeLocal();
		int colorVal;

		// Builds the colour scheme lazily when it does not exist yet.
		if (cs == null) {
			cs = new ColorScheme(theme, getApplicationContext());
		}

		if (theme == MainViewActivity.Themes.blackOnWhite) {
			// Set background color
			View view = findViewById(R.id.container);
			if (view != null) {
				colorVal = cs.getContentBGColor();
				view.setBackgroundColor(colorVal);
				Utils.LogMsg(getClass().toString(), "applyThemeLocal", "set container bg color");
			}
		} else {
			Utils.LogMsg(getClass().toString(), "applyThemeLocal", "entered");
			// Set background color
			View view = findViewById(R.id.container);
			if (view != null) {
				colorVal = cs.getContentBGColor();
				view.setBackgroundColor(colorVal);
				Utils.LogMsg(getClass().toString(), "applyThemeLocal", "set container bg color");
			} else {
				Utils.LogMsg(getClass().toString(), "applyThemeLocal", "container view was null");
			}

			// A one-pixel divider drawn in the theme's separator colour.
			listView.setDivider(new ColorDrawable(cs.getTableViewSeperatorColor()));
			listView.setDividerHeight(1);
			listView.setBackgroundColor(cs.getContentBGColor());

			Button button = (Button) findViewById(R.id.b_kanselleer);
			if (button != null) {
				Utils.styleButton(getApplicationContext(), button, theme);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: buildDataSource uses sideIndex and adapter, so both are assigned before
		// it runs, and applyThemeLocal comes last because it needs listView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weergawe);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		context = this;

		selectVerses = true;
		Intent intent = getIntent();

		songMin = intent.getIntExtra("songMin", -1);
		songMax = intent.getIntExtra("songMax", -1);
		songType = intent.getIntExtra("songType", -1);

		listView = (ListView) findViewById(R.id.lv_weergawes);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Get the ListView selected item
				SongData songData = (SongData) tableDatasource.get(position).data;
				onWeergaweSelected(songData);
			}
		});

		sideIndex = (Alphabetik) this.findViewById(R.id.alphSectionIndex);

		// Starts empty so the adapter has a list to count before the songs are loaded.
		tableDatasource = new ArrayList<SongSelectionItem>();
		adapter = new SongVersionListAdapter();
		listView.setAdapter(adapter);

		android.support.v7.app.ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
			ab.setTitle("Selekteer Lied");
		}

		// Default table sort (within song type scope) is by song number
		tableSort = TableSort.TABLESORTBYSONGNUM;
		// Custom lists default to name order because getFirstChar returns "other" for every song
		// under song-number order, which would give a single header.
		if (songType == Utils.CUSTOMCPM) {
			// if declared song type is custom
			tableSort = TableSort.TABLESORTBYNAME;
		}

		// Loaded once; later re-sorts reorder this same list in place.
		songs = SQLDBHelperWrapper.getSongList(getApplicationContext(), songType, songMin, songMax);
		buildDataSource();

		applyThemeLocal();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_selekteer_weergawe_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// The toolbar back arrow behaves like the cancel button.
		if (id == android.R.id.home) {
			onKanselleer(null);
			return true;
		} else if (id == R.id.action_settings) {
			return true;
		} else if (id == R.id.action_sortlist) {
			Utils.LogMsg(getClass().toString(), "onOptionsItemSelected", "display sort  popup");
			// The popup needs the on-screen menu item view as its anchor; when none is found the
			// click is consumed without showing a popup.
			View view = findViewById(R.id.action_sortlist);
			if (view == null) {
				Utils.LogMsg(getClass().toString(), "onOptionsItemSelected", "anchor was null");
				return true;
			}
			displayPopup(view);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	/**
	 * Must run again whenever tableSort changes, since both the row order and the header grouping
	 * depend on it.
	 */
	private void buildDataSource() {
		Utils.LogMsg(getClass().toString(), "buildDataSource", "sorting songs");
		// Set sort order
		if (tableSort == TableSort.TABLESORTBYSONGNUM) {
			Collections.sort(songs, SORTBYSONGNUMBER);
		} else if (tableSort == TableSort.TABLESORTBYFILENAME) {
			Collections.sort(songs, SORTBYFILENAME);
		} else if (tableSort == TableSort.TABLESORTBYNAME) {
			Collections.sort(songs, SORTBYNAME);
		} else if (tableSort == TableSort.TABLESORTBYSUBTITLE) {
			Collections.sort(songs, SORTBYSUBTITLE);
		}
		// A fresh list replaces the old one; the adapter sees it on the notifyDataSetChanged call
		// made by either builder.
		if (tableDatasource != null) {
			tableDatasource.clear();
			tableDatasource = null;
		}

		tableDatasource = new ArrayList<SongSelectionItem>();

		if (songType == Utils.CUSTOMCPM) {
			buildCustomCPMDatasource();
		} else {
			// Hide sidebar
			sideIndex.setVisibility(View.INVISIBLE);
			sideIndex.setEnabled(false);
			ViewGroup.LayoutParams params = sideIndex.getLayoutParams();
			params.width = 0;
			sideIndex.setLayoutParams(params);

			buildNormalDatasource();
		}
	}
	// Button processing

	public void onKanselleer(View view) {
		// Takes a View so it can serve as a layout click handler; onOptionsItemSelected passes
		// null.
		Utils.LogMsg(getClass().toString(), "onKanselleer", "cancel button clicked");
		// close this activity
		if (songSelectionType == Utils.SongSelectionType.SONGLIST) {
			returnToSanglys();
		} else {
			cancelPopup();
		}
	}
	/**
	 * Looks up the song's verse count first, because the no-selection path needs it to add every
	 * verse.
	 */
	private void onWeergaweSelected(SongData songData) {
		// Get number of verses for selected song
		int numberOfVerses = SQLDBHelperWrapper.getNumberOfVerses(
				getApplicationContext(), songType, songData.songNumber, songData.song_id);
		Utils.LogMsg(getClass().toString(), "onWeergaweSelected", "found " + numberOfVerses + " verses");

		if (songSelectionType == Utils.SongSelectionType.SONGLIST) {
			selectVerses = true;
		}

		// This check comes after the SONGLIST one, so CPM types skip verse selection even from a
		// song list.
		if (Utils.isSongTypeCPM(songType)) {
			selectVerses = false;
		}

		if (selectVerses) {
			// get verse selection
			Utils.LogMsg(getClass().toString(), "onWeergaweSelected", "setting up intent to verse selection");
			// Theme and selection type are passed as strings for the next activity to read.
			Intent intent = new Intent(getApplicationContext(), PreviewVersesActivity.class);

			intent.putExtra("song", songData);
			intent.putExtra("theme", theme.toString());
			intent.putExtra("songSelectionType", songSelectionType.toString());
			intent.putExtra("disableAutoLock", disableAutoLock);

			startActivity(intent);
		} else {
			// Add all the verses
			for (int index = 0; index < numberOfVerses; index++) {
				songData.addVerseWithNumber(index + 1);
			}

			// For any selection type other than SONGLIST or SONG, the verses are added and nothing
			// else happens.
			if (songSelectionType == Utils.SongSelectionType.SONGLIST) {
				addSongAndReturnToSanglys(songData);
			} else if (songSelectionType == Utils.SongSelectionType.SONG) {
				// create an Activity to view the selected song
				ArrayList<DataSourceItem> dsItemList = new ArrayList<DataSourceItem>();
				ArrayList<Integer> verses = songData.getVersesAsArray();
				String originalKey = "";
				// The key is only fetched for CPM types and is otherwise an empty string; each
				// item starts with its current key equal to the original.
				if (Utils.isSongTypeCPM(songType)) {
					originalKey = SQLDBHelperWrapper.getCPMSongKey(getApplicationContext(), songType, songData.song_id);
				}

				// One display item per verse, each carrying the same song fields and key.
				for (Integer verse : verses) {
					DataSourceItem dsItem = new DataSourceItem(DataSourceItem.DatasourceItemType.SONG);

					dsItem.songType = songType;
					dsItem.songNum = songData.songNumber;
					dsItem.song_id = songData.song_id;
					dsItem.songName = songData.songName;
					dsItem.verseNum = verse;
					dsItem.originalKey = originalKey;
					dsItem.currentKey = originalKey;
					dsItemList.add(dsItem);
				}

				vertoonDataSource(dsItemList);
			}
		}
	}

	/**
	 * Works in two passes: it buckets songs by getFirstChar in a LinkedHashMap, then emits each
	 * header followed by its songs. Example with name order: "12 Steps", "Abide", "Amazing",
	 * "Blessed" give rows #, 12 Steps, A, Abide, Amazing, B, Blessed and indexces {#:0, A:2, B:5}.
	 * Keys keep their case, so "abide" and "Amazing" would fall under separate "a" and "A"
	 * headers.
	 */
	private void buildCustomCPMDatasource() {
		// Build the data source list for custom song collections
		// Collate songs by first character in names (i.e. based on sort order)

		// Create sidebar list map
		Map<String, ArrayList<SongSelectionItem>> songListMap = new LinkedHashMap<String, ArrayList<SongSelectionItem>>();
		indexLabels = null;
		indexces = null;
		indexces = new HashMap<>();
		ArrayList<String> indexList = new ArrayList<String>();
		String firstChar;
		ArrayList<SongSelectionItem> songListAtKey;
		SongSelectionItem newItem;

		for (SongData songData : songs) {
			firstChar = getFirstChar(songData);

			//check if indexlabel and songlist have been created for this header
			if (!songListMap.containsKey(firstChar)) {
				songListAtKey = new ArrayList<SongSelectionItem>();
				songListMap.put(firstChar, songListAtKey);
				// A key is added to the sidebar list only the first time it is seen, so labels
				// follow the sort order without duplicates.
				indexList.add(firstChar);
			}

			newItem = new SongSelectionItem(ITEM_VIEW_TYPE_CPM, songData);
			songListMap.get(firstChar).add(newItem);
		}

		// Rows are emitted in the map's insertion order, the sort order. indexces holds the actual row
		// position of each header, so sidebar jumps follow the rows as built.
		Set<String> headerKeys = songListMap.keySet();
		for (String key : headerKeys) {
			songListAtKey = songListMap.get(key);
			newItem = new SongSelectionItem(ITEM_VIEW_TYPE_HEADER_Level_1, key);
			tableDatasource.add(newItem);
			int index = tableDatasource.indexOf(newItem);
			indexces.put(key, index);

			for (SongSelectionItem item : songListAtKey) {
				tableDatasource.add(item);
			}
		}

		// Converts the labels into an array sized to the number of distinct keys.
		indexLabels = new String[indexList.size()];
		indexLabels = indexList.toArray(indexLabels);
		sideIndex.setAlphabet(indexLabels);
		// The listener is registered again on every rebuild so it always reads the current
		// indexces.
		sideIndex.onSectionIndexClickListener(sideIndexListener);

		adapter.notifyDataSetChanged();
	}

	/**
	 * One plain row per song in the sorted order, with no headers.
	 */
	private void buildNormalDatasource() {
		Utils.LogMsg(getClass().toString(), "buildNormalDatasource", "Building normal datasource");
		SongSelectionItem item;
		for (SongData songData : songs) {
			item = new SongSelectionItem(ITEM_VIEW_TYPE_1, songData);
			tableDatasource.add(item);
		}

		Utils.LogMsg(getClass().toString(), "buildNormalDatasource",
				"songs size=" + String.valueOf(songs.size()) + "; tableDatasource size=" + String.valueOf(tableDatasource.size()));
		adapter.notifyDataSetChanged();
	}

	//region SideBar Methods
	Alphabetik.SectionIndexClickListener sideIndexListener = new Alphabetik.SectionIndexClickListener() {
		@Override
		public void onItemClick(View view, int position, String id) {
			Utils.LogMsg(getClass().toString(), "onSectionIndexClickListener", "clicked char = " + id);
			int index = indexces.get(id);
			listView.smoothScrollToPositionFromTop(index, 0);
		}
	};
	//endregion

	//region Popup Methods

	PopupMenu.OnMenuItemClickListener popupMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (item.getItemId() == R.id.action_sort_title) {
				tableSort = TableSort.TABLESORTBYNAME;
			} else if (item.getItemId() == R.id.action_sort_subtitle) {
				tableSort = TableSort.TABLESORTBYSUBTITLE;
			} else if (item.getItemId() == R.id.action_sort_filename) {
				tableSort = TableSort.TABLESORTBYFILENAME;
			} else { // Default is sort by title
				tableSort = TableSort.TABLESORTBYNAME;
			}

			buildDataSource();
			return true;
		}
	};

	/**
	 * Wraps the activity in a popup style matching the current theme so the menu's colours fit;
	 * unrecognised themes get the black-on-white style.
	 */
	private void displayPopup(View btnView) {
		Utils.LogMsg(getClass().toString(), "displayPopup", "creating wrapper theme");
		Context wrapper;
		if (theme == MainViewActivity.Themes.whiteOnBlack) {
			// Use white on black theme
			Utils.LogMsg(getClass().toString(), "displayPopup", "applying WhiteOnBlackTheme");
			wrapper = new ContextThemeWrapper(this, R.style.WhiteOnBlackTheme);
		} else if (theme == MainViewActivity.Themes.blackOnWhite) {
			Utils.LogMsg(getClass().toString(), "displayPopup", "applying BlackOnWhiteTheme");
			wrapper = new ContextThemeWrapper(this, R.style.BlackOnWhiteTheme);
		} else if (theme == MainViewActivity.Themes.theme3) {
			Utils.LogMsg(getClass().toString(), "displayPopup", "applying theme3");
			wrapper = new ContextThemeWrapper(this, R.style.PopupTheme3);
		} else if (theme == MainViewActivity.Themes.theme4) {
			Utils.LogMsg(getClass().toString(), "displayPopup", "applying theme4");
			wrapper = new ContextThemeWrapper(this, R.style.PopupTheme4);
		} else if (theme == MainViewActivity.Themes.theme5) {
			Utils.LogMsg(getClass().toString(), "displayPopup", "applying theme5");
			wrapper = new ContextThemeWrapper(this, R.style.PopupTheme5);
		} else if (theme == MainViewActivity.Themes.theme6) {
			Utils.LogMsg(getClass().toString(), "displayPopup", "applying theme6");
			wrapper = new ContextThemeWrapper(this, R.style.PopupTheme6);
		} else {
			// Use black on white theme
			Utils.LogMsg(getClass().toString(), "displayPopup", "applying BlackOnWhiteTheme");
			wrapper = new ContextThemeWrapper(this, R.style.BlackOnWhiteTheme);
		}

		PopupMenu popup = new PopupMenu(wrapper, btnView);
		popup.inflate(R.menu.menu_sort_popup_view);
		popup.setOnMenuItemClickListener(popupMenuItemClickListener);
		popup.show();
	}

	/**
	 * Derives a song's header key from the field being sorted on. Examples: "'n Nuwe Lied" gives
	 * "N", "(Ons) Vader" gives "O", "3 Konings" gives "#", and "" or "!!!" gives "other". Only
	 * ASCII letters count as letters, so "Éen" gives "e". Under song-number order the text is
	 * empty, so every song gets "other".
	 */
	private String getFirstChar(SongData songData) {
		String result = "";
		if (tableSort == TableSort.TABLESORTBYSONGNUM) {
			// Can't do anything
		} else if (tableSort == TableSort.TABLESORTBYFILENAME) {
			result = new File(songData.filePath).getName();
		} else if (tableSort == TableSort.TABLESORTBYNAME) {
			result = songData.songName;
		} else if (tableSort == TableSort.TABLESORTBYSUBTITLE) {
			result = songData.subTitle;
		}

		// Ignore 'n exception
		if (result.startsWith("'n ")) {
			result = result.substring(3);
		}

		// Strip non-alpha potion of string
		while (result.length() > 0) {
			char firstChar = result.charAt(0);
			if (((firstChar >= 'a') && (firstChar <= 'z')) ||
					((firstChar >= 'A') && (firstChar <= 'Z'))) {
				break; // Good - at an alpha character
			} else if ((firstChar >= '0') && (firstChar <= '9')) {
				result = "#"; //Hack: hash => number
				break; // Good - at an numeric character
			} else {
				result = result.substring(1); // Skip past everything else
			}
		}
		if (result.length() == 0) {
			result = "other";
		} else {
			result = String.valueOf(result.charAt(0)); // grab first char
		}

		return result;
	}

	//endregion

	private class SongVersionListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tableDatasource.size();
		}

		@Override
		public Object getItem(int position) {
			return tableDatasource.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Three types: header, plain song and custom CPM song.
		 */
		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			return tableDatasource.get(position).viewType;
		}

		/**
		 * Header rows return false here.
		 */
		@Override
		public boolean isEnabled(int position) {
			// Header rows are not selectable. This keeps the item click listener from
			// casting a header's String payload to SongData.
			return getItemViewType(position) != ITEM_VIEW_TYPE_HEADER_Level_1;
		}

		/**
		 * A new row is inflated only when ListView offers no recycled view. Because
		 * getItemViewType is implemented, any recycled view already has the layout for that row's
		 * type.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			// Lazily builds the colour scheme from the activity context if it is still missing.
			if (cs == null) {
				cs = new ColorScheme(theme, context);
			}

			SongSelectionItem rowData;
			rowData = tableDatasource.get(position);

			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				switch (rowData.viewType) {
					case ITEM_VIEW_TYPE_HEADER_Level_1:
						Utils.LogMsg(getClass().toString(), "getView", "infalting opgawe_header_level_1_item");
						row = inflater.inflate(R.layout.opgawe_header_level_1_item, parent, false);
						break;
					case ITEM_VIEW_TYPE_1: {
						Utils.LogMsg(getClass().toString(), "getView", "infalting ITEM_VIEW_TYPE_1");
						row = inflater.inflate(R.layout.opgawe_level_1_item, parent, false);
						break;
					}
					case ITEM_VIEW_TYPE_CPM: {
						Utils.LogMsg(getClass().toString(), "getView", "infalting mythreelinelistitem");
						row = inflater.inflate(R.layout.mythreelinelistitem, parent, false);
						break;
					}
				}
			}

			if (row != null) {
				switch (getItemViewType(position)) {
					case ITEM_VIEW_TYPE_HEADER_Level_1: // Header cell
						return setHeaderCell(position, row, parent, rowData, cs);
					case ITEM_VIEW_TYPE_1:
						return setNormalSongCell(position, row, parent, rowData, cs);
					case ITEM_VIEW_TYPE_CPM: // Custom CPM song cell
						return setCustomCPMSongCell(position, row, parent, rowData, cs);
				}
			}
			return row;
		}

		/**
		 * The row's data is the header key String built in buildCustomCPMDatasource.
		 */
		public View setHeaderCell(final int position, View convertView, final ViewGroup parent,
								  SongSelectionItem rowData, ColorScheme colorScheme) {
			TextView txtKey = (TextView) convertView.findViewById(R.id.text1);
			String headerMsg = (String) rowData.data;
			txtKey.setText(headerMsg);

			convertView.setBackgroundColor(colorScheme.getCellHeaderBGColor());
			txtKey.setTextColor(colorScheme.getCellHeaderFGColor());
			txtKey.setTypeface(null, Typeface.BOLD);

			return convertView;
		}


		public View setNormalSongCell(final int position, View convertView, final ViewGroup parent,
									  SongSelectionItem rowData, ColorScheme colorScheme) {
			TextView txtTitle = (TextView) convertView.findViewById(R.id.text1);

			SongData songData = (SongData) rowData.data;
			String title = songData.songName;
			// FLAM songs get a number prefix, so song 12 named "Lof" shows as "F12: Lof".
			if (songType == Utils.FLAM) {
				title = "F" + String.valueOf(songData.songNumber) + ": " + title;
			}
			txtTitle.setText(title);

			convertView.setBackgroundColor(colorScheme.getContentBGColor());
			txtTitle.setTextColor(colorScheme.getContentFGColor());

			return convertView;
		}

		/**
		 * The field the list is sorted by goes on the first line, and the other two follow in the
		 * order set in each branch.
		 */
		public View setCustomCPMSongCell(final int position, View convertView, final ViewGroup parent,
										 SongSelectionItem rowData, ColorScheme colorScheme) {

			SongData songData = (SongData) rowData.data;
			TextView txtTitle = (TextView) convertView.findViewById(R.id.text1);
			TextView txtSubTitle = (TextView) convertView.findViewById(R.id.text2);
			TextView txtFileName = (TextView) convertView.findViewById(R.id.text3);

			// Only the last path segment is shown, for example "lied.txt" from "/songs/lied.txt".
			String fileName = new File(songData.filePath).getName();

			if (tableSort == TableSort.TABLESORTBYSONGNUM) {
				// Can't do anything
			} else if (tableSort == TableSort.TABLESORTBYFILENAME) {
				txtTitle.setText("Leêrnaam: " + fileName);
				txtSubTitle.setText("Title: " + songData.songName);
				txtFileName.setText("Subtitel: " + songData.subTitle);
			} else if (tableSort == TableSort.TABLESORTBYNAME) {
				txtTitle.setText("Title: " + songData.songName);
				txtSubTitle.setText("Subtitel: " + songData.subTitle);
				txtFileName.setText("Leêrnaam: " + fileName);
			} else if (tableSort == TableSort.TABLESORTBYSUBTITLE) {
				txtTitle.setText("Subtitel: " + songData.subTitle);
				txtSubTitle.setText("Title: " + songData.songName);
				txtFileName.setText("Leêrnaam: " + fileName);
			}

			convertView.setBackgroundColor(colorScheme.getContentBGColor());
			txtTitle.setTextColor(colorScheme.getContentFGColor());
			txtSubTitle.setTextColor(colorScheme.getContentFGColor());
			txtFileName.setTextColor(colorScheme.getContentFGColor());
			return convertView;
		}
	}

	// Save and restore this screen's state
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

		// Restore state members from saved instance
		listView.onRestoreInstanceState(savedInstanceState.getParcelable("listView"));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The list's own state, including its scroll position, is saved under the key "listView",
		// which onRestoreInstanceState reads back.
		savedInstanceState.putParcelable("listView", listView.onSaveInstanceState());
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Called before the menu is shown, so visibility follows the songType of this activity.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hide the sort option unless this is a custom song list
		MenuItem menuItem = menu.findItem(R.id.action_sortlist);
		if (songType != Utils.CUSTOMCPM) { //if not custom song list
			menuItem.setEnabled(false);
			menuItem.setVisible(false);
		} else {
			// For custom lists, the sort item's text is styled for the current theme.
			Utils.enableTextMenuItem(context, menuItem, theme);
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
