/*
 * Holds one section's raw lines plus a search copy of its text lines. addLine keeps every line as
 * given. Non-blank lines that are not directives and do not start with "Intro" mark the section as
 * having content and also get a search line with bracketed chords removed and whitespace
 * collapsed.
 */
package za.org.seldafen.songs;

import java.util.ArrayList;

import za.org.seldafen.liedboek.Utils;

public class SongSection
{
    // fields
    private ArrayList<String> lines = new ArrayList<String>();
    private ArrayList<String> searchLines = new ArrayList<String>();
    
    /**
     * SongParser reads this to decide whether a section-start directive closes the section.
     */
    public Boolean hasContent = false;
    
    // public methods
    public SongSection()
    {
    }
    
    public ArrayList<String> getSearchLines()
    {
        return searchLines;
    }
    
    public void addLine(String line)
    {
        lines.add(line);
        line = line.trim();
        // The "Intro" test is a case-sensitive prefix match, so "Introduction" is excluded as
        // well.
        if (line.length() > 0 && line.startsWith("{") == false 
                && line.startsWith("Intro") == false)
        {
            hasContent = true;
            addSearchLine(line);
        }
    }
    
    public ArrayList<String> getLines()
    {
        return lines;
    }
    
    public void addSearchLine(String line)
    {
        Utils.LogMsg(getClass().toString(), "addSearchLine", "line=\"" + line + "\"");

        // The non-greedy match removes each bracket separately: "[G]Amazing  [D]grace " becomes
        // "Amazing  grace ", and the next step gives "Amazing grace".
        String tmp = line.replaceAll("\\[.*?\\]", "");

        Utils.LogMsg(getClass().toString(), "addSearchLine", "after first replace line=\"" + tmp + "\"");
        
        String searchLine = tmp.replaceAll("\\s+", " ").trim();

        Utils.LogMsg(getClass().toString(), "addSearchLine", "searchLine=\"" + searchLine + "\"");

        searchLines.add(searchLine);
    }
}
