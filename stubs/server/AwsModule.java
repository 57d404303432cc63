/*
 * Answers the awsop get IQ by checking bucket and fullpath, then building one reply whose children
 * depend on the get attribute. A missing element, a slash in the bucket, a leading slash in the
 * path or an unknown action gives bad-request 400.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;
import org.apache.vysper.xmpp.stanza.StanzaErrorType;

/**
 * Part of the chat-server stand-in: solrivia:awsop, which hands the app the S3 addresses of its
 * media, here on the HTTP stand-in. get="url" answers the download URL and permalink of bucket and
 * path; get="post" the upload endpoint (path style, as AwsOperations prefixes it with http://) and
 * the form fields of a POST policy limited to that bucket and folder for an hour, signed with the
 * key the HTTP stand-in checks; get="delete" deletes the object.
 */
final class AwsModule extends DefaultModule {

    static final String NAMESPACE = "solrivia:awsop";

    @Override
    public String getName() {
        return "awsop";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NAMESPACE, new Handler()));
    }

    static final class Handler extends DefaultIQHandler {
        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, NAMESPACE);
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
            XMLElement query = stanza.getFirstInnerElement();
            String action = query.getAttributeValue("get");
            String bucket = NamespaceHandler.text(query, "bucket");
            String path = NamespaceHandler.text(query, "fullpath");
            if (bucket == null || path == null || bucket.contains("/") || path.startsWith("/")) {
                return AccountModule.error(stanza, StanzaErrorCondition.BAD_REQUEST, StanzaErrorType.MODIFY, 400);
            }
            String link = "https://" + HttpStandIn.S3_HOST + "/" + bucket + "/" + path;
            StanzaBuilder reply = StanzaBuilder.createDirectReply(stanza, true, IQStanzaType.RESULT)
                .startInnerElement("query", NAMESPACE);
            if ("url".equals(action)) {
                reply.startInnerElement("url", NAMESPACE).addText(link).endInnerElement();
                reply.startInnerElement("permalink", NAMESPACE).addText(link).endInnerElement();
            } else if ("post".equals(action)) {
                reply.startInnerElement("permalink", NAMESPACE).addText(link).endInnerElement();
                reply.startInnerElement("endpoint", NAMESPACE).addText(HttpStandIn.S3_HOST + "/" + bucket).endInnerElement();
                // The policy folder is the path up to and including its last slash, so "a/b/c.jpg"
                // gives "a/b/". A path with no slash gives "", which the starts-with condition
                // matches for every key in the bucket.
                reply.startInnerElement("formparams", NAMESPACE).addText(formParams(bucket, path.substring(0, path.lastIndexOf('/') + 1))).endInnerElement();
            } else if ("delete".equals(action)) {
                HttpStandIn.delete(HttpStandIn.S3_HOST, "/" + bucket + "/" + path);
            } else {
                return AccountModule.error(stanza, StanzaErrorCondition.BAD_REQUEST, StanzaErrorType.MODIFY, 400);
            }
            return reply.endInnerElement().build();
        }
    }

    /** The fields of an S3 POST policy, one "name: value" line each, as AwsOperations reads them. */
    static String formParams(String bucket, String folder) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();
        String date = day.format(now);
        String credential = "STANDIN/" + date.substring(0, 8) + "/eu-west-1/s3/aws4_request";
        String policy = "{\"expiration\":\"" + iso.format(new Date(now.getTime() + 3600000L)) + "\",\"conditions\":["
            + "{\"bucket\":\"" + bucket + "\"},[\"starts-with\",\"$key\",\"" + folder + "\"],{\"acl\":\"public-read\"},"
            + "{\"x-amz-algorithm\":\"AWS4-HMAC-SHA256\"},{\"x-amz-credential\":\"" + credential + "\"},"
            + "{\"x-amz-date\":\"" + date + "\"}]}";
        String encoded = new String(Base64.encodeBase64(policy.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        return "x-amz-algorithm: AWS4-HMAC-SHA256\n"
            + "x-amz-credential: " + credential + "\n"
            + "x-amz-date: " + date + "\n"
            + "policy: " + encoded + "\n"
            + "x-amz-signature: " + HttpStandIn.sign(encoded);
    }
}
