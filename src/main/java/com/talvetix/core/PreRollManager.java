/*
 * Decides at each playback start whether to run an in-app pre-roll, fetch and parse an ad feed, or
 * play nothing, and reports the choice through a PreRollListener. doPreRoll tests the xapp
 * interval first and then, only on Wi-Fi, the feed interval, recording a timestamp before it acts.
 * A feed fetch runs in PreRollLoadTask, which builds the feed URL from the station id, parses the
 * response with the PreRollInfo SAX handler, and picks audio, video or nothing in onPostExecute by
 * the media link's extension. confirm requests an impression link with the current time appended,
 * off the calling thread.
 */
package com.talvetix.core;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.talvetix.util.StringLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PreRollManager {

	private static final String TAG = PreRollManager.class.getSimpleName();
	/**
	 * Formats the timestamp that confirm appends; it uses the device locale, so the AM/PM marker
	 * follows that locale.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"MM/dd/yyyy hh:mm:ss a", Locale.getDefault());

	/**
	 * Epoch milliseconds of the last feed pre-roll request; 0 means none yet, which frequency -1
	 * relies on to allow a single play.
	 */
	private long _lastPlayed = 0;
	private long _xappLastPlayed = 0;

	private final String _stationId;
	/**
	 * Minutes between feed pre-rolls: 0 plays every time, -1 plays once for this manager, a
	 * positive value sets a minimum gap, and any other negative value never plays.
	 */
	private final int _frequencySetting;
	private final boolean _isAbacastFormat;
	private final int _xappFrequency;
	private final PreRollListener _listener;

	public PreRollManager(boolean isAbacastFormat, String stationId,
			int frequency, int xappFrequency, PreRollListener listener) {
		_stationId = stationId;
		_frequencySetting = frequency;
		_isAbacastFormat = isAbacastFormat;
		_xappFrequency = xappFrequency;
		_listener = listener;
	}

	public interface PreRollListener {
		void playVideoPreRoll(String url, String confirm);

		void playAudioPreRoll(String url, String companion, String confirm);

		void playNoPreRoll();

		void playXappPreroll();
	}

	/**
	 * Gives exactly one outcome per call: the xapp callback, a feed fetch that ends in one
	 * callback, or playNoPreRoll. For example, with an xapp frequency of 30 and the last xapp play
	 * 20 minutes ago, 1,200,000 ms is not above 1,800,000 ms, so control falls through to the
	 * Wi-Fi feed check. The 60000L keeps the multiplication in long arithmetic.
	 */
	public void doPreRoll(boolean isWiFi, boolean didXappRecently) {
		Log.d(TAG, "doPreRoll");

		if (!didXappRecently && (_xappFrequency == 0
				|| (_xappFrequency == -1 && _xappLastPlayed == 0) || (_xappFrequency > 0 && (System
				.currentTimeMillis() - _xappLastPlayed) > _xappFrequency * 60000L))) {
			// Recorded before the callback, so the next call measures its interval from this play.
			_xappLastPlayed = System.currentTimeMillis();
			_listener.playXappPreroll();
		} else if (isWiFi
				&& (_frequencySetting == 0
						|| (_frequencySetting == -1 && _lastPlayed == 0) || (_frequencySetting > 0 && (System
						.currentTimeMillis() - _lastPlayed) > _frequencySetting * 60000L))) {
			// Recorded when the fetch starts, so a failed or empty feed still counts toward the
			// interval.
			_lastPlayed = System.currentTimeMillis();
			new PreRollLoadTask().execute();
		} else {
			if (_listener != null) {
				_listener.playNoPreRoll();
			}
		}

	}

	/**
	 * Sends a confirmation to the ad server that a pre-roll ad has played,
	 * appending the current date and time to the confirmation link.
	 */
	public void confirm(String confirmationLink) {
		if (confirmationLink != null) {
			new AsyncTask<String, Void, String>() {

				@Override
				protected String doInBackground(String... params) {
					// The encoded timestamp is joined to the link with no separator, so the link
					// itself supplies whatever precedes the value.
					String result = StringLoader.loadString(params[0]
							+ params[1]);
					Log.d(TAG, "Impression Confirmation Response: " + result);
					return result;
				};
			}.execute(confirmationLink, Uri.encode(DATE_FORMAT
					.format(new Date())));
		}
	}

	/*****************************************************************
	 * PreRollInfo SAXParsing classes
	 *****************************************************************/

	/**
	 * This class extends DefaultHandler to parse the pre-roll feed XML and
	 * collect the media, companion and impression confirmation links.
	 */
	private static class PreRollInfo extends DefaultHandler {

		/**
		 * Parser state: which captured element is open, or COMPANION while inside a matching
		 * companion block waiting for its content.
		 */
		private Tag _currentTag = Tag.NONE;

		/**
		 * Text is appended in every state; each captured element clears it at its start, so only
		 * text from that start tag to the next end tag is kept.
		 */
		private StringBuilder _value = new StringBuilder();

		private final boolean _isAbacastFormat;

		private enum Tag {
			NONE, IMPRESSION, MEDIAFILE, COMPANION, COMPANIONCONTENT
		}

		private String _impressionConfirmationLink;
		private String _mediaFileLink;
		private String _companionLink;

		public PreRollInfo(boolean isAbacastFormat) {
			_isAbacastFormat = isAbacastFormat;
		}

		/**
		 * Empty captures are returned as null, so callers test for null only.
		 */
		public String getImpressionConfirmationLink() {
			return TextUtils.isEmpty(_impressionConfirmationLink) ? null
					: _impressionConfirmationLink;
		}

		public String getMediaFileLink() {
			return TextUtils.isEmpty(_mediaFileLink) ? null : _mediaFileLink;
		}

		public String getCompanionLink() {
			return TextUtils.isEmpty(_companionLink) ? null : _companionLink;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

			// In this format, mediaUrl and bannerHref are captured whatever their attributes, no
			// impression link is read, and other start tags leave the state unchanged.
			if (_isAbacastFormat) {
				if ("mediaUrl".equals(localName)) {
					_currentTag = Tag.MEDIAFILE;
					_value.setLength(0);
				} else if ("bannerHref".equals(localName)) {
					_currentTag = Tag.COMPANIONCONTENT;
					_value.setLength(0);
				}
			} else {
				// Only a 64 kbps media file and a 300x250 companion are taken; if several match,
				// the last one parsed overwrites earlier ones.
				if ("Impression".equals(localName)
						&& "ImpressionConfirmationURL".equals(attributes
								.getValue("id"))) {
					_currentTag = Tag.IMPRESSION;
					_value.setLength(0);
				} else if ("MediaFile".equals(localName)
						&& "64".equals(attributes.getValue("bitrate"))) {
					_currentTag = Tag.MEDIAFILE;
					_value.setLength(0);
				} else if ("Companion".equals(localName)
						&& "300".equals(attributes.getValue("width"))
						&& "250".equals(attributes.getValue("height"))) {
					_currentTag = Tag.COMPANION;
				} else if (_currentTag == Tag.COMPANION
						&& "IFrameResource".equals(localName)) {
					_currentTag = Tag.COMPANIONCONTENT;
					_value.setLength(0);
				} else {
					// Any other start tag resets the state, so an element such as StaticResource
					// opening inside Companion before IFrameResource drops the companion state and
					// the IFrameResource is then not captured.
					_currentTag = Tag.NONE;
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {

			// The current state decides what to store, not the ending element's name, so a capture
			// ends at the first end tag after it began.
			switch (_currentTag) {

			case COMPANION:
				_currentTag = Tag.NONE;
				break;

			case COMPANIONCONTENT:
				_companionLink = _value.toString().trim();
				// The VAST format returns to COMPANION so the enclosing Companion end tag can
				// reset the state to NONE.
				_currentTag = (_isAbacastFormat ? Tag.NONE : Tag.COMPANION);
				break;

			case IMPRESSION:
				_impressionConfirmationLink = _value.toString().trim();
				_currentTag = Tag.NONE;
				break;

			case MEDIAFILE:
				_mediaFileLink = _value.toString().trim();
				_currentTag = Tag.NONE;
				break;

			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			_value.append(ch, start, length);
		}
	}

	/*****************************************************************
	 * PreRollLoadTask
	 *****************************************************************/

	/**
	 * This AsyncTask will try to get any pre-roll information for this station
	 * if one is set. If it succeeds to get the preroll information it will then
	 * notify the UI to play the pre-roll. If it fails, it will notify the UI to
	 * start playing the normal stream.
	 */
	private class PreRollLoadTask extends
			AsyncTask<Void, Void, PreRollInfo> {

		@Override
		protected PreRollManager.PreRollInfo doInBackground(Void... params) {
			// A new handler per task, so links from an earlier feed never carry over.
			PreRollInfo preRollInfo = new PreRollInfo(_isAbacastFormat);

			String preRollFeed;
			if (_isAbacastFormat) {
				// A station id that starts with "http" is used as the full feed URL instead of
				// being inserted into the default one.
				if (_stationId.startsWith("http")) {
					preRollFeed = _stationId;
				} else {
					preRollFeed = String
							.format(Locale.US,
									"http://api.clarity.abacast.com/gateway/getmedia.php?sc=%1$s&f=xml",
									_stationId);

				}
			} else {
				preRollFeed = String
						.format(Locale.US,
								"http://runspot4.tritondigital.com/RunSpotV4.svc/GetVastAd?&AdCategory=1&RecordImpressionOnCall=False&AdMaximumDuration=175&AdMinimumDuration=0&StationID=%1$s&MediaFormat=3&AdLevelPlacement=1&DMA=10000",
								_stationId);
			}
			InputStream inputStream = null;
			try {
				inputStream = new URL(preRollFeed).openStream();
				// The handler matches localName, which a parser reports only when namespace-aware.
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// Without namespace awareness, localName can be empty and no tag would match.
				factory.setNamespaceAware(true);
				XMLReader reader = factory.newSAXParser().getXMLReader();
				// Do not resolve external entities from the remote feed.
				try {
					reader.setFeature(
							"http://xml.org/sax/features/external-general-entities",
							false);
					reader.setFeature(
							"http://xml.org/sax/features/external-parameter-entities",
							false);
				} catch (SAXException e) {
					// The parser does not support these features; keep its
					// defaults.
				}
				reader.setContentHandler(preRollInfo);
				InputSource inputSource = new InputSource(inputStream);

				reader.parse(inputSource);

			} catch (MalformedURLException e) {
				Log.e(TAG, "MalformedURLException in preroll feed: "
						+ preRollFeed);
				return null;
			} catch (IOException e) {
				Log.e(TAG,
						"IOException loading preroll feed: " + e.getMessage(), e);
				return null;
			} catch (SAXException e) {
				Log.e(TAG,
						"SAXException while parsing preroll feed: "
								+ e.getMessage(), e);
				return null;
			} catch (ParserConfigurationException e) {
				Log.e(TAG,
						"ParserConfigurationException parsing preroll feed: "
								+ e.getMessage(), e);
				return null;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						Log.e(TAG, "IOException closing input stream.", e);
					}
				}
			}

			// Returned even when nothing matched; onPostExecute then finds a null media link and
			// plays nothing.
			return preRollInfo;
		}

		@Override
		protected void onPostExecute(PreRollManager.PreRollInfo result) {

			if (result != null && _listener != null) {
				String mediaLink = result.getMediaFileLink();

				if (mediaLink != null) {
					Log.d(TAG, "Got preroll: " + mediaLink);
					// Lowercased with Locale.US so the check does not depend on the device locale.
					// For example, "ad.MP3" plays as audio, "ad.flv" plays nothing, and
					// "ad.mp3?x=1" goes to the video branch because it does not end in ".mp3".
					if (mediaLink.toLowerCase(Locale.US).endsWith(".mp3")) {
						_listener.playAudioPreRoll(mediaLink,
								result.getCompanionLink(),
								result.getImpressionConfirmationLink());
						return;
					} else if (mediaLink.toLowerCase(Locale.US).endsWith(".flv")) {
						_listener.playNoPreRoll();
						return;
					} else {
						_listener.playVideoPreRoll(mediaLink,
								result.getImpressionConfirmationLink());
						return;
					}
				}
			}

			// If there was an error or no pre-roll was found, notify the UI.

			Log.d(TAG, "No preroll");

			// Reached when the task failed, the listener is null, or no media link was found; with
			// a null listener no callback is made.
			if (_listener != null) {
				_listener.playNoPreRoll();
			}

		}

	}

}
