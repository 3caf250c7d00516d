/*
 * Holds a song's verses in the order they are added.
 */
package za.org.seldafen.liedboek;

import java.util.ArrayList;

public class SongItem {

    ArrayList<VerseItem> verses;

    public SongItem() {
        verses =  new ArrayList<VerseItem>();
    }

    public void addVerse(VerseItem vs){
        verses.add(vs);
    }

    public ArrayList<VerseItem> getVerses() {
        return verses;
    }

}
