/*
 * Loads a sports score ticker from XML and turns each "ticker-entries" item into an immutable
 * TickerItem holding sport, team names, scores, date, time and status. The loader prefers each
 * team's alias and falls back to its display name, reformats the date for display, and shortens
 * two sport codes. Scores, time and status pass through as read. The identifiers in EXPECTED_TAGS
 * serve both the handler that parses the feed and the conversion that reads values back.
 */
package com.talvetix.datatype;

import android.content.Context;

import com.talvetix.loader.CachedXmlLoader;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TickerItem {
    private static final ValueIdentifier XML_SPORT_TITLE = ValueIdentifier.valueIdentifierForItemAttribute("sport");
    /**
     * Each team has both a display name and an alias identifier, so the loader can fall back from
     * one to the other.
     */
    private static final ValueIdentifier XML_VISITING_FULL_NAME = new ValueIdentifier("visiting-team", "display_name");
    private static final ValueIdentifier XML_VISITING_NAME = new ValueIdentifier("visiting-team", "alias");
    private static final ValueIdentifier XML_VISITING_SCORE = new ValueIdentifier("visiting-team", "score");
    private static final ValueIdentifier XML_HOME_FULL_NAME = new ValueIdentifier("home-team", "display_name");
    private static final ValueIdentifier XML_HOME_NAME = new ValueIdentifier("home-team", "alias");
    private static final ValueIdentifier XML_HOME_SCORE = new ValueIdentifier("home-team", "score");
    private static final ValueIdentifier XML_DATE = new ValueIdentifier("gamestate", "gamedate");
    private static final ValueIdentifier XML_TIME = new ValueIdentifier("gamestate", "display_status2");
    private static final ValueIdentifier XML_STATUS = new ValueIdentifier("gamestate", "status");

    /**
     * Passed to the handler in the loader constructor. Every identifier that createFromXmlHandler
     * reads appears in this list.
     */
    private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(XML_SPORT_TITLE,
            XML_VISITING_FULL_NAME, XML_VISITING_NAME, XML_VISITING_SCORE,
            XML_HOME_FULL_NAME, XML_HOME_NAME, XML_HOME_SCORE,
            XML_DATE, XML_TIME, XML_STATUS);

    /**
     * Display names are not stored separately. Each team name field holds the alias, or the
     * display name when the alias is null or empty.
     */
    private final String _sportTitle;
    private final String _visitingTeamName;
    private final String _visitingTeamScore;
    private final String _homeTeamName;
    private final String _homeTeamScore;
    private final String _date;
    private final String _time;
    private final String _status;

    public TickerItem(
            String sportTitle,
            String visitingTeamName, String visitingTeamScore,
            String homeTeamName, String homeTeamScore,
            String date, String time, String status)
    {
        this._sportTitle = sportTitle;
        this._visitingTeamName = visitingTeamName;
        this._visitingTeamScore = visitingTeamScore;
        this._homeTeamName = homeTeamName;
        this._homeTeamScore = homeTeamScore;
        this._date = date;
        this._time = time;
        this._status = status;
    }

    public String getSportTitle() {
        return _sportTitle;
    }

    public String getVisitingTeamName() {
        return _visitingTeamName;
    }

    public String getVisitingTeamScore() {
        return _visitingTeamScore;
    }

    public String getHomeTeamName() {
        return _homeTeamName;
    }

    public String getHomeTeamScore() {
        return _homeTeamScore;
    }

    public String getDate() {
        return _date;
    }

    public String getTime() {
        return _time;
    }

    public String getStatus() {
        return _status;
    }

    public static class TickerItemLoader extends CachedXmlLoader<List<TickerItem>> {
        /**
         * Dates arrive as yyyyMMdd and are shown as month/day without leading zeros, so month 03
         * and day 05 become 3/5. Each loader has its own formats, since loaders parse on
         * background threads at once.
         */
        private final SimpleDateFormat DATE_INPUT = new SimpleDateFormat("yyyyMMdd", Locale.US);
        private final SimpleDateFormat DATE_OUTPUT = new SimpleDateFormat("M/d", Locale.US);

        public TickerItemLoader(Context context, String link) {
            // Every ticker loader passes the fixed string "ticker" with the given link and a
            // ready-made handler, so no node-name lookup is done.
            super(context, "ticker", 0, link, new GenericXmlItemHandler("ticker-entries", EXPECTED_TAGS));
        }

        @Override
        protected List<TickerItem> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            List<TickerItem> items = new ArrayList<TickerItem>(xmlItemHandler.size());
            for (int i = 0; i < xmlItemHandler.size(); i++) {
                String sportTitle = xmlItemHandler.getValueForIndex(i, XML_SPORT_TITLE);
                String date = xmlItemHandler.getValueForIndex(i, XML_DATE);

                String visitingTeamName = xmlItemHandler.getValueForIndex(i, XML_VISITING_NAME);
                // A null or empty alias falls back to the display name, so alias "" with display
                // name "Boston" gives "Boston". The display name is used as read, even if it is
                // empty too.
                if (visitingTeamName == null || visitingTeamName.length() == 0)
                {
                    visitingTeamName = xmlItemHandler.getValueForIndex(i, XML_VISITING_FULL_NAME);
                }
                String homeTeamName = xmlItemHandler.getValueForIndex(i, XML_HOME_NAME);
                // Same fallback rule for the home team.
                if (homeTeamName == null || homeTeamName.length() == 0)
                {
                    homeTeamName = xmlItemHandler.getValueForIndex(i, XML_HOME_FULL_NAME);
                }

                // On a ParseException the raw date text is kept, and a missing date stays null.
                // Lenient parsing is on by default, so out-of-range fields roll over instead of
                // failing. Text after the parsed digits is ignored.
                try {
                    if (date != null) {
                        date = DATE_OUTPUT.format(DATE_INPUT.parse(date));
                    }
                }
                catch (ParseException e) {
                    //ignore
                }

                // Only these two exact, case-sensitive codes are shortened, NCAAB to CBK and NCAAF
                // to CFB; every other value is kept. Calling equals on the literal means a null
                // sport title does not throw.
                if ("NCAAB".equals(sportTitle)) {
                    sportTitle = "CBK";
                }
                else if ("NCAAF".equals(sportTitle)) {
                    sportTitle = "CFB";
                }

                // The argument order must match the constructor: sport, visiting name and score,
                // home name and score, date, time, status.
                items.add(new TickerItem(
                        sportTitle,
                        visitingTeamName,
                        xmlItemHandler.getValueForIndex(i, XML_VISITING_SCORE),
                        homeTeamName,
                        xmlItemHandler.getValueForIndex(i, XML_HOME_SCORE),
                        date,
                        xmlItemHandler.getValueForIndex(i, XML_TIME),
                        xmlItemHandler.getValueForIndex(i, XML_STATUS)
                ));
            }
            return items;
        }
    }
}
