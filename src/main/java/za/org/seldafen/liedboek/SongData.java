/*
 * Carries one song's type, number, id, name, subtitle, file path and chosen verse numbers, and can
 * be written to and rebuilt from a Parcel. Verses are added one at a time and can be read back as
 * a list or as a display string.
 */
package za.org.seldafen.liedboek;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SongData implements Parcelable{

    public int songType;
    public int songNumber;
    public int song_id;
    public String songName;
    public String subTitle;
    public String filePath;
    private ArrayList<Integer> verses;

    /**
     * Subtitle and path start empty and the verse list starts empty, so getVersesAsString returns
     * "" until a verse is added.
     */
    public SongData(int songType, int song_num, int song_id, String song_name) {
        this.songType = songType;
        this.songNumber = song_num;
        this.song_id = song_id;
        this.songName = song_name;
        this.subTitle = "";
        this.filePath = "";
        this.verses = new ArrayList<Integer>();
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; any exception stops
     * reading and leaves the remaining fields at their defaults.
     */
    public SongData(Parcel input) {
        try {
            songNumber = input.readInt();
            songName = input.readString();
            songType = input.readInt();
            song_id = input.readInt();
            subTitle = input.readString();
            filePath = input.readString();
            verses = input.readArrayList(null);
            if (verses == null) Utils.LogMsg(getClass().toString(), "SongData - Parcel", "verses null after in.readearaylist");
            else Utils.LogMsg(getClass().toString(), "SongData - Parcel", "verses contains " + Integer.toString(verses.size()) + " after in.readearaylist");
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Verses are kept in the order added and duplicates are allowed.
     */
    public void addVerseWithNumber(int vers) {
        Utils.LogMsg(getClass().toString(), "addVerseWithNumber", "added verse " + Integer.toString(vers) + " to verses");
        verses.add(vers);
        Utils.LogMsg(getClass().toString(), "addVerseWithNumber", "verses count =" + Integer.toString(verses.size()));

    }

    /**
     * Returns the live list, so changes made by callers alter this song.
     */
    public ArrayList<Integer> getVersesAsArray() {
        return verses;
    }

    /**
     * For [] it returns "", for [3] "Vers: 3", and for [1, 2] "Verse:  1, 2", with a comma between
     * numbers but none after the last.
     */
    public String getVersesAsString() {
        if (verses.size() == 0) {
            return "";
        } else if (verses.size() == 1 ){
            return  "Vers: " + verses.get(0).toString();
        }
        String versesString = "Verse: ";
        for(int i = 0; i < verses.size(); i++) {
            versesString = versesString + " " + verses.get(i).toString();
            if(i < verses.size() -1) {
                versesString = versesString + ",";
            }
        }

        return versesString;
    }


    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * Write order defines the parcel layout that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            out.writeInt(songNumber);
            out.writeString(songName);
            out.writeInt(songType);
            out.writeInt(song_id);
            out.writeString(subTitle);
            out.writeString(filePath);
            out.writeList(verses);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Required by Parcelable so that SongData can be rebuilt from a Parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SongData> CREATOR = new Parcelable.Creator<SongData>() {
        @Override
        public SongData createFromParcel(Parcel in) {
            return new SongData(in);
        }

        @Override
        public SongData[] newArray(int size) {
            return new SongData[size];
        }
    };
}
