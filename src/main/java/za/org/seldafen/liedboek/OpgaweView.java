/*
 * Shows a fixed list of section headings and entries in a themed ListView. The constructor
 * inflates the layout and attaches a private adapter over the static OBJECTS array, then colours
 * the views. applyThemeLocal rebuilds the colours from the theme field, so callers change theme
 * first and then call it. Heading rows cannot be selected and get their own colours and bold text.
 */
package za.org.seldafen.liedboek;

import static za.org.seldafen.liedboek.Utils.LogMsg;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Display a bunch of section headings
 */
public class OpgaweView extends LinearLayout
	{

  /**
   * These values double as adapter view types, so they must stay within 0 to getViewTypeCount()-1
   * for ListView recycling.
   */
  private static final int ITEM_VIEW_TYPE_HEADER_Level_1 = 0;
  private static final int ITEM_VIEW_TYPE_Level_1 = 1;
  private static final int ITEM_VIEW_TYPE_HEADER_Level_2 = 2;
  private static final int ITEM_VIEW_TYPE_Level_2 = 3;
  /**
   * Array order is display order; each heading's entries follow it, and adapter positions and item
   * ids are indexes into this array.
   */
  public static final Object[] OBJECTS = new Object[] { new OpgaweItem("Liedkeuse",ITEM_VIEW_TYPE_HEADER_Level_1),
                                                        new OpgaweItem("Liedere",ITEM_VIEW_TYPE_Level_1),
                                                        new OpgaweItem("Sanglyste",ITEM_VIEW_TYPE_Level_1),
                                                        new OpgaweItem("Soek",ITEM_VIEW_TYPE_HEADER_Level_1),
  		                                                  new OpgaweItem("Soek deur Liedere",ITEM_VIEW_TYPE_Level_1),
                                                        new OpgaweItem("Hulpmiddels",ITEM_VIEW_TYPE_HEADER_Level_1),
                                                        new OpgaweItem("Formuliere",ITEM_VIEW_TYPE_Level_1),
                                                        new OpgaweItem("Belydenisskrifte",ITEM_VIEW_TYPE_Level_1),
                                                        new OpgaweItem("Ander", ITEM_VIEW_TYPE_HEADER_Level_1),
                                                        new OpgaweItem("Verstellings", ITEM_VIEW_TYPE_Level_1),
                                                        new OpgaweItem("Meer inligting", ITEM_VIEW_TYPE_Level_1),
                                                        };

  Context mContext;
  public MainViewActivity.Themes theme;
  ListView listView;
  ColorScheme cs;
  private OpgaweAdapter adapter;

  /**
   * Inflates the section list and applies the given theme.
   *
   * @param context
   * @param theTheme
   */
  public OpgaweView(Context context, MainViewActivity.Themes theTheme) {
    super(context);
    this.mContext=context;
    this.theme = theTheme;
    LogMsg(this.getClass().toString(), "OpgaweView", "initialised, inflating view");

    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.viewpager_opgawe_view,this,true);

    // get the ListView form the inflated view
    listView = (ListView) findViewById(R.id.lv_opgawe);

    // Without the list view, the constructor stops before the adapter and colours are set up.
    if (listView==null){LogMsg(this.getClass().toString(), "OpgaweView", "listView was null");return;}
    // set up the adapter
    adapter=new OpgaweAdapter();
    listView.setAdapter(adapter);

    applyThemeLocal();
  }

  /**
   * Needs the list view and adapter from the constructor. Builds a new ColorScheme from the
   * current theme, then notifyDataSetChanged reruns getView so visible rows take the new colours.
   */
  public void applyThemeLocal()
    {
    if (cs!=null){cs = null;}
    cs = new ColorScheme(theme, mContext);
    findViewById(R.id.container).setBackgroundColor(cs.getContentBGColor());
    listView.setDivider(new ColorDrawable (cs.getTableViewSeperatorColor()));
    listView.setDividerHeight(1);
    adapter.notifyDataSetChanged();
    }

  // local adpater
  private class OpgaweAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return OBJECTS.length;
    }

    @Override
    public Object getItem(int position) {
      return OBJECTS[position];
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getItemViewType(int position) {
      return ((OpgaweItem)OBJECTS[position]).viewType;
    }

    /**
     * Heading rows return false, so the ListView does not let them be clicked.
     */
    @Override
    public boolean isEnabled(int position) {
      final int type = getItemViewType(position);
      return (type != ITEM_VIEW_TYPE_HEADER_Level_1 && type != ITEM_VIEW_TYPE_HEADER_Level_2);
    }

    /**
     * Matches the four row-type constants; ListView keeps a separate pool of recycled views per
     * type.
     */
    @Override
    public int getViewTypeCount() {
      return 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (cs==null) cs = new ColorScheme(theme,mContext);

      OpgaweItem item = (OpgaweItem) getItem(position);
      View view = convertView;

      // ListView only passes back a convertView of the same view type, so a reused view already
      // has the right layout and only new rows are inflated.
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (item.viewType) {
          case ITEM_VIEW_TYPE_HEADER_Level_1:
            view = inflater.inflate(R.layout.opgawe_header_level_1_item, parent, false);
            break;
          case ITEM_VIEW_TYPE_Level_1:
            view = inflater.inflate(R.layout.opgawe_level_1_item, parent, false);
            break;

          case ITEM_VIEW_TYPE_HEADER_Level_2:
            view = inflater.inflate(R.layout.opgawe_header_level_2_item, parent, false);
            break;

          case ITEM_VIEW_TYPE_Level_2:
            view = inflater.inflate(R.layout.opgawe_level_2_item, parent, false);
            break;
        }
      }
      if (view!=null)
      {
        view.setBackgroundColor(cs.getContentBGColor());
        TextView text = (TextView) view.findViewById(R.id.text1);
        text.setText(item.label);
        text.setTextColor(cs.getContentFGColor());
        // Headings override the colours just set. Bold is only applied here, which works because
        // heading and entry rows never share recycled views.
        if (item.viewType == ITEM_VIEW_TYPE_HEADER_Level_1)
        {
          view.setBackgroundColor(cs.getCellHeaderBGColor());
          text.setTextColor(cs.getCellHeaderFGColor());
          text.setTypeface(null,Typeface.BOLD);
        }
      }
      return view;
    }

  }

	}
