/*
 * Builds an AwsPacket from an IQ payload by walking pull-parser events until the closing query
 * tag. On each pass it notes whether the current event opens a url, permalink, endpoint or
 * formparams element, steps one event, and, if that event is text, stores it trimmed in the
 * matching packet field.
 */
package app.iq;

import java.io.IOException;

import packets.AwsPacket;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class AwsIqProvider implements IQProvider {
    
    @Override
    public final IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
      AwsPacket awsPacket = new AwsPacket();
      
      boolean done = false;
      // The flags are reset on every pass, so a value is captured only when its text is the very
      // next event after the opening tag; an element with no text directly inside it sets nothing.
      while (!done) {
          int eventType = parser.getEventType();
          boolean isUrl = false;
          boolean isPermalink = false;
          boolean isEndpoint = false;
          boolean isFormData = false;
          if (eventType == XmlPullParser.START_TAG) {
              String name = parser.getName();
              if (name.equals("url")) {
                  isUrl = true;
              }
              else if (name.equals("permalink")) {
                  isPermalink = true;
              }
              else if (name.equals("endpoint")) {
                  isEndpoint = true;
              }
              else if (name.equals("formparams")) {
                  isFormData = true;
              }
          }
          
          parser.next();   
          
          eventType = parser.getEventType();
          if (eventType == XmlPullParser.TEXT) {
             String text = parser.getText();
             if (text != null) {
                text = text.trim();
             }
             if (isUrl) {
                awsPacket.url = text;
             }
             else if (isPermalink) {
                awsPacket.permalink = text;
             }
             else if (isEndpoint) {
                awsPacket.endpoint = text;
             }
             else if (isFormData) {
                awsPacket.headers = text;
             }
          }
          else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
             done = true;
          }
      }
      
      new StringBuilder("AWS packet: url=").append(awsPacket.url);
      return awsPacket;
   }

}
