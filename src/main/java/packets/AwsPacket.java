package packets;

import org.jivesoftware.smack.packet.IQ;

/**
 * The server's answer to a solrivia:awsop query: a download url, a permanent link, the upload
 * endpoint and the upload form fields ("Name: value" lines) in headers.
 */
public final class AwsPacket extends IQ {
    public String url;
    public String permalink;
    public String endpoint;
    public String headers;

    @Override
    public String getChildElementXML() {
        return null;
    }
}
