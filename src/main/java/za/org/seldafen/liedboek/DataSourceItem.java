/*
 * Holds one song-verse entry (number, type, name, verse, id and two key strings) plus a
 * DatasourceItemType tag, and passes it between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor must keep the same field order; a failed read yields an EXCEPTIONITEM
 * with default values instead of throwing.
 */
package za.org.seldafen.liedboek;

import android.os.Parcel;
import android.os.Parcelable;

public class DataSourceItem implements Parcelable {
    public int songNum;
    public int songType;
    public String songName;
    public int verseNum;
    public int song_id;

    public enum DatasourceItemType {
        SONG, INTER_SONG_PLACEHOLDER, LIED_EXCLUDED, EXCEPTIONITEM
    }

    public DatasourceItemType type;
    public String originalKey;
    public String currentKey;

    public DataSourceItem(DatasourceItemType valueSetType) {
        super();
        // -1 marks an unset number; getTitle checks songNum and verseNum for it.
        songNum = -1;
        songType = -1;
        songName = "";
        verseNum = -1;
        song_id = -1;
        type = valueSetType;
        originalKey = "";
        currentKey = "";
    }

    public DataSourceItem(Parcel in) {
        try {
            // Reads in exactly the order writeToParcel writes: songNum, songName, songType,
            // song_id, verseNum, type name, originalKey, currentKey.
            songNum = in.readInt();
            songName = in.readString();
            songType = in.readInt();
            song_id = in.readInt();
            verseNum = in.readInt();
            String typeName = in.readString();

            // A null or empty name defaults to SONG; an unknown name makes valueOf throw, which
            // lands in the catch below.
            if ( (typeName != null) && !typeName.isEmpty()) {
                type = DatasourceItemType.valueOf(typeName);
            }
            else {
                type = DatasourceItemType.SONG;
            }
            originalKey = in.readString();
            currentKey = in.readString();
        }
        catch (Exception ex) {
            // Resets every field, including those already read, so a half-read item is never
            // returned.
            songNum = -1;
            songType = -1;
            songName = "";
            verseNum = -1;
            song_id = -1;
            type = DatasourceItemType.EXCEPTIONITEM;
            originalKey = "";
            currentKey = "";
        }
    }

    public String getTitle() {
        // Example: songName "Lied" with verseNum 2 gives "Lied vers 2"; either number at -1 gives
        // "".
        if ( (songNum == -1) || (verseNum == -1) ) {
            return "";
        }
        return songName + " vers " + String.valueOf(verseNum);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        try {
            parcel.writeInt(songNum);
            parcel.writeString(songName);
            parcel.writeInt(songType);
            parcel.writeInt(song_id);
            parcel.writeInt(verseNum);
            // Writes the enum name so the reading constructor can rebuild it with valueOf.
            parcel.writeString(type.toString());
            parcel.writeString(originalKey);
            parcel.writeString(currentKey);
        }
        catch (Exception ex) {

        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final static Creator<DataSourceItem> CREATOR = new Creator<DataSourceItem>() {
        @Override
        public DataSourceItem createFromParcel(Parcel in) {
            try {
                return new DataSourceItem(in);
            } catch (Exception ex) {
                // Fallback if construction itself throws: a default-valued EXCEPTIONITEM.
                return new DataSourceItem(DatasourceItemType.EXCEPTIONITEM);
            }
        }

        @Override
        public DataSourceItem[] newArray(int i) {
            return new DataSourceItem[i];
        }
    };
}
