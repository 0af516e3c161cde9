/*
 * Unit tests for GenericXmlItemHandler driven by a JDK SAX parser: each test builds
 * ValueIdentifiers naming a tag, an attribute or a filtered attribute, parses a small document and
 * reads values back per item by index. They pin down that values come from any depth inside an
 * item, which occurrence wins, how empty and missing values differ, how tags outside items are
 * shared out, and that parsing again replaces earlier results.
 */
package com.talvetix.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class GenericXmlItemHandlerTest {

    private static void parse(XmlItemHandler handler, String xml) throws Exception {
        // A factory left at its defaults is not namespace-aware, so prefixed names such as
        // dc:creator reach the handler as written, which is how the identifiers name them.
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void collectsTextAndAttributesAtAnyDepthFirstOccurrenceWinning() throws Exception {
        ValueIdentifier title = new ValueIdentifier("title");
        ValueIdentifier creator = new ValueIdentifier("dc:creator");
        ValueIdentifier alias = new ValueIdentifier("team", "alias");
        ValueIdentifier score = new ValueIdentifier("team", "score");
        ValueIdentifier thumb = new ValueIdentifier("media:thumbnail", "height", "90", "url");
        ValueIdentifier id = ValueIdentifier.valueIdentifierForItemAttribute("id");
        // Only elements named item start a record, so the channel title before the first item
        // belongs to none.
        GenericXmlItemHandler handler = new GenericXmlItemHandler("item",
                Arrays.asList(title, creator, alias, score, thumb, id));

        parse(handler, "<rss xmlns:dc='d' xmlns:media='m'><title>channel</title>"
                + "<item id='a'><deep><title>A &amp; B</title></deep><title>second</title><dc:creator>Pat</dc:creator>"
                + "<team alias='ne' score='3'/><media:thumbnail height='60' url='small'/><media:thumbnail height='90' url='big'/></item>"
                + "<item><title/></item></rss>");

        assertEquals(2, handler.size());
        // The title nested under deep comes first in the document and beats the later direct
        // child; the parser decodes the entity.
        assertEquals("A & B", handler.getValueForIndex(0, title));
        assertEquals("Pat", handler.getValueForIndex(0, creator));
        assertEquals("ne", handler.getValueForIndex(0, alias));
        assertEquals("3", handler.getValueForIndex(0, score));
        // Of the two thumbnails only the one whose height is 90 counts, so its url gives big, not
        // small.
        assertEquals("big", handler.getValueForIndex(0, thumb));
        assertEquals("a", handler.getValueForIndex(0, id));
        // An empty element gives an empty string, while an absent tag or attribute gives null.
        assertEquals("", handler.getValueForIndex(1, title));
        assertNull(handler.getValueForIndex(1, creator));
        assertNull(handler.getValueForIndex(1, id));
        // An identifier like title but not passed to the constructor gives null, so lookups must
        // use the very instances given.
        assertNull(handler.getValueForIndex(0, new ValueIdentifier("title")));
    }

    @Test
    public void multipleValuesKeepDocumentOrderAndMissingOnesGiveAnEmptyList() throws Exception {
        ValueIdentifier names = new ValueIdentifier("name", true);
        ValueIdentifier types = new ValueIdentifier("option", "type", true);
        GenericXmlItemHandler handler = new GenericXmlItemHandler("show", Arrays.asList(names, types));

        parse(handler, "<shows><show><name>Show</name><option type='facebook'><name>Page</name></option>"
                + "<option type='twitter'><name>@show</name></option></show><show/></shows>");

        // Names nested inside option count too, in document order: the show's own name, then each
        // option's.
        assertEquals(Arrays.asList("Show", "Page", "@show"), handler.getMultipleValuesForIndex(0, names));
        assertEquals(Arrays.asList("facebook", "twitter"), handler.getMultipleValuesForIndex(0, types));
        // A show with no names gives an empty list rather than null.
        assertTrue(handler.getMultipleValuesForIndex(1, names).isEmpty());
    }

    @Test
    public void singleTagsOutsideItemsGoToEachItemAndAReparseStartsAfresh() throws Exception {
        ValueIdentifier day = new ValueIdentifier("day", "value");
        ValueIdentifier title = ValueIdentifier.valueIdentifierForItemAttribute("title");
        // day goes in the third argument; each item takes the day value met before it, so a and b
        // get Monday and c Tuesday.
        GenericXmlItemHandler handler = new GenericXmlItemHandler("show", Collections.singletonList(title),
                Collections.singletonList(day));

        parse(handler, "<s><day value='Monday'><show title='a'/><show title='b'/></day>"
                + "<day value='Tuesday'><show title='c'/></day></s>");
        assertEquals(3, handler.size());
        assertEquals("Monday", handler.getValueForIndex(1, day));
        assertEquals("Tuesday", handler.getValueForIndex(2, day));

        parse(handler, "<s><show title='d'/></s>");
        // The second parse drops the three earlier items, and with no day tag in it the value is
        // null, not a leftover Monday.
        assertEquals(1, handler.size());
        assertEquals("d", handler.getValueForIndex(0, title));
        assertNull(handler.getValueForIndex(0, day));
    }
}
