/*
 * Loads an app's info items from a cached XML query; each item is a display name, an action type
 * and a value. InfoItemLoader gives CachedXmlLoader a handler keyed on "item".
 * createFromXmlHandler parses each item's iFunction as an integer and maps it to an InfoType
 * through the enum's reverse map. InfoType pairs each numeric code with a string resource id, or 0
 * where there is none.
 */
package com.talvetix.datatype;

import android.content.Context;
import android.util.Log;

import com.talvetix.loader.CachedXmlLoader;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;
import com.talvetix.weei.R;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InfoItem {
    
    private static String TAG_ITEM = "item";
    private static ValueIdentifier TAG_NAME = new ValueIdentifier("iName");
    private static ValueIdentifier TAG_INFO_TYPE = new ValueIdentifier("iFunction");
    private static ValueIdentifier TAG_VALUE = new ValueIdentifier("iValue");
    private static List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(TAG_NAME, TAG_INFO_TYPE, TAG_VALUE);
    
    private String _name;
    private InfoType _infoType;
    private String _value;
    
    /**
     * The app id is appended in decimal to an already percent-encoded query.
     */
    public static String getQueryString(int appID) {
        return "https://data.example/app/query.php?field=item&myusername=appuser&mypassword=YOUR_PASSWORD&selqry=infoitem_name%20as%20iName,%20infoitem_function%20as%20iFunction,%20infoitem_action%20as%20iValue%20FROM%20infoitems%20where%20app_id%20="+appID+"%20order%20by%20infoitem_id";
    }
    
    public InfoItem(String name, InfoType infoType, String value) {
        _name = name;
        _infoType = infoType;
        _value = value;
    }
    
    @Override
    public String toString() {
        // Names may contain a backslash followed by n, and these two characters become a real line
        // break for display. For example, "Call\\nUs" shows on two lines.
        return _name.replace("\\n", "\n");
    }
    
    public InfoType getType() { return _infoType; }

    public String getValue() {
        return _value;
    }
    
    /**
     * The first number of each constant is the code found in iFunction and returned by convert.
     * The second is a string resource id, or 0.
     */
    public static enum InfoType implements EnumConverter<InfoType, Integer> {
        OPENSWEBSITE(201, R.string.localytics_web_inside_info),
        OPENSEMAIL(202, R.string.localytics_email_info),
        CALLSNUMBER(203, R.string.localytics_call_info),
        SENDSTEXT(204, R.string.localytics_text_info),
        JUSTTEXT(205, 0),
        OPENSITEEXTERN(211, R.string.localytics_web_outside_info),
        SHAREIMAGELINK(221, 0);
        
        /**
         * The map is built once from InfoType.class, and getForValue looks codes up in it.
         */
        private static ReverseEnumMap<InfoType, Integer> REVERSEMAP = new ReverseEnumMap<>(InfoType.class);

        public static InfoType getForValue(int value) {
            return REVERSEMAP.get(value);
        }
        
        private final int _value;
        private final int _eventId;
        
        private InfoType(int value, int eventId) {
            _value = value;
            _eventId = eventId;
        }
        
        @Override
        public Integer convert() {
            return _value;
        }

    }
    
    public static class InfoItemLoader extends CachedXmlLoader<List<InfoItem>> {
        
        private static final String TAG = InfoItemLoader.class.getSimpleName();
        
        public InfoItemLoader(Context context, int appID) {
            super(context, "infoitems", 0, getQueryString(appID), new GenericXmlItemHandler(TAG_ITEM, EXPECTED_TAGS));
        }

        @Override
        protected List<InfoItem> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            final List<InfoItem> returnList = new ArrayList<>(xmlItemHandler.size());
            for(int itemIndex = 0; itemIndex < xmlItemHandler.size(); itemIndex++) {
                // The code stays 0 when iFunction is missing, empty or not a number, and 0 matches
                // no constant's code.
                int infoType = 0;
                String infoTypeString = xmlItemHandler.getValueForIndex(itemIndex, TAG_INFO_TYPE);
                if(infoTypeString != null && infoTypeString.length() > 0) {
                    try {
                        infoType = Integer.parseInt(infoTypeString);
                    }
                    catch(NumberFormatException nfe) {
                        // A bad code is only logged, and the item is still added with code 0.
                        Log.e(TAG, "NumberFormatException reading info type from info item: " + infoTypeString);
                    }
                }
                // Every item is kept, in source order, whatever its type.
                returnList.add(new InfoItem(xmlItemHandler.getValueForIndex(itemIndex, TAG_NAME), InfoType.getForValue(infoType), xmlItemHandler.getValueForIndex(itemIndex, TAG_VALUE)));
            }
            return returnList;
        }
    }
}
