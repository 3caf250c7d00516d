/*
 * Converts a song list between a SonglistDatasource and XML text, in both directions, using one
 * layout: a SongList root with listName and version, song elements with SongID, SongNumber,
 * SongType and SongName attributes, and one child per verse holding its number as text.
 * SONGLIST_VERSION links the two directions, because the writer stamps it and the reader rejects
 * anything above it. The reader shows an alert through the given Context and returns null on
 * failure, while the writer only logs.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public class XMLSonglistHelper {

	/**
	 * format version written into every exported list, and the highest version the reader accepts.
	 */
	private static int SONGLIST_VERSION = 1;
	
	/**
	 * parses version as an integer and accepts it when not above SONGLIST_VERSION, so "1" passes
	 * and "2" fails; a non-numeric value also fails, which the caller reports as a list meant for
	 * a newer app.
	 */
	private static boolean checkVersion(String version){
		try{
			int list_ver;
			list_ver = Integer.parseInt(version);
			if (list_ver <= SONGLIST_VERSION)
				return true;
			else return false;			
		}
		catch (Exception e){
			return false;
		}
	}
	
	/**
	 * a missing attribute or a non-numeric field throws inside the try and ends as the
	 * invalid-format alert with a null result.
	 */
	public static SonglistDatasource processXMLSonglist(Context context, String strXML){
		
		Utils.LogMsg("XMLSonglistHelper", "processXMLSonglist", "Entered");
		SonglistDatasource mList = null;		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try{
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(strXML));
			Document doc = db.parse(is); 			
			NodeList nl = doc.getElementsByTagName("SongList"); 
			// only the first SongList element is used; item returns null when there is none.
			Node list = nl.item(0);
			if (list == null){
				Utils.LogMsg("XMLSonglistHelper", "processXMLSonglist", "SongList Node not found");
				Utils.showAlert(context, "Kennisgewing", "Die gekose le\u00ear kon nie gevind word nie.");
				return null;
			}
			else{
				mList = new SonglistDatasource();
				NamedNodeMap attMap;
				attMap = list.getAttributes();
				mList.listName = attMap.getNamedItem("listName").getNodeValue();
				
				// version is checked before any song is read, so a rejected list adds nothing.
				if (!checkVersion(attMap.getNamedItem("version").getNodeValue())){
					Utils.showAlert(context, "Kennisgewing", "Die sanglys wat u probeer laai is bedoel vir 'n nuwer weergawe van die Liedboek applikasie. Laai asb. die nuutste weergawe van die applikasie en probeer weer.");
					return null;
				}
				Utils.LogMsg("XMLSonglistHelper", "processXMLSonglist", "listName=" + mList.listName);
				Utils.LogMsg("XMLSonglistHelper", "processXMLSonglist", "list Version = " + attMap.getNamedItem("version").getNodeValue());
				
				// songs are collected from the whole document in document order, not only from
				// under the first SongList.
				NodeList songs = doc.getElementsByTagName("song");
				for(int i=0; i< songs.getLength(); i++){
					Node song = songs.item(i);
					attMap = song.getAttributes();
					String songName = attMap.getNamedItem("SongName").getNodeValue();
					Utils.LogMsg("XMLSonglistHelper", "processXMLSonglist", "parsing song=" + songName);
					int songID = Integer.parseInt(attMap.getNamedItem("SongID").getNodeValue());
					Utils.LogMsg("XMLSonglistHelper", "processXMLSonglist", "songID=" + String.valueOf(songID));
					int songNumber = Integer.parseInt(attMap.getNamedItem("SongNumber").getNodeValue());
					Utils.LogMsg("XMLSonglistHelper", "processXMLSonglist", "songNumber=" + String.valueOf(songNumber));
					int songType = Integer.parseInt(attMap.getNamedItem("SongType").getNodeValue());
					Utils.LogMsg("XMLSonglistHelper", "processXMLSonglist", "songType=" + String.valueOf(songType));
					SongData sng = new SongData(songType, songNumber, songID, songName);
					// song type 5 carries a subtitle and a file name
					if (sng.songType == Utils.CUSTOMCPM)
					{
						sng.subTitle = attMap.getNamedItem("Subtitle").getNodeValue();
						sng.filePath = attMap.getNamedItem("FileName").getNodeValue();
						Utils.LogMsg("XMLSonglistHelper", "processXMLSonglist", "filePath = " + sng.filePath + "; subTitle = " + sng.subTitle);
					}
					// every child node counts as a verse whatever its name, and its text must
					// parse as an integer or the whole list is rejected.
					NodeList verses = song.getChildNodes();
					for (int j=0; j< verses.getLength();j++){
						int v = Integer.parseInt(verses.item(j).getTextContent());
						Utils.LogMsg("XMLSonglistHelper", "processXMLSonglist", "added verse=" + String.valueOf(v));
						sng.addVerseWithNumber(v);
					}
					
						
					mList.addSong(sng);
				}			

			}
		}
		catch (Exception e){
			Utils.LogMsg("XMLSonglistHelper", "processXMLSonglist", "Error: " + e.getMessage());
			Utils.showAlert(context, "Kennisgewing", "Die gekose datale\u00ear is nie in 'n geldige formaat nie");
			return null;
		}
		return mList;
	}
	
	/**
	 * uses the same names the reader expects, so this output loads back through
	 * processXMLSonglist.
	 */
	public static String songListToXML(SonglistDatasource list){
		String xmlOut = "";
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try{
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "SongList");
			serializer.attribute("", "listName", list.listName);
			serializer.attribute("", "version", String.valueOf(SONGLIST_VERSION));
			
			for(SongData song : list.songs){
				serializer.startTag("", "song");
				serializer.attribute("", "SongID", String.valueOf(song.song_id));
				serializer.attribute("", "SongNumber", String.valueOf(song.songNumber));
				serializer.attribute("", "SongType", String.valueOf(song.songType));
				serializer.attribute("", "SongName", song.songName);
				// written only for this type, matching the reader, which only reads these
				// attributes for it.
				if (song.songType == Utils.CUSTOMCPM){
					serializer.attribute("", "Subtitle", song.subTitle);
					serializer.attribute("", "FileName", song.filePath);
				}
				for (int i : song.getVersesAsArray()){	
					serializer.startTag("", "Verse");
					serializer.text(String.valueOf(i));
					serializer.endTag("", "Verse");
				}
				serializer.endTag("", "song");
			}
			serializer.endTag("", "SongList");
			serializer.endDocument();
			// reached only when serialization completes; on any exception the message is logged
			// and the initial empty string is returned.
			xmlOut = writer.toString();
		}
		catch (Exception e){
			Utils.LogMsg("XMLSonglistHelper", "songListToXML", e.getMessage());
		}
		
		
		return xmlOut;
	}
}
