package za.org.seldafen.songs;

import android.content.Context;

import com.dropbox.core.e.g.o;
import com.dropbox.core.e.g.r;
import com.dropbox.core.e.g.u;
import com.dropbox.core.e.g.w;
import com.dropbox.core.e.g.x;
import com.dropbox.core.g;
import com.dropbox.core.h;
import com.dropbox.core.j;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import za.org.seldafen.liedboek.R;
import za.org.seldafen.liedboek.Utils;

public class DropboxSearcher
{
    // fields
    private String accessToken;
    private Context context;
    public ArrayList<String> fileNames = new ArrayList<String>();

    // public methods
    public DropboxSearcher(Context context)
    {
        this.context = context;
        com.dropbox.core.android.a_2.a(this.context.getApplicationContext(), this.context.getString(R.string.APP_KEY));
    }

    public void setAccessToken(String token)
    {
        accessToken = token;
    }

    /**
     * setAccessToken must be called first, because the token goes straight into the client.
     */
    public void initiateSearch(String searchText)
    {
        j config = new j("Kerkmusiek");
        com.dropbox.core.e.a_2 client = new com.dropbox.core.e.a_2(config, accessToken);
        Utils.LogMsg(getClass().toString(), "initiateSearch", "client initialised");
        // Results replace those of any earlier search.
        fileNames.clear();
        searchFiles(client, searchText, 1);
    }
    
    public String getFileContentAsString(String path)
    {
        j config = new j("dropBoxWrapperTest");
        com.dropbox.core.e.a_2 client = new com.dropbox.core.e.a_2(config, accessToken);
        
        try
        {
            g<com.dropbox.core.e.g.g> gup = null;
            gup = client.a().a(path);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            gup.a(stream);
            // The whole file is held in memory; invalid UTF-8 bytes become replacement characters.
            String str = new String(stream.toByteArray(), "UTF-8");
            return str;
        }
        catch (h e)
        {
            Utils.LogMsg(getClass().toString(), "getFileContentAsString", "EXCEPTION: " + e.toString());
        }
        catch(Exception ex)
        {
            Utils.LogMsg(getClass().toString(), "getFileContentAsString", "EXCEPTION: " + ex.toString());
        }
        
        // "" on any failure, so callers cannot tell an error from an empty file.
        return "";
    }

    // private methods
    private void searchFiles(com.dropbox.core.e.a_2 client, String searchText, long offset)
    {
        // Any exception ends the search after logging, and fileNames keeps the entries from
        // batches already read.
        try
        {
            r sb = client.a().a("", searchText);
            sb.b(100L);
            sb.a(offset);
            sb.a(w.FILENAME);
            x result = sb.a();
            Utils.LogMsg(getClass().toString(), "searchForFiles", "found files");
            for (u item : result.a())
            {
                o metadata = item.a();
                Utils.LogMsg(getClass().toString(), "searchForFiles", "Adding: " + metadata.a());
                fileNames.add(metadata.a());
            }
            // The offset advances by the size of this batch. Each further batch is a nested call,
            // so recursion depth grows with the batch count.
            offset += result.a().size();
            if (result.b())
            {
                searchFiles(client, searchText, offset);
            }
            return;
        }
        catch (h e)
        {
            Utils.LogMsg(getClass().toString(), "searchForFiles", e.toString());
        }
        catch(Exception ex)
        {
            Utils.LogMsg(getClass().toString(), "searchForFiles", ex.toString());
        }
    }
}
