/*
 * Holds the settings of one stream: name, image, low and high URLs, an album-art flag, and a
 * pre-roll URL and setting. StreamInfoLoader turns each parsed XML item into one StreamInfo,
 * numbering streams from 1 in item order and stamping each with the loader's app id. Text values
 * pass through unchanged, while the album-art flag and the pre-roll setting are converted from
 * strings.
 */
package com.talvetix.datatype;

import android.util.Log;

import com.talvetix.loader.CachedXmlLoader;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StreamInfo {

    public static class StreamInfoLoader extends CachedXmlLoader<List<StreamInfo>>
    {
        private static final String TAG = StreamInfoLoader.class.getSimpleName();
        private int _appId;

        protected StreamInfoLoader()
        {
            // Every base-class argument is null or zero, so this constructor gives the loader no
            // context, key, source or handler list.
            super(null, null, 0, null, (List<XmlItemHandler>) null);
        }

        @Override
        protected List<StreamInfo> createFromXmlHandler(XmlItemHandler xmlItemHandler)
        {
            List<StreamInfo> streams = new ArrayList<StreamInfo>(xmlItemHandler.size());
            for (int i = 0; i < xmlItemHandler.size(); i++)
            {
                // Falls back to 0 when the value is missing, empty or not an integer. For example,
                // "5" gives 5, while "five" is logged and gives 0; Integer.parseInt also rejects
                // surrounding spaces.
                int preRollSetting = 0;
                String preRollSettingString = xmlItemHandler.getValueForIndex(i, XML_PREROLL_SETTING);
                if (preRollSettingString != null && preRollSettingString.length() > 0)
                {
                    try {
                        preRollSetting = Integer.parseInt(preRollSettingString);
                    }
                    catch (NumberFormatException e)
                    {
                        Log.e(TAG, "NumberFormatException reading preroll setting from stream info: " + preRollSettingString);
                    }
                }

                // The stream index is one-based, so the first item gets 1. Album art is on only
                // for the exact text "1"; "true", "0" or a missing value turn it off.
                streams.add(new StreamInfo(
                        _appId,
                        i + 1,
                        xmlItemHandler.getValueForIndex(i, XML_NAME),
                        xmlItemHandler.getValueForIndex(i, XML_IMAGE),
                        xmlItemHandler.getValueForIndex(i, XML_LOW_URL),
                        xmlItemHandler.getValueForIndex(i, XML_HIGH_URL),
                        "1".equals(xmlItemHandler.getValueForIndex(i, XML_ALBUM_ART)),
                        xmlItemHandler.getValueForIndex(i, XML_PREROLL_URL),
                        preRollSetting
                ));
            }
            return streams;
        }
    }

    /**
     * Every field is final and set once in the private constructor, so instances cannot change
     * after creation and are created only inside this class, by StreamInfoLoader.
     */
    private final int _appId;
    private final int _streamIndex;
    private final String _name;
    private final String _imageName;
    private final String _lowUrl;
    private final String _highUrl;
    private final boolean _showAlbumArt;
    private final String _preRollUrl;
    private final int _preRollSetting;

    private StreamInfo(
        int appId,
        int streamIndex,
        String name,
        String imageName,
        String lowUrl,
        String highUrl,
        boolean showAlbumArt,
        String preRollUrl,
        int preRollSetting)
    {
        this._appId = appId;
        this._streamIndex = streamIndex;
        this._name = name;
        this._imageName = imageName;
        this._lowUrl = lowUrl;
        this._highUrl = highUrl;
        this._showAlbumArt = showAlbumArt;
        this._preRollUrl = preRollUrl;
        this._preRollSetting = preRollSetting;
    }

    /**
     * These static identifiers are declared after the nested loader but are initialized before any
     * conversion reads them, since accessing them first initializes StreamInfo.
     */
    private static final ValueIdentifier XML_NAME = new ValueIdentifier("sName");
    private static final ValueIdentifier XML_IMAGE = new ValueIdentifier("sImage");
    private static final ValueIdentifier XML_LOW_URL = new ValueIdentifier("lowUrl");
    private static final ValueIdentifier XML_HIGH_URL = new ValueIdentifier("highUrl");
    private static final ValueIdentifier XML_ALBUM_ART = new ValueIdentifier("albumArt");
    private static final ValueIdentifier XML_PREROLL_URL = new ValueIdentifier("preroll");
    private static final ValueIdentifier XML_PREROLL_SETTING = new ValueIdentifier("preroll_setting");

    private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(
            XML_NAME, XML_IMAGE, XML_LOW_URL, XML_HIGH_URL, XML_ALBUM_ART,
            XML_PREROLL_URL, XML_PREROLL_SETTING);
}
