/*
 * Holds a named list of SongData and makes it Parcelable so that it can be passed between Android
 * components. writeToParcel writes the name and then the typed song list. The Parcel constructor
 * reads them back in that same order, and CREATOR calls it. A new list starts empty with the
 * default name.
 */
package za.org.seldafen.liedboek;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SonglistDatasource implements Parcelable {
    /**
     * The default name of a list that has not been named yet.
     */
    public static final String UNTITLED = "Ongetiteld";
    public String listName;
    public ArrayList<SongData> songs;
    public SonglistDatasource(){
        songs = new ArrayList<SongData>();
        listName = UNTITLED;
    }
    /**
     * If reading fails, the error is only logged, which can leave songs null or listName unset.
     */
    public SonglistDatasource(Parcel in) {
        try {
            Utils.LogMsg(getClass().toString(), "DataSourceItem", "reading data from parcel");
            // order must match write
            listName = in.readString();
            songs = new ArrayList<SongData>();
            // readTypedList fills the list that is passed in, so songs must be created first.
            // SongData.CREATOR rebuilds each element.
            in.readTypedList(songs, SongData.CREATOR);
            Utils.LogMsg(getClass().toString(), "DataSourceItem", "done reading data from parcel");
        } catch (Exception ex) {
            Utils.LogMsg(getClass().toString(), "SonglistDatasource parcel in", "ERROR:"+ex.getMessage());
        }
    }
    public void addSong(SongData song) {
        songs.add(song);
    }
    @Override
    public int describeContents() {
        // Returning 0 reports that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            Utils.LogMsg(getClass().toString(), "writeToParcel", "writing data to parcel for "+listName);
            // order must match read
            dest.writeString(listName);
            dest.writeTypedList(songs);
            Utils.LogMsg(getClass().toString(), "writeToParcel", "done writing data to parcel");
        } catch (Exception ex) {
            Utils.LogMsg(getClass().toString(), "SonglistDatasource parcel write", "ERROR:"+ex.getMessage());
        }
    }

    /**
     * Android requires this static CREATOR to rebuild the object from a Parcel and to allocate
     * typed arrays.
     */
    public static final Parcelable.Creator<SonglistDatasource> CREATOR = new Parcelable.Creator<SonglistDatasource>() {
        @Override
        public SonglistDatasource createFromParcel(Parcel in) {
            return new SonglistDatasource(in);
        }

        @Override
        public SonglistDatasource[] newArray(int size) {
            return new SonglistDatasource[size];
        }
    };
}
