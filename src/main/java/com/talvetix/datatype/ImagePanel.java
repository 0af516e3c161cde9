/*
 * Models a tappable image panel and loads lists of panels from a cached XML source that may use
 * any of three layouts. ImagePanelLoader gives CachedXmlLoader three GenericXmlItemHandlers, keyed
 * on "panel", "jpg" and "item". createFromXmlHandler reads each item by trying the panel, jpg and
 * RSS identifiers in turn. Panels are Parcelable so they can be passed between Android components,
 * and writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.talvetix.datatype;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvetix.loader.CachedXmlLoader;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImagePanel implements Parcelable {
    
    /**
     * The app id is appended in decimal to an already percent-encoded query, so the number needs
     * no further encoding.
     */
    public static String getQueryString(int appId) {
        return "https://data.example/app/query.php?field=panel&myusername=appuser&mypassword=YOUR_PASSWORD&selqry=image_link%20as%20image,%20url_link%20as%20url,%20redirect%20from%20panels%20where%20app_id%20=%20"+appId+"%20order%20by%20panel_id";
    }

    /**
     * Parcelable requires this creator, which rebuilds a panel through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ImagePanel> CREATOR
            = new Parcelable.Creator<ImagePanel>() {
        @Override
        public ImagePanel createFromParcel(Parcel in) {
            return new ImagePanel(in);
        }
        
        @Override
        public ImagePanel[] newArray(int size) {
            return new ImagePanel[size];
        }
    };
    
    private static final ValueIdentifier XML_IMAGE = new ValueIdentifier("image");
    private static final ValueIdentifier XML_REDIRECT = new ValueIdentifier("redirect");
    private static final ValueIdentifier XML_URL = new ValueIdentifier("url");
    
    private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(XML_IMAGE, XML_REDIRECT, XML_URL);
    
    
    
    /**
     * Unlike the other two formats, jpg values are looked up with valueIdentifierForItemAttribute
     * rather than the ValueIdentifier constructor.
     */
    private static final ValueIdentifier XML_JPG_IMAGE = ValueIdentifier.valueIdentifierForItemAttribute("image");
    private static final ValueIdentifier XML_JPG_LINK = ValueIdentifier.valueIdentifierForItemAttribute("link");

    private static final List<ValueIdentifier> EXPECTED_TAGS_JPG = Arrays.asList(XML_JPG_IMAGE, XML_JPG_LINK);
    
    
    
    /**
     * RSS items take the image from the url of media:content and the link from the plain link
     * value.
     */
    private static final ValueIdentifier XML_RSS_IMAGE = new ValueIdentifier("media:content", "url");
    private static final ValueIdentifier XML_RSS_LINK = new ValueIdentifier("link");
    
    private static final List<ValueIdentifier> EXPECTED_TAGS_RSS = Arrays.asList(XML_RSS_IMAGE, XML_RSS_LINK);
    
    
    
    private final int _panelIndex;
    private final String _imageUrl;
    private final String _linkUrl;
    private final boolean _openLinkOutsideOfApp;

    /**
     * This reads in exactly the order writeToParcel writes: image, link, redirect byte, then
     * index. Changing one side without the other scrambles the fields.
     */
    private ImagePanel(Parcel in) {
        _imageUrl = in.readString();
        _linkUrl = in.readString();
        // Any byte other than 1 reads as false.
        _openLinkOutsideOfApp = in.readByte() == (byte) 1;
        _panelIndex = in.readInt();
    }

    private ImagePanel(int panelIndex, String imageUrl, String linkUrl, boolean openLinkOutsideOfApp) {
        _panelIndex = panelIndex;
        _imageUrl = imageUrl;
        // A missing link becomes an empty string, so panels built by this constructor never return
        // a null link URL. The image URL is stored as given.
        if(linkUrl == null) {
            linkUrl = "";
        }
        _linkUrl = linkUrl;
        _openLinkOutsideOfApp = openLinkOutsideOfApp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_imageUrl);
        dest.writeString(_linkUrl);
        // The boolean is stored as one byte, 1 for true and 0 for false, which matches the check
        // in the Parcel constructor.
        dest.writeByte((byte)(_openLinkOutsideOfApp ? 1 : 0));
        dest.writeInt(_panelIndex);
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public String getLinkUrl() {
        return _linkUrl;
    }

    public boolean openLinkOutsideOfApp() {
        return _openLinkOutsideOfApp;
    }
    
    public int getPanelIndex() { return _panelIndex; }
    
    public static class ImagePanelLoader extends CachedXmlLoader<List<ImagePanel>> {
        
        /**
         * This uses the cache name "panels" and the default query for the given app id.
         */
        public ImagePanelLoader(Context context, int appID) {
            this(context, "panels", getQueryString(appID));
        }
        
        public ImagePanelLoader(Context context, String dataLink) {
            this(context, "panels", dataLink);
        }
        
        public ImagePanelLoader(Context context, String cacheName, String dataLink) {
            // The three handlers let one loader accept panel, jpg or RSS item documents.
            super(context, cacheName, 0, dataLink, Arrays.asList(new GenericXmlItemHandler("panel", EXPECTED_TAGS), new GenericXmlItemHandler("jpg", EXPECTED_TAGS_JPG), new GenericXmlItemHandler("item", EXPECTED_TAGS_RSS)));
        }
        
        @Override
        protected List<ImagePanel> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            final List<ImagePanel> returnList = new ArrayList<>(xmlItemHandler.size());
            for(int itemIndex = 0; itemIndex < xmlItemHandler.size(); itemIndex++) {
                String imageUrl = null;
                String linkUrl = null;
                boolean linkOutside = false;
                // The formats are tried in this order, and the first with an image wins. Only the
                // panel format carries a redirect flag, and "y" in any case means open outside the
                // app.
                if((imageUrl = xmlItemHandler.getValueForIndex(itemIndex, XML_IMAGE) ) != null) {
                    linkUrl = xmlItemHandler.getValueForIndex(itemIndex, XML_URL);
                    linkOutside = "y".equalsIgnoreCase(xmlItemHandler.getValueForIndex(itemIndex, XML_REDIRECT));
                }
                else if((imageUrl = xmlItemHandler.getValueForIndex(itemIndex, XML_JPG_IMAGE) ) != null) {
                    linkUrl = xmlItemHandler.getValueForIndex(itemIndex, XML_JPG_LINK);
                    
                }
                else if((imageUrl = xmlItemHandler.getValueForIndex(itemIndex, XML_RSS_IMAGE) ) != null) {
                    linkUrl = xmlItemHandler.getValueForIndex(itemIndex, XML_RSS_LINK);
                }
                else {
                    // Items with no image in any format are dropped, so the list can be shorter
                    // than the item count.
                    continue;
                }
                
                // The index is the 1-based position in the source, not in the returned list. If
                // item 2 of 3 has no image, the panels get indexes 1 and 3.
                returnList.add(new ImagePanel(itemIndex + 1, imageUrl, linkUrl, linkOutside));
            }
            return returnList;
        }
    }
}
