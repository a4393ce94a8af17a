package com.cymelia.docushare.android.helpers;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads values out of XML responses.
 */
public class ParserHelper
{
    /**
     * Returns the text of the first childTag element inside the first tag element, e.g. "false"
     * for tag "EmailAction" and childTag "Enable" in
     * &lt;EmailAction&gt;&lt;Enable&gt;false&lt;/Enable&gt;&lt;/EmailAction&gt;; null when
     * there is no such element.
     */
    public static String getTagValue(InputStream stream, String tag, String childTag)
            throws XmlPullParserException, IOException
    {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        int tagDepth = -1;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (tagDepth < 0 && tag.equals(parser.getName()))
                {
                    tagDepth = parser.getDepth();
                }
                else if (tagDepth >= 0 && childTag.equals(parser.getName()))
                {
                    return parser.nextText().trim();
                }
            }
            else if (event == XmlPullParser.END_TAG && parser.getDepth() == tagDepth)
            {
                return null;
            }
        }
        return null;
    }
}
