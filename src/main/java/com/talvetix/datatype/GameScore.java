/*
 * Turns a ticker feed fetched with an HTTP GET into a list of immutable game scores.
 * GameScoreRequest passes the feed URL and the listeners to XmlBasedDataRequest, together with a
 * GenericXmlItemHandler keyed on "ticker-entry". createFromXmlHandler then walks the handler's
 * items by index and reads ten values from each into the private constructor. Sport and team names
 * are upper-cased in the US locale, while scores, status, link, date and time are kept exactly as
 * read.
 */
package com.talvetix.datatype;

import com.android.volley.Request;
import com.android.volley.Response;
import com.talvetix.volley.XmlBasedDataRequest;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GameScore {

    /**
     * The sport is the only value named under "ticker-entries" and the only one in SINGLE_TAGS,
     * the handler's third argument, yet createFromXmlHandler still reads it with each item's index
     * like the others.
     */
    private static final ValueIdentifier XML_SPORT = new ValueIdentifier("ticker-entries", "sport");
    private static final List<ValueIdentifier> SINGLE_TAGS = Arrays.asList(XML_SPORT);

    private static final ValueIdentifier XML_VISITING_TEAM_NAME = new ValueIdentifier("visiting-team", "alias");
    private static final ValueIdentifier XML_VISITING_TEAM_SCORE = new ValueIdentifier("visiting-team", "score");
    private static final ValueIdentifier XML_HOME_TEAM_NAME = new ValueIdentifier("home-team", "alias");
    private static final ValueIdentifier XML_HOME_TEAM_SCORE = new ValueIdentifier("home-team", "score");
    private static final ValueIdentifier XML_STATUS = new ValueIdentifier("gamestate", "status");
    private static final ValueIdentifier XML_LINK = new ValueIdentifier("gamestate", "href");
    private static final ValueIdentifier XML_DATE = new ValueIdentifier("gamestate", "gamedate");
    /**
     * display_status1 is what reaches the time field, while display_status2 goes to status2.
     */
    private static final ValueIdentifier XML_TIME = new ValueIdentifier("gamestate", "display_status1");
    private static final ValueIdentifier XML_STATUS2 = new ValueIdentifier("gamestate", "display_status2");
    
    /**
     * These are the nine per-entry values the handler is told to collect. A value added here
     * reaches a GameScore only with a matching constructor argument and getValueForIndex call.
     */
    private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(XML_VISITING_TEAM_NAME,
            XML_VISITING_TEAM_SCORE, XML_HOME_TEAM_NAME, XML_HOME_TEAM_SCORE, XML_STATUS, XML_LINK, XML_DATE, XML_TIME, XML_STATUS2);
    
    private final String _sport;
    private final String _visitingTeam;
    private final String _visitingScore;
    private final String _homeTeam;
    private final String _homeScore;
    private final String _status;
    private final String _status2;
    private final String _link;
    private final String _date;
    private final String _time;
    
    /**
     * Sport and both team names are upper-cased with Locale.US, so the result does not change with
     * the device locale. Each of those three must be non-null, because toUpperCase is called on it
     * directly.
     */
    private GameScore(String sport, String visitingTeam, String visitingScore, String homeTeam, String homeScore, String status, String status2, String link, String date, String time) {
        _sport = sport.toUpperCase(Locale.US);
        _visitingTeam = visitingTeam.toUpperCase(Locale.US);
        _visitingScore = visitingScore;
        _homeTeam = homeTeam.toUpperCase(Locale.US);
        _homeScore = homeScore;
        _status = status;
        _status2 = status2;
        _link = link;
        _date = date;
        _time = time;
    }

    public String getSport() { return _sport; }
    public String getVisitingTeam() { return _visitingTeam; }
    public String getVisitingScore() { return _visitingScore; }
    public String getHomeTeam() { return _homeTeam; }
    public String getHomeScore() { return _homeScore; }
    public String getStatus() { return _status; }
    public String getStatus2() { return _status2; }
    public String getLink() { return _link; }
    public String getDate() { return _date; }
    public String getTime() { return _time; }
    
    public static class GameScoreRequest extends XmlBasedDataRequest<List<GameScore>> {
        
        public GameScoreRequest(String feedUrl, Response.Listener<List<GameScore>> listener, Response.ErrorListener errorListener) {
            // The request is a GET with a null body, and the handler collects each "ticker-entry"
            // using the expected and single tags.
            super(Request.Method.GET, feedUrl, null, new GenericXmlItemHandler("ticker-entry", EXPECTED_TAGS, SINGLE_TAGS), listener, errorListener);
        }

        @Override
        protected List<GameScore> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            // The list is sized to the item count and filled in feed order. A feed with 12 entries
            // gives 12 scores, and an empty feed gives an empty list.
            final List<GameScore> returnList = new ArrayList<>(xmlItemHandler.size());
            for(int itemIndex = 0; itemIndex < xmlItemHandler.size(); itemIndex++) {
                // The arguments follow the constructor order, so status2 comes before link and
                // time (display_status1) comes last.
                returnList.add(new GameScore(
                        xmlItemHandler.getValueForIndex(itemIndex, XML_SPORT),
                        xmlItemHandler.getValueForIndex(itemIndex, XML_VISITING_TEAM_NAME),
                        xmlItemHandler.getValueForIndex(itemIndex, XML_VISITING_TEAM_SCORE),
                        xmlItemHandler.getValueForIndex(itemIndex, XML_HOME_TEAM_NAME),
                        xmlItemHandler.getValueForIndex(itemIndex, XML_HOME_TEAM_SCORE),
                        xmlItemHandler.getValueForIndex(itemIndex, XML_STATUS),
                        xmlItemHandler.getValueForIndex(itemIndex, XML_STATUS2),
                        xmlItemHandler.getValueForIndex(itemIndex, XML_LINK),
                        xmlItemHandler.getValueForIndex(itemIndex, XML_DATE),
                        xmlItemHandler.getValueForIndex(itemIndex, XML_TIME)));
            }
            return returnList;
        }
    }
}
