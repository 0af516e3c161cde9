/*
 * Describes one navigation tile and loads the list of tiles for an app from a remote XML query.
 * NavigationItemLoader builds the query for an app and root id, and its handler collects the seven
 * aliased columns from each "navigation" element. createFromXmlHandler then turns each parsed row
 * into an immutable NavigationItem, mapping the numeric function code to a NavigationType. Items
 * pass between components as Parcelables, written and read back field by field in one fixed order.
 * copyWithNewValue varies an item by returning a fresh instance.
 */
package com.talvetix.datatype;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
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

/**
 * Container for the info needed to populate a navigation tile.
 * 
 */
public class NavigationItem implements Parcelable {

	/**
	 * Loads the tile list for one app and root. The name passed to the superclass is "navigation"
	 * plus the root id, so root 3 gives "navigation3" and different roots get different names. The
	 * two-argument constructor uses root 0.
	 */
	public static class NavigationItemLoader extends CachedXmlLoader<List<NavigationItem>> {

		private static final String TAG = NavigationItemLoader.class.getSimpleName();
		
		/**
		 * The app id is copied into every item built, because the parsed rows carry no app id of
		 * their own.
		 */
		private final int _appId;

		public NavigationItemLoader(Context context, int appId) {
			this(context, appId, 0);
		}

		public NavigationItemLoader(Context context, int appId, int rootId) {
			super(context, "navigation" + rootId, 0L, getQueryStringWithRootId(appId, rootId),
					new GenericXmlItemHandler("navigation", EXPECTED_TAGS));
			_appId = appId;
		}

		@Override
		protected List<NavigationItem> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
			ArrayList<NavigationItem> items = new ArrayList<NavigationItem>(xmlItemHandler.size());
			// The loop index, not the list position, becomes each item's index. If row 1 fails to
			// parse, row 2 keeps index 2 while sitting at position 1 of the returned list.
			for (int i = 0; i < xmlItemHandler.size(); i++) {
				// These three strings are read outside the try so the catch can log them. A
				// missing value also lands in the catch, since Integer.parseInt rejects null with
				// NumberFormatException.
				String itemIdString = xmlItemHandler.getValueForIndex(i, XML_ITEM_ID);
				String navTypeString = xmlItemHandler.getValueForIndex(i, XML_NAVIGATION_TYPE);
				String xmlNodeNamesString = xmlItemHandler.getValueForIndex(i, XML_NODE_NAMES_ID);
				try {
					// Any alternate-image value other than exactly "0", including a missing one,
					// sets the flag to true.
					items.add(new NavigationItem(_appId, i, xmlItemHandler.getValueForIndex(i, XML_NAME), xmlItemHandler
							.getValueForIndex(i, XML_IMAGE_NAME), NavigationType.getForValue(Integer.parseInt(navTypeString)),
							xmlItemHandler.getValueForIndex(i, XML_VALUE), !"0".equals(xmlItemHandler.getValueForIndex(i, XML_USE_ALT_IMAGE)),
							Integer.parseInt(itemIdString), Integer.parseInt(xmlNodeNamesString)));
				} catch (NumberFormatException nfe) {
					// A row with a non-numeric code or id is left out of the result, and the
					// remaining rows are still returned.
					Log.e(TAG, "NumberFormatException reading navigation info: " + navTypeString + " or " + itemIdString + " or " + xmlNodeNamesString);
				}
			}
			return items;
		}

	}

	public static class PodcastItemLoader extends NavigationItemLoader {

		protected PodcastItemLoader() {
			super(null, 0);
		}

	}

	/**
	 * Lists the function codes a tile can carry. Each code is paired with a second int, which is a
	 * string resource id for most entries and 0 for BACKGROUNDPLACE, LIVIOLAND and LIVIOPURCH.
	 */
	public static enum NavigationType implements EnumConverter<NavigationType, Integer> {
		HOMELISTEN(100, R.string.localytics_home_nav),
		ALARMCLOCK(101, R.string.localytics_alarm_nav),
		ALARM_LDR(116, R.string.localytics_alarm_ldr_nav),
		BACKGROUNDPLACE(102, 0),
		OPENWEBSITE(103, R.string.localytics_web_inside_nav),
		OPENINFOPG(104, R.string.localytics_info_nav),
		OPENBLOGPG(105, R.string.localytics_blog_nav),
		OPENPODCAST(106, R.string.localytics_podcast_nav),
		OPENVIDEO(107, R.string.localytics_video_nav),
		CALLNUMBER(108, R.string.localytics_call_nav),
		OPENEMAIL(109, R.string.localytics_email_nav),
		SENDTEXT(110, R.string.localytics_text_nav),
		OPENSCHEDULEPG(111, R.string.localytics_schedule_nav),
		OPENWEBSITEEXT(113, R.string.localytics_web_outside_nav),
		RECO(114, R.string.localytics_open_mic_nav),
		RECORD_LDR(115, R.string.localytics_open_mic_ldr_nav),
		OPENYOUTUBE(117, R.string.localytics_video_nav),
		SHAREMETA(119, R.string.localytics_share_song_nav),
		LANDINGPAGE(201, R.string.localytics_landing_page_nav),
		LIVIOLAND(202, 0),
		LIVIOPURCH(203, 0),
		QUITAPP(500, R.string.localytics_quit_nav),
		;

		/**
		 * Lookup from numeric code back to constant, keyed by what convert() returns, so 106
		 * resolves to OPENPODCAST. Codes must stay distinct for this lookup to be unambiguous.
		 */
		private static ReverseEnumMap<NavigationType, Integer> REVERSEMAP = new ReverseEnumMap<NavigationItem.NavigationType, Integer>(NavigationType.class);

		public static NavigationType getForValue(int value) {
			return REVERSEMAP.get(value);
		}

		private final int _value;
		private final int _eventId;

		private NavigationType(int value, int eventId) {
			_value = value;
			_eventId = eventId;
		}

		public int getValue() {
			return _value;
		}

		@Override
		public Integer convert() {
			return _value;
		}
	}
	
	/**
	 * The select list aliases each table column to a tag name read below, for example navitem_name
	 * as nName. Rows are filtered on app_id and root_id and sorted by navitem_id, so they arrive
	 * in id order.
	 */
	private static String getQueryStringWithRootId(int appId, int rootId) {
		return "https://appdata.example/app/query.php?field=navigation&myusername=YOUR_USERNAME&mypassword=YOUR_PASSWORD&selqry=navitem_name%20as%20nName,%20image_name%20as%20nImage,%20function_value%20as%20nFunction,%20action_value%20as%20nValue,%20use_altimage%20as%20usealtimage,%20navitem_id%20as%20altid%20,%20nodes_id%20as%20nNodeLink%20FROM%20navitems%20where%20app_id%20="
				+ appId + "%20AND%20root_id=" + rootId + "%20order%20by%20navitem_id";
	}

	public static final Parcelable.Creator<NavigationItem> CREATOR = new Creator<NavigationItem>() {

		@Override
		public NavigationItem createFromParcel(Parcel source) {
			return new NavigationItem(source);
		}

		@Override
		public NavigationItem[] newArray(int size) {
			return new NavigationItem[size];
		}
	};

	/**
	 * Each tag name must match an alias in the query string, or the handler has no value for it.
	 */
	private static final ValueIdentifier XML_NAME = new ValueIdentifier("nName");
	private static final ValueIdentifier XML_IMAGE_NAME = new ValueIdentifier("nImage");
	private static final ValueIdentifier XML_NAVIGATION_TYPE = new ValueIdentifier("nFunction");
	private static final ValueIdentifier XML_VALUE = new ValueIdentifier("nValue");
	private static final ValueIdentifier XML_USE_ALT_IMAGE = new ValueIdentifier("usealtimage");
	private static final ValueIdentifier XML_ITEM_ID = new ValueIdentifier("altid");
	private static final ValueIdentifier XML_NODE_NAMES_ID = new ValueIdentifier("nNodeLink");
	private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(XML_NAME, XML_IMAGE_NAME, XML_NAVIGATION_TYPE, XML_VALUE,
			XML_USE_ALT_IMAGE, XML_ITEM_ID, XML_NODE_NAMES_ID);

	private final String _name;
	private final String _imageName;
	private final NavigationType _navType;
	private final int _itemIndex;
	private final int _appId;
	private final String _value;
	private final boolean _useAlternateImage;
	private final int _itemId;
	private final int _xmlNodeNamesId;

	public NavigationItem(int appId, int index, String name, String imageName, NavigationType navType, String value, boolean useAlternateImage,
			int itemId, int xmlNodeNamesId) {
		_appId = appId;
		_itemIndex = index;
		_name = name;
		_imageName = imageName;
		_navType = navType;
		_value = value;
		_useAlternateImage = useAlternateImage;
		_itemId = itemId;
		_xmlNodeNamesId = xmlNodeNamesId;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Changing one side alone shifts
	 * every later field.
	 */
	private NavigationItem(Parcel in) {
		_appId = in.readInt();
		_itemIndex = in.readInt();
		_name = in.readString();
		_imageName = in.readString();
		_navType = NavigationType.getForValue(in.readInt());
		_value = in.readString();
		// The boolean travels as one byte, with 1 meaning true.
		_useAlternateImage = in.readByte() == 1;
		_itemId = in.readInt();
		_xmlNodeNamesId = in.readInt();
	}

	/** {@inheritDoc} */
	@Override
	public int describeContents() {
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_appId);
		dest.writeInt(_itemIndex);
		dest.writeString(_name);
		dest.writeString(_imageName);
		// A null type is written as code 0, which matches no constant, so reading it back depends
		// on what getForValue returns for 0.
		dest.writeInt(_navType == null ? 0 : _navType.getValue());
		dest.writeString(_value);
		dest.writeByte((byte) (_useAlternateImage ? 1 : 0));
		dest.writeInt(_itemId);
		dest.writeInt(_xmlNodeNamesId);
	}

	@Override
	public String toString() {
		// Turns each literal backslash-n pair in the name into a real line break, so
		// "Listen\nLive" spans two lines.
		return _name.replace("\\n", "\n");
	}

	public int getId() {
		return _itemId;
	}

	public String getName() {
		return _name;
	}

	public NavigationType getType() {
		return _navType;
	}

	public String getValue() {
		return _value;
	}

	public String getImageName() {
		// Prefixes a non-empty name, so "home" becomes "nav_home". A null or empty name yields an
		// empty string rather than a bare prefix.
		return ((_imageName != null) && (_imageName.length() > 0)) ? "nav_" + _imageName : "";
	}

	public boolean shouldUseAlternateImage() {
		return _useAlternateImage;
	}
	
	public int getXmlNodeNamesId() {
		return _xmlNodeNamesId;
	}
	
	/**
	 * Returns a new item with every other field unchanged, the index included. Since the fields
	 * are final, the original item is left as it was.
	 */
	public NavigationItem copyWithNewValue(String newValue) {
		return new NavigationItem(_appId, _itemIndex, _name, _imageName, _navType, newValue, _useAlternateImage, _itemId, _xmlNodeNamesId);
	}
}
