/*
 * Creates the model by reflection, walks the parser's events to the end of the document calling
 * onStartTag at each start tag, then returns the model.
 */
package com.lanravo.util;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import javax.inject.Inject;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Walks an XML resource and hands each start tag to a model that reads what it needs.
 */
public class XmlParseHelper {

    public interface XmlParsable {
        /**
         * Called with the parser at a start tag.
         */
        void onStartTag(XmlPullParser parser) throws XmlPullParserException, IOException;
    }

    @Inject
    public XmlParseHelper() {
    }

    public <T extends XmlParsable> T parse(XmlResourceParser parser, Class<T> clazz)
            throws XmlPullParserException, InstantiationException, IllegalAccessException, IOException {
        try {
            // clazz needs an accessible no-argument constructor, or newInstance throws.
            T parsable = clazz.newInstance();
            // Starts at the parser's current event, so a parser already on a start tag has that
            // tag delivered too.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    parsable.onStartTag(parser);
                }
            }
            return parsable;
        } finally {
            // The parser is closed even when parsing throws, so callers must not reuse it.
            parser.close();
        }
    }
}
