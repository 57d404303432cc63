/*
 * Asks the local XMPP domain, through custom "solrivia:awsop" query IQs, to resolve or delete
 * stored objects named by bucket and path. resolveUrl builds a query whose action depends on the
 * mode and waits for the reply through IqRequests.sendIqAndWait. It then turns an AwsPacket reply
 * into a ResolvedUrl, with parseHeaders turning the reply's newline-separated "name: value" text
 * into a map. deleteObject sends a GET IQ on the current connection and waits on its own packet
 * collector. Both methods report some failures by throwing InterruptedException rather than
 * returning a status.
 */
package com.solrivia.comm.xmpp.managers;

import android.text.TextUtils;

import app.chat.model.UserRec;
import packets.AwsPacket;
import com.solrivia.app.AppUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/** AWS operations requested over XMPP. */
public final class AwsOperations
{

	// parameter to resolveUrl
	public static final class ResolveMode
	{
		/**
		 * URL asks the server for "url" and builds the result from response.url; POST asks for
		 * "post" with a permanent attribute and builds the result from the endpoint.
		 */
		public static final int URL = 1;
		public static final int POST = 2;

		private static final int[] modes = { URL, POST };

		public static int[] values()
		{
			// The array is cloned, so callers can change the returned values without touching the
			// shared modes array.
			return modes.clone();
		}

		protected ResolveMode()
		{
		}
	}

	/**
	 * A mutable holder; headers is null when the reply had no usable header lines.
	 */
	public static final class ResolvedUrl
	{
		public URL url;
		public String permalink;
		public Map<String, String> headers;

		public ResolvedUrl(URL url, String permalink, Map<String, String> headers)
		{
			this.url = url;
			this.permalink = permalink;
			this.headers = headers;
		}
	}

	/**
	 * The mode must be ResolveMode.URL or ResolveMode.POST; any other value leaves action and
	 * permanentXml null. Throws InterruptedException when the reply is missing, of another type or
	 * carries an error, and returns null when the URL cannot be built.
	 */
	public static ResolvedUrl resolveUrl(final int mode, final String bucket, final String remotePath, final boolean permanent)
			throws InterruptedException
	{
		final String action;
		final String permanentXml;
		switch (mode)
		{
		case ResolveMode.URL:
			action = "url";
			permanentXml = "";
			break;
		case ResolveMode.POST:
			action = "post";
			// For example, permanent true gives the attribute text ` permanent="true"`, which is
			// added to the query only in POST mode.
			permanentXml = " permanent=\"" + permanent + "\"";
			break;
		default:
			action = null;
			permanentXml = null;
		}

		IQ r = new IQ()
		{

			@Override
			public String getChildElementXML()
			{
				// bucket and remotePath are XML-escaped, while action and permanentXml come from
				// fixed text and are inserted as they are.
				return "<query xmlns=\"solrivia:awsop\" get=\"" + action + "\"" + permanentXml + "><bucket>"
						+ StringUtils.escapeForXML(bucket) + "</bucket><fullpath>"
						+ StringUtils.escapeForXML(remotePath) + "</fullpath></query>";
			}
		};
		// A null reply also fails the instanceof check below, so a missing reply is reported the
		// same way as a wrong one.
		Packet packet = (Packet) IqRequests.sendIqAndWait(r, FederationUtils.getLocalDomainOrNull());

		if (!(packet instanceof AwsPacket))
		{
			throw new InterruptedException();
		}

		AwsPacket response = (AwsPacket) packet;
		if (response.getError() != null)
		{
			throw new InterruptedException();
		}

		String endpoint = response.endpoint == null ? null : "http://" + response.endpoint + "/";
		ResolvedUrl result = null;
		new StringBuilder().append("resolveUrlByBucketAndPath: response.url=").append(response.url).append(" response.endpoint=")
				.append(endpoint);
		try
		{
			// The URL comes from the server's url in URL mode and from the endpoint in POST mode;
			// a malformed value leaves result null.
			result = new ResolvedUrl(new URL(mode == ResolveMode.URL ? response.url : endpoint), response.permalink, parseHeaders(response.headers));
		}
		catch (MalformedURLException e)
		{
			// result stays null
		}

		return result;
	}

	/**
	 * Splits the text on '\n', then splits each line on ':' and keeps the first two trimmed
	 * pieces, so "Content-Type: text/plain" maps Content-Type to text/plain. A line with a missing
	 * or empty name or value is skipped. A value that holds its own colon keeps only the part
	 * before it, so "Host: a:80" stores "a".
	 */
	private static Map<String, String> parseHeaders(String headers)
	{
		Map<String, String> result = null;
		if (headers != null)
		{
			result = new HashMap<String, String>();

			TextUtils.StringSplitter la = new TextUtils.SimpleStringSplitter('\n');
			TextUtils.StringSplitter ld = new TextUtils.SimpleStringSplitter(':');
			la.setString(headers);
			for (String line : la)
			{
				ld.setString(line);
				Iterator<String> it = ld.iterator();
				String name = it.hasNext() ? it.next().trim() : null;
				String value = it.hasNext() ? it.next().trim() : null;
				if (AppUtils.isNotEmpty(name) && AppUtils.isNotEmpty(value))
				{
					result.put(name, value);
					new StringBuilder().append("HTTP header: ").append(name).append(": ").append(value);
				}
			}

			// An empty map becomes null, so headers is either null or non-empty.
			if (result.isEmpty())
			{
				result = null;
			}
		}
		return result;
	}

	/**
	 * Returns false without sending anything when the user's JID is not set, and throws
	 * InterruptedException when there is no connection.
	 */
	public static boolean deleteObject(final String bucket, final String remotePath) throws InterruptedException
	{
		boolean result = false;

		String localJid = null;
		try
		{
			localJid = UserRec.getInstance().getJid();
		}
		catch (UserRec.JidNotSetException e1)
		{
			return result;
		}

		final XMPPConnection xmppConnection = XmppManager.getInstance().getConnection();
		if (xmppConnection == null)
		{
			throw new InterruptedException();
		}

		IQ response = new IQ()
		{

			@Override
			public String getChildElementXML()
			{
				return "<query xmlns=\"solrivia:awsop\" get=\"delete\"><bucket>" + StringUtils.escapeForXML(bucket)
						+ "</bucket><fullpath>" + StringUtils.escapeForXML(remotePath) + "</fullpath></query>";
			}
		};

		// A random UUID as the packet ID lets the PacketIDFilter below match only the reply to
		// this request.
		response.setPacketID(UUID.randomUUID().toString());
		response.setFrom(localJid);
		response.setTo(FederationUtils.getLocalDomainOrNull());
		response.setType(IQ.Type.GET);

		// The collector is registered before sending, so a reply that comes back at once is still
		// caught.
		PacketCollector col = xmppConnection.createPacketCollector(new PacketIDFilter(response.getPacketID()));
		XmppManager.sendIfConnected(response);

		// Blocks for at most the reply timeout. The reply itself is not read, and result becomes
		// true once the wait ends.
		col.nextResult(SmackConfiguration.getPacketReplyTimeout());
		col.cancel();
		result = true;

		return result;
	}

}
