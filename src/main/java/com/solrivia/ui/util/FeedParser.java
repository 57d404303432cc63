/*
 * Walks an XmlPullParser inside an iq/query feed and turns each item element into a ChannelInfo.
 * parseItems advances the parser until it meets an item start tag, then hands control to
 * parseItem, which consumes events up to the item end tag. parseItems stops at the end of the
 * document or at a query or iq end tag. parseText gathers one element's text, and pull-parser
 * errors are rewrapped as IOException so callers handle one exception type.
 */
package com.solrivia.ui.util;

import app.chat.model.ChannelInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Utility for parsing generic iq/query and xml items **/
public final class FeedParser
{
    /**
     * The parser must be on the item start tag, because the jid attribute is read from the current
     * element before the first advance.
     */
    public static ChannelInfo parseItem(final XmlPullParser parser)
      throws IOException
    {
        final ChannelInfo channel = new ChannelInfo();
        channel.jid = parser.getAttributeValue("", "jid");

        boolean done = false;
        while (!done)
        {
            int eventType = -1;
            try
            {
                eventType = parser.next();
            } catch (XmlPullParserException ex)
            {
                throw new IOException(ex);
            }
            // getName returns null for text events, but the switch below only runs on start tags,
            // where a name is present.
            final String name = parser.getName();

            if (eventType == XmlPullParser.START_TAG)
            {
                // Unknown child elements get no case, so their text and end tags just pass through
                // the loop.
                switch (name)
                {
                    case "title":
                        channel.title = parseText(parser);
                        break;
                    case "description":
                        channel.description = parseText(parser);
                        break;
                    case "avatar":
                        channel.avatarBucket = parser.getAttributeValue("", "bucket");
                        break;
                    case "cover":
                        channel.coverBucket = parser.getAttributeValue("", "bucket");
                        break;
                    case "followers":
                        channel.notes = parser.getAttributeValue("", "number");
                        break;
                    case "status":
                        final String registered = parser.getAttributeValue("", "registered");
                        // Any value containing the substring no marks the channel unregistered; a
                        // missing attribute leaves regStatus as ChannelInfo initialised it.
                        if (registered != null)
                        {
                            channel.regStatus = !registered.contains("no");
                        }
                        break;
                    case "website":
                        channel.weblink = parseText(parser);
                        break;
                }
            }
            else if (eventType == XmlPullParser.END_TAG)
            {
                // Only the item end tag ends the loop; end tags of title, description and other
                // children are passed over.
                if ("item".equals(name))
                {
                    done = true;
                }
            }
        }
        return channel;
    }

    public static List<ChannelInfo> parseItems(final XmlPullParser parser)
      throws IOException
    {
        List<ChannelInfo> items = new ArrayList<>();
        boolean done = false;
        int eventType;
        String elementName;

        while (!done)
        {
            try
            {
                eventType = parser.next();
                elementName = parser.getName();
                // Items are collected in document order; other start tags between items are
                // ignored.
                if (eventType == XmlPullParser.START_TAG && elementName.equals("item"))
                {
                    items.add(parseItem(parser));
                }
                else if (FeedParser.isEndOfFeed(parser))
                {
                    break;
                }
            } catch (XmlPullParserException ex)
            {
                throw new IOException(ex);
            }
        }
        return items;
    }

    /**
     * Returns the concatenated text of the current element, nested children included, by reading
     * until an end tag at the start tag's depth. For <title>a<b>c</b></title> the result is ac.
     * Reaching END_DOCUMENT first returns whatever text was read.
     */
    private static String parseText(final XmlPullParser parser)
      throws IOException
    {
        final int initialDepth = parser.getDepth();
        try
        {
            final StringBuilder content = new StringBuilder();
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT
                    && !(event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
                if (event == XmlPullParser.TEXT) {
                    content.append(parser.getText());
                }
                event = parser.next();
            }
            return content.toString();
        } catch (XmlPullParserException ex)
        {
            throw new IOException(ex);
        }
    }

    /**
     * Inspects the current event without advancing, so it relies on the caller having just called
     * next(), as parseItems does.
     */
    public static synchronized boolean isEndOfFeed(final XmlPullParser parser)
      throws XmlPullParserException
    {
        return parser.getEventType() == XmlPullParser.END_DOCUMENT
          || (parser.getEventType() == XmlPullParser.END_TAG
          && (parser.getName().equals("query") || parser.getName().equals("iq")));
    }
}
