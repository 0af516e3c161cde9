/*
 * Fetches a playlist XML document from a URL on a background thread and reduces its first Playlist
 * item to a refresh value, title, artist and album art address. doInBackground opens the first URL
 * given and parses it with SAX into a GenericXmlItemHandler keyed on "Playlist". It then hands the
 * handler to createFromXmlHandler. A failure to open, read or parse, or a refresh value that is
 * not an integer, yields null, and AsyncTask passes that result on to onPostExecute.
 */
package com.talvetix.datatype;

import android.os.AsyncTask;
import android.util.Log;

import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Live365MetaData {
    
    private static final ValueIdentifier XML_REFRESH = new ValueIdentifier("Refresh");
    private static final ValueIdentifier XML_TITLE = new ValueIdentifier("Title");
    private static final ValueIdentifier XML_ARTIST = new ValueIdentifier("Artist");
    private static final ValueIdentifier XML_ALBUM_ART = new ValueIdentifier("visualURL");

    private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(XML_REFRESH, XML_TITLE, XML_ARTIST, XML_ALBUM_ART);
    
    private final int _refresh;
    private final String _title;
    private final String _artist;
    private final String _albumArtLink;
    
    private Live365MetaData(int refresh, String title, String artist, String albumArtLink) {
        _refresh = refresh;
        _title = title;
        _artist = artist;
        _albumArtLink = albumArtLink;
    }
    
    
    public static class Live365MetaDataTask extends AsyncTask<String, Void, Live365MetaData> {

        private static final String TAG = Live365MetaDataTask.class.getSimpleName();
        
        @Override
        protected Live365MetaData doInBackground(String... urls) {
            // This stays null unless both parsing and conversion succeed.
            Live365MetaData returnData = null;
            final GenericXmlItemHandler xmlItemHandler = new GenericXmlItemHandler("Playlist", EXPECTED_TAGS);
            InputStream input = null;
            try {
                // Only urls[0] is used, and further arguments are ignored. The stream is buffered
                // and closed in the finally block.
                input = new BufferedInputStream(new URL(urls[0]).openStream());
                final XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                try {
                    // External general and parameter entities are turned off, so parsing does not
                    // fetch outside files or URLs named in the document.
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch (SAXException e) {
                    // the parser does not support these features; parse with its defaults
                }
                xmlReader.setContentHandler(xmlItemHandler);
                final InputSource inputSource = new InputSource(input);
                xmlReader.parse(inputSource);
                returnData = createFromXmlHandler(xmlItemHandler);
            }
            catch(MalformedURLException e) {
                Log.e(TAG, "MalformedURLException opening input stream: " + urls[0], e);
            }
            catch (IOException e) {
                Log.e(TAG, "IOException reading input stream: " + e.getMessage(), e);
            }
            catch (SAXException e) {
                Log.e(TAG, "SAXException parsing data: " + e.getMessage(), e);
            }
            catch (ParserConfigurationException e) {
                Log.e(TAG, "ParserConfigurationException parsing data: " + e.getMessage(), e);
            }
            finally {
                // input is still null if the URL failed to open, in which case there is nothing to
                // close.
                if(input != null) {
                    try {
                        input.close();
                    }
                    catch(IOException ie) {
                        Log.e(TAG, "IOException closing input stream.", ie);
                    }
                }
            }
            return returnData;
        }
        
        private static Live365MetaData createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            // Only the first item counts, and a document with no items returns null.
            if(xmlItemHandler.size() > 0) {
                String albumArt = xmlItemHandler.getValueForIndex(0, XML_ALBUM_ART);
                if(albumArt != null) {
                    // the image address follows "img=" in the visual link
                    final String[] albumArtParts = albumArt.split("img=");
                    // Exactly one "img=" with text after it is required. For example,
                    // "a?img=b.jpg" gives "b.jpg", while no occurrence, two occurrences or nothing
                    // after it leaves no album art.
                    if(albumArtParts.length == 2) {
                        albumArt = albumArtParts[1];
                    }
                    else {
                        albumArt = null;
                    }
                }
                else {
                    albumArt = null;
                }
                try {
                    // Integer.valueOf throws NumberFormatException when refresh is missing or not
                    // numeric: "30" gives 30, but "" or null sends control to the catch and a null
                    // result.
                    return new Live365MetaData(Integer.valueOf(xmlItemHandler.getValueForIndex(0, XML_REFRESH)), xmlItemHandler.getValueForIndex(0, XML_TITLE), xmlItemHandler.getValueForIndex(0, XML_ARTIST), albumArt);
                }
                catch(NumberFormatException nfe) {
                    Log.e(TAG, "NumberFormatException in data for refresh time: " + xmlItemHandler.getValueForIndex(0, XML_REFRESH));
                }
            }
            return null;
        }
    }
}
