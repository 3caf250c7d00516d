/*
 * Parses song text line by line into a Song. Title, subtitle and key directives set song fields,
 * and a small set of directives closes the current section when it has content. Other known
 * directives and all plain lines are added to the current section, while unknown directives are
 * dropped. Directive names and values are extracted with regular expressions that accept both
 * "{name: value}" and "{meta: name value}". Until a key is known, the first matching bracketed
 * chord of each lyric line is tried as the key.
 */
package za.org.seldafen.songs;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.org.seldafen.liedboek.Utils;

public class SongParser
{
    // fields
    private ArrayList<String> directives = new ArrayList<String>();
    
    // public methods
    public SongParser()
    {
        populateDirectives();
    }
   
    public Song parseSong(String s, String src)
    {
        Song song = new Song();
        song.source = src;
        SongSection ss = new SongSection();
        // Splits on LF or CRLF; String.split drops trailing empty lines.
        String[] ary = s.split("\\r?\\n"); // split by line
        Utils.LogMsg(getClass().toString(), "parse", "song has " + String.valueOf(ary.length) + " lines");
        
        for(String line : ary)
        {
            line = line.trim();
            if(line.startsWith("{"))
            {
                String name = parseDirectiveName(line);
                // Unknown names are dropped, and so is a directive without a colon such as
                // "{soc}", since parseDirectiveName returns an empty name for it.
                if(isKnownDirective(name) == false)
                {
                    continue;
                }
                // A section start closes the current section only if it has content. Otherwise the
                // directive line joins the existing section, so two starts in a row share one
                // section.
                if(isSectionStart(name))
                {
                    // first check if we have stuff in our secion.. if so save it in our song
                    if(ss.hasContent)
                    {
                       song.addSection(ss);
                       ss = new SongSection(); // create new section 
                    }
                }
                // Title, subtitle and key directives are consumed here and never stored as section
                // lines.
                if(name.equals("t") || name.equals("title"))
                {
                   song.title = parseDirectiveValue(line); 
                   continue;
                }
                if(name.equals("st") || name.equals("subtitle"))
                {
                   song.subtitle = parseDirectiveValue(line); 
                   continue;
                }
                if(name.equals("key"))
                {
                    song.key = parseDirectiveValue(line);
                    continue;
                }
                // add the line to our section
                ss.addLine(line);
            }
            else
            {
                // we got a lyric
                ss.addLine(line);
                // Guessing stops once a key is found, but a later key directive still overwrites
                // it.
                if(song.key.length() == 0)
                {
                    // try to extract the key from this line
                    song.key = parseKey(line);
                }
            }
        }
        
        // check for leftovers
        if(ss.getLines().size() > 0)  song.addSection(ss);
        if(song.getSections().size() > 0) return song;
        // Null only when every line was consumed or dropped, e.g. text holding just "{title: X}".
        // An empty string still yields one section holding one blank line.
        return null;
    }
    
    public String parseDirectiveName(String line)
    {
        String result = "";
        line = line.trim();
        
        // Example: "{meta: title Amazing Grace}" gives "title". Whitespace must follow the name,
        // so "{meta: title}" falls through to the next pattern, which gives "meta".
        Pattern pattern = Pattern.compile("\\{\\s*meta\\s*:\\s*(.+?)\\s.*");
        Matcher matcher = pattern.matcher(line);
        if(matcher.matches())
        {
            Utils.LogMsg(getClass().toString(), "parseDirectiveName", "meta regex matched");
            result = matcher.group(1);
            return result;
        }
        // Example: "{c: Refrein}" gives "c".
        pattern = Pattern.compile("\\{\\s*(.+?)\\s*:.*");
        matcher = pattern.matcher(line);
        if(matcher.matches())
        {
            Utils.LogMsg(getClass().toString(), "parseDirectiveName", "second regex matched");
            result = matcher.group(1);
            return result;
        }
        Utils.LogMsg(getClass().toString(), "parseDirectiveName", "NO regex matched");
        return result;
    }
    
    public String parseDirectiveValue(String line)
    {
        String result = "";
        line = line.trim();
        
        // Example: "{meta: title Amazing Grace}" gives "Amazing Grace", the text after the first
        // whitespace following the name.
        Pattern pattern = Pattern.compile(".*meta\\s*:\\s*.+?\\s(.+?)\\s*\\}");
        Matcher matcher = pattern.matcher(line);
        if(matcher.matches())
        {
            Utils.LogMsg(getClass().toString(), "parseDirectiveValue", "meta regex matched");
            result = matcher.group(1);
            return result.trim();
        }
        // The greedy prefix reaches the last colon, so "{c: Tempo: 3/4}" gives "3/4".
        pattern = Pattern.compile(".*:\\s*(.+?)\\s*\\}");
        matcher = pattern.matcher(line);
        if(matcher.matches())
        {
            Utils.LogMsg(getClass().toString(), "parseDirectiveValue", "second regex matched");
            result = matcher.group(1);
            return result.trim();
        }
        Utils.LogMsg(getClass().toString(), "parseDirectiveValue", "NO regex matched");
        return result.trim();
    }
    
    public String parseKey(String line)
    {
        // try extract key
        Pattern pattern = Pattern.compile(".*?\\[(([CDEFGAB]#\\d?)|([CDEFGAB]#)|([CDEFGAB]b+)|([CDEFGAB]\\**))m?\\].*");
        Matcher matcher = pattern.matcher(line);
        if(matcher.matches())
        {
            String key = matcher.group(1);
            Utils.LogMsg(getClass().toString(), "parseKey", "Key \"" + key + "\" set from line: " + line);
            return key;
        }
        return "";
    }

    // private methods
    
    private void populateDirectives()
    {
        // Order does not matter, because lookup is a linear scan for an exact match.
        directives.add("t");
        directives.add("title");
        directives.add("st");
        directives.add("subtitle");
        directives.add("key");
        directives.add("c");
        directives.add("comment");
        directives.add("ci");
        directives.add("comment_italic");
        directives.add("cb");
        directives.add("comment_box");
        directives.add("chorus");
        directives.add("soc");
        directives.add("start_of_chorus");
        directives.add("eoc");
        directives.add("end_of_chorus");
        directives.add("start_of_verse");
        directives.add("end_of_verse");
        directives.add("sot");
        directives.add("start_of_tab");
        directives.add("eot");
        directives.add("end_of_tab");
        directives.add("sob");
        directives.add("start_of_bridge");
        directives.add("eob");
        directives.add("end_of_bridge");
        directives.add("start_of_grid");
        directives.add("end_of_grid");
        directives.add("np");
        directives.add("new_page");
        directives.add("npp");
        directives.add("new_physical_page");
        directives.add("cb");
        directives.add("column_break");
        directives.add("col");
        directives.add("columns");
        directives.add("start_of_block");
        directives.add("end_of_block");
        directives.add("sob");
        directives.add("eob");
        directives.add("start_song_info");
        directives.add("end_song_info");
    }
    
    /**
     * Only these six names open a new section; chorus, tab and bridge markers stay inside the
     * current one.
     */
    private Boolean isSectionStart(String name)
    {
        if(name.equals("start_of_verse")) return true;
        if(name.equals("start_song_info")) return true;
        if(name.equals("new_page")) return true; 
        if(name.equals("np")) return true; 
        if(name.equals("new_physical_page")) return true; 
        if(name.equals("npp")) return true; 
        return false;
    }
    private Boolean isKnownDirective(String name)
    {
        Boolean result = false;
        for (String item : directives) 
        {
            if(name.equals(item))
            {
                result = true;
                break;
            }
        }
        return result;
    } 
}
