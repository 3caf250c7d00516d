/*
 * One search result: a song's id, number, name and type, plus a list of key/value hits. It travels
 * between components as a Parcelable. The parcel constructor reads the fields in the exact order
 * writeToParcel writes them: id, number, name, type, then the hit list.
 */
package za.org.seldafen.liedboek;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SearchResultItem implements Parcelable {
    public int SongNum;
    public String SongName;
    public int SongType;
    public int Song_id;
    /**
     * Package-private so same-package code can reach it directly. The default constructor always
     * creates it, but it can come back null from a parcel.
     */
    ArrayList<SearchKeyValuePair> hits;

    public SearchResultItem() {
    	hits = new ArrayList<SearchKeyValuePair>();
    }
    
    /**
     * Reads Song_id before SongNum, matching writeToParcel; swapping the order would silently swap
     * the two ints.
     */
    public SearchResultItem(Parcel in) {
        try {
            Song_id = in.readInt();
            SongNum = in.readInt();
            SongName = in.readString();
            SongType = in.readInt();
            
            // The hits are read with the app's class loader, which knows SearchKeyValuePair. A null
            // list, written for null hits, is only logged.
            hits = in.readArrayList(SearchKeyValuePair.class.getClassLoader());
            if(hits == null) {
                Utils.LogMsg(this.getClass().toString(), "SongData - Parcel", "verses null after in.readearaylist");
            } else {
                Utils.LogMsg(this.getClass().toString(), "SongData - Parcel", "verses contains " + Integer.toString(hits.size()) + " after in.readearaylist");
            }
        } catch (Exception ex) {
            Utils.LogMsg(this.getClass().toString(), "SearchResultItem", ex.getMessage());
            // A half-read item is not handed on as if it were whole.
            throw new BadParcelableException(ex);
        }
    }

    /**
     * Needs a non-null hits list, which holds after the default constructor but not after
     * unparcelling a null list.
     */
    public void addHit(int iKey, String iVal) {
        hits.add(new SearchKeyValuePair(iKey, iVal));
    }

    public ArrayList<SearchKeyValuePair> getHits() {
        return hits;
    }

    public static final Creator<SearchResultItem> CREATOR = new Creator<SearchResultItem>() {
        public SearchResultItem createFromParcel(Parcel in) {
            return new SearchResultItem(in);
        }

        public SearchResultItem[] newArray(int size) {
            return new SearchResultItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Failures are only logged here, while a read failure throws, so a partial write surfaces
        // on the reading side.
        try {
            dest.writeInt(Song_id);
            dest.writeInt(SongNum);
            dest.writeString(SongName);
            dest.writeInt(SongType);
            dest.writeList(hits);
        } catch (Exception ex) {
            Utils.LogMsg(this.getClass().toString(), "writeToParcel", ex.getMessage());
        }
    }
}
