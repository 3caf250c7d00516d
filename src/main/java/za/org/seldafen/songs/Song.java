/*
 * Plain data holder for one parsed song: title, subtitle, key, capo, source and its ordered
 * sections, which SongParser fills.
 */
package za.org.seldafen.songs;

import java.util.ArrayList;

public class Song
{
    public String title = "Ongetiteld";
    public String subtitle = "Ongetiteld";
    public String key = "";
    public int capo = -1; // not set
    public String source = "";
    private ArrayList<SongSection> sections;
    
    public Song()
    {
        sections = new ArrayList<SongSection>();
    }
    
    public ArrayList<SongSection> getSections()
    {
        return sections;
    }
   
    public void addSection(SongSection ss)
    {
        sections.add(ss);
    }
}
