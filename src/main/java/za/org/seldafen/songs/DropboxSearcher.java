/*
 * Finds files in a Dropbox account by file name and downloads a file as text, through the Dropbox
 * Core SDK v2. Constructing it starts the Android OAuth2 sign-in with the app key from string
 * resources, but the resulting token is not read here. Callers must pass it to setAccessToken
 * before initiateSearch or getFileContentAsString. initiateSearch fills the public fileNames list
 * page by page, and both methods make network calls and log failures instead of throwing.
 */
package za.org.seldafen.songs;

import android.content.Context;

import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SearchBuilder;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchMode;
import com.dropbox.core.v2.files.SearchResult;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import za.org.seldafen.liedboek.R;
import za.org.seldafen.liedboek.Utils;

public class DropboxSearcher
{
    // fields
    private String accessToken;
    private Context context;
    /**
     * Cleared at the start of each initiateSearch and filled with the display paths of matches; if
     * a page fails, the pages fetched before it stay.
     */
    public ArrayList<String> fileNames = new ArrayList<String>();

    // public methods
    public DropboxSearcher(Context context)
    {
        this.context = context;
        // Opens the Dropbox authorization flow; nothing here waits for it or stores the token it
        // yields.
        com.dropbox.core.android.Auth.startOAuth2Authentication(this.context.getApplicationContext(), this.context.getString(R.string.APP_KEY));
    }

    public void setAccessToken(String token)
    {
        accessToken = token;
    }

    public void initiateSearch(String searchText)
    {
        DbxRequestConfig config = new DbxRequestConfig("Kerkmusiek");
        // A new client is built on every call from the current accessToken.
        com.dropbox.core.v2.DbxClientV2 client = new com.dropbox.core.v2.DbxClientV2(config, accessToken);
        Utils.LogMsg(getClass().toString(), "initiateSearch", "client initialised");
        fileNames.clear();
        searchFiles(client, searchText, 0);
    }
    
    public String getFileContentAsString(String path)
    {
        DbxRequestConfig config = new DbxRequestConfig("dropBoxWrapperTest");
        com.dropbox.core.v2.DbxClientV2 client = new com.dropbox.core.v2.DbxClientV2(config, accessToken);
        
        try
        {
            DbxDownloader<com.dropbox.core.v2.files.FileMetadata> downloader = null;
            downloader = client.files().download(path);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            downloader.download(stream);
            // The whole file is buffered in memory and decoded as UTF-8.
            return new String(stream.toByteArray(), "UTF-8");
        }
        catch (DbxException e)
        {
            Utils.LogMsg(getClass().toString(), "getFileContentAsString", "EXCEPTION: " + e.toString());
        }
        catch(Exception ex)
        {
            Utils.LogMsg(getClass().toString(), "getFileContentAsString", "EXCEPTION: " + ex.toString());
        }
        
        // Every failure returns an empty string, which callers cannot tell apart from an empty
        // file.
        return "";
    }

    // private methods
    private void searchFiles(com.dropbox.core.v2.DbxClientV2 client, String searchText, long offset)
    {
        try
        {
            // An empty path searches from the account root, and FILENAME mode matches names only,
            // not file contents.
            SearchBuilder sb = client.files().searchBuilder("", searchText);
            sb.withMaxResults(100L);
            sb.withStart(offset);
            sb.withMode(SearchMode.FILENAME);
            SearchResult result = sb.start();
            Utils.LogMsg(getClass().toString(), "searchForFiles", "found files");
            for (SearchMatch item : result.getMatches())
            {
                Metadata metadata = item.getMetadata();
                Utils.LogMsg(getClass().toString(), "searchForFiles", "Adding: " + metadata.getPathDisplay());
                fileNames.add(metadata.getPathDisplay());
            }
            // Paging: for example 230 matches fetch pages at offsets 0, 100 and 200, and each page
            // adds one level of recursion.
            offset += result.getMatches().size();
            if (result.getMore())
            {
                searchFiles(client, searchText, offset);
            }
            return;
        }
        catch (DbxException e)
        {
            // A failure on any page stops paging without rethrowing.
            Utils.LogMsg(getClass().toString(), "searchForFiles", e.toString());
        }
        catch(Exception ex)
        {
            Utils.LogMsg(getClass().toString(), "searchForFiles", ex.toString());
        }
    }
}
