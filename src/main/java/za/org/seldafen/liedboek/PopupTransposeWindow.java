/*
 * Shows a popup list of thirteen keys, from six steps below a song's original key to six above,
 * and reports the one the user picks. The constructor inflates the layout, draws a rounded border
 * and builds the key list with initKeys. It then attaches the adapter and sizes the list to its
 * widest row. A click stores the key in currentKey, moves the tick, and passes the key with songID
 * to the listener; dismissing the popup also calls the listener.
 */
package za.org.seldafen.liedboek;

import static za.org.seldafen.liedboek.Utils.LogMsg;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * key transpose popup on cell
 */
public class PopupTransposeWindow extends PopupWindow
	{
	public static final String PREFS_NAME = "SettingsFile";
	WindowManager.LayoutParams lp;
	String originalKey; //do not use unless no current key
  String currentKey; //the current key we are transposed to
	Context context;
	ColorScheme cs;
	KeysAdapater adapater;
  ListView transposeList;
	private ArrayList<String> keys;
  private CircularArrayList<String> keysList;
  MainViewActivity.Themes theme;
  int songID;

	/** interact with the app */
	private TransposePopupListener listener;

	/** do something when popup is dismissed */
	PopupWindow.OnDismissListener PopupDismissListener = new PopupWindow.OnDismissListener()
	{
		@Override
		public void onDismiss() {
			listener.transposePopupDismissed();
		}
	};


	/** constructor */
	public PopupTransposeWindow(Context context, TransposePopupListener listener, MainViewActivity.Themes theme, String originalKey, String currentKey, int songID) {
		this.context=context;
		this.originalKey = originalKey; //the originalKey song key before any transpose was done
    this.currentKey=currentKey; //the song key transposed to so far
    this.theme=theme;
    this.songID=songID; //uniquely identifies the song

		this.listener=listener;

		// inflate layout
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup parent = null;

		LogMsg(this.getClass().toString(), "PopupTransposeWindow", "setting layout");
		View popupView = inflater.inflate(R.layout.layout_popup_transpose, parent);
		setContentView(popupView);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);

    View mainview=getContentView();
    cs = new ColorScheme(theme,context);
    mainview.findViewById(R.id.container);
		addBorder(mainview);

		setOnDismissListener(PopupDismissListener);

    transposeList=(ListView) mainview.findViewById(R.id.lv_transpose);

    // item click
    transposeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	        // Positions index straight into keys. The popup stays open, so each pick notifies the
	        // listener.
	        String newKey=keys.get(pos);
          setNewKey(newKey);
          LogMsg(getClass().toString(), "setOnItemClickListener", "selected new key="+newKey);
          listener.updateKey(newKey,songID);
		      	}
      });

    // Must run before the adapter is created, since its count and rows read keys.
    initKeys();

    applyThemeLocal();
    adapater=new KeysAdapater();
    transposeList.setAdapter(adapater);
    //size the widget
    ViewGroup.LayoutParams prms = transposeList.getLayoutParams();
    // Adds 5% to the widest measured row; for example, 200 px gives a list width of 210 px.
    prms.width=(int) ((double)getWidestView(context,adapater)*1.05);

		}


	/** add border */
	private void addBorder(View mainview)
		{
		if (cs==null) cs = new ColorScheme(theme,context);
		getContentView().setBackgroundColor(cs.getContentBGColor());
		GradientDrawable border = new GradientDrawable();
		border.setColor(cs.getContentBGColor());
		border.setCornerRadius(10);
		border.setStroke(2,cs.getContentFGColor());
		// The rounded border drawable replaces the plain colour set on the same view just above.
		mainview.setBackground(border);
		}

	/** apply the theme colours to the key list */
	private void applyThemeLocal()
		{
		if (cs==null)
			{
			cs = new ColorScheme(theme,context);
			}
		transposeList.setDivider(new ColorDrawable(cs.getTableViewSeperatorColor()));
		transposeList.setDividerHeight(1);
		}

	/** get the widest item in the view */
	public static int getWidestView(Context cx, Adapter adapter)
		{

			int maxWidth = 0;
			View view = null;
			FrameLayout fakeParent = new FrameLayout(cx);
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {

				view = adapter.getView(i, view, fakeParent);
				view.measure(0, 0);
				if (view.getMeasuredWidth() > maxWidth)
					maxWidth = view.getMeasuredWidth();
			}
			return maxWidth;
		}

  /**
   * init key list
   * */
  private void initKeys()
  {
    keysList = new CircularArrayList<String>();
    keysList.add("C");
    keysList.add("C#");
    keysList.add("D");
    keysList.add("Eb");
    keysList.add("E");
    keysList.add("F");
    keysList.add("F#");
    keysList.add("G");
    keysList.add("Ab");
    keysList.add("A");
    keysList.add("Bb");
    keysList.add("B");
    int originalKeyIdx=keysList.indexOf(originalKey);

    LogMsg(getClass().toString(), "initKeys", "offset="+String.valueOf(originalKeyIdx));
    //now set up the list of keys to display based on the start key
    keys=new ArrayList<String>();

    // idx runs from originalKeyIdx-6 to originalKeyIdx+6 and goes straight to keysList.get; for
    // example, original D (index 2) gives -4 through 8. Entry 6 is the original key itself.
    for (int nullkey=0;nullkey<13;nullkey++) //six keys below to six keys above the original key
      {
      int idx=originalKeyIdx+nullkey-6;
      String key=keysList.get(idx);
      keys.add(key);
      }
  }

  /**
   * request new key to transpose to
   * */
  private void setNewKey(String key)
  {
    // Only the tick and bold text move; the list of keys stays the same.
    currentKey=key;
    adapater.notifyDataSetChanged();
  }

   /** the view keysAdapater */
  private class KeysAdapater extends BaseAdapter {

    @Override
    public int getCount() {
      return keys.size();
    }

    @Override
    public Object getItem(int position) {
      return keys.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getItemViewType(int position) {
      return 0;
    }

    @Override
    public boolean isEnabled(int position) {
      return true;
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (cs==null) cs = new ColorScheme(theme,context);
 
      String key = keys.get(position);
      View view = convertView;

      if (convertView == null) {
        LayoutInflater  inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.mysinglelinelistitemwithtick, parent, false);
      }
      if (view!=null)
      {
        TextView text = (TextView) view.findViewById(R.id.text1);
        // Position 6 is the original key, so diff runs from -6 to +6; with original D, position 8
        // shows "+2    E". Zero and negative values print without a plus sign.
        int diff = position - 6;
        String strDiff = String.valueOf(diff);
				if (diff > 0)
					strDiff = "+" + strDiff;
				strDiff+="    ";
        strDiff += key;
        if (key.equals(originalKey)) strDiff += "  (oorspronklik)";
        text.setText(strDiff);
        ImageView tick = (ImageView) view.findViewById(R.id.tick);
        // The tick and bold face are set or cleared on every call because recycled rows can come
        // from other keys.
        if (key.equals(currentKey))
          {
          Utils.styleImageViewForTheme(context, tick, theme);
          tick.setVisibility(View.VISIBLE);
          text.setTypeface(null, Typeface.BOLD);
          }
        else
          {
          tick.setVisibility(View.INVISIBLE);
          text.setTypeface(null, Typeface.NORMAL);
          }
  			view.setBackgroundColor(cs.getContentBGColor());
        text.setTextColor(cs.getContentFGColor());
        }
      return view;
      }
    }

	}
