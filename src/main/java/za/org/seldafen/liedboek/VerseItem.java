/*
 * Holds one verse: its number and its text lines, in the order addLine received them.
 */
package za.org.seldafen.liedboek;

import java.util.ArrayList;

public class VerseItem {
    public int VerseNum;
    ArrayList<String> lines;

    public VerseItem(){
        lines = new ArrayList<String>();
    }

    public void addLine(String line){
        lines.add(line);
    }

    public ArrayList<String> getLines(){
        return lines;
    }
}
