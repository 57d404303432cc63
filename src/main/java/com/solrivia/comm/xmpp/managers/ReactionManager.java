/*
 * Implements ReactionStore by sending reaction IQs to the "reactions." subdomain of the local
 * domain and turning the replies into ContentValues rows. Each request gets a unique packet ID. A
 * PacketIDFilter collector is opened before XmppManager.sendIfConnected sends the request, then
 * waits for up to Smack's reply timeout and is cancelled. Failures map to ReactionException codes:
 * 1 when there is no connected session, 8 when the reply is missing or unusable. Summary replies
 * become per-message count rows and detail replies become rows for the latest reaction. All rows
 * from one reply share a single "updated" time.
 */
package com.solrivia.comm.xmpp.managers;

import android.content.ContentValues;

import app.chat.model.Reaction;
import app.chat.model.ReactionType;
import packets.ReactionList;
import packets.ReactionUsers;
import com.solrivia.service.social.ReactionException;
import community.ReactionDetailsRequest;
import community.ReactionSetRequest;
import community.ReactionSummaryRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public final class ReactionManager implements ReactionStore
{

	/**
	 * Returns one row per entry of the ReactionUsers reply, or an empty list when the reply holds
	 * no reactions.
	 */
	@Override
	public final List<ContentValues> queryMessagesByIds(List<String> messageIds) throws ReactionException
	{
		List<ContentValues> result = null;
		
		XMPPConnection conn = XmppManager.getInstance().getConnection();
		ReactionSummaryRequest iq = new ReactionSummaryRequest(messageIds);
		iq.setTo("reactions." + FederationUtils.getLocalDomainOrNull());
		iq.setPacketID(UUID.randomUUID().toString());
		if (conn == null || !conn.isConnected())
		{
			throw new ReactionException(1);
		}
		PacketCollector col = conn.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		XmppManager.sendIfConnected(iq);
	
		Packet reply = col.nextResult(SmackConfiguration.getPacketReplyTimeout());
		col.cancel();
		// A reply of any other type throws code 8 here; a null reply passes this check and is
		// rejected by the null test that follows.
		if (reply != null && !(reply instanceof ReactionUsers)) {
			throw new ReactionException(8);
		}
		ReactionUsers r = (ReactionUsers) reply;
		
		if(r==null) {
			throw new ReactionException(8);
		}
		result = toReactionValues(r);
		return result;
	}
	
	/**
	 * Each row holds the counts for like, love and smile. your_reaction_type is 0 when latest is
	 * null and is otherwise the code of latest.type, so THUMBS_UP gives 2.
	 */
	private static List<ContentValues> toReactionValues(ReactionUsers r) {
		List<ContentValues> result = new ArrayList<ContentValues>();
		
		if(r.reactions==null) return result;

		// The time is read once before the loop, so every row built from one reply gets the same
		// "updated" value.
		long now = System.currentTimeMillis();
		
		for(Reaction reaction : r.reactions) {
			ContentValues cv = new ContentValues();
			cv.put("jid", reaction.reactionType);
			cv.put("like", reaction.thumbsUpCount);
			cv.put("love", reaction.heartCount);
			cv.put("smile", reaction.smileyCount);
			cv.put("your_reaction_type", reaction.latest == null ? 0 : toReactionCode(reaction.latest.type));
			cv.put("updated", now);
			result.add(cv);
		}
		
		return result;
	}

	/**
	 * Builds one row per entry of a ReactionList, holding the reaction code of the latest reaction
	 * and its timestamp.
	 */
	private static List<ContentValues> toReactionRows(ReactionList r) {
		List<ContentValues> result = new ArrayList<ContentValues>();
		
		if(r.reactions==null) return result;

		long now = System.currentTimeMillis();
		
		for(Reaction reaction : r.reactions) {
			ContentValues cv = new ContentValues();
			cv.put("jid", reaction.reactionType);
			// Each entry here must carry latest; its type and timestamp are read without a null
			// check on latest.
			cv.put("type", toReactionCode(reaction.latest.type));
			// A null timestamp falls back to the same "now" that goes into "updated".
			cv.put("timestamp", reaction.latest.timestamp==null ? now : reaction.latest.timestamp);
			cv.put("updated", now);
			result.add(cv);
		}
		
		return result;
	}

	/**
	 * limit goes into the ReactionDetailsRequest, with no before or after bound. Unlike
	 * queryMessagesByIds, the connection is checked before the request is built.
	 */
	@Override
	public final List<ContentValues> queryMessages(Integer limit) throws ReactionException
	{
		List<ContentValues> result;

		XMPPConnection conn = XmppManager.getInstance().getConnection();
		if (conn == null || !conn.isConnected())
		{
			throw new ReactionException(1);
		}
        ReactionDetailsRequest iq = new ReactionDetailsRequest(limit).before(null).after(null);
        iq.setTo("reactions." + FederationUtils.getLocalDomainOrNull());
        iq.setPacketID(UUID.randomUUID().toString());
		PacketCollector col = conn.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		XmppManager.sendIfConnected(iq);

		Packet reply = col.nextResult(SmackConfiguration.getPacketReplyTimeout());
		col.cancel();
		// Same rule as in queryMessagesByIds: a wrong type throws here and a null reply throws
		// just below.
		if (reply != null && !(reply instanceof ReactionList))
		{
			throw new ReactionException(8);
		}
		ReactionList r = (ReactionList) reply;
		if (r == null)
		{
			throw new ReactionException(8);
		}

		result = toReactionRows(r);
		return result;
	}

	/**
	 * Sends a SET IQ with the JID, reaction type and provider. timestamp is not passed to
	 * ReactionSetRequest. Throws code 1 when not connected and code 8 on a timeout or an error
	 * reply.
	 */
	@Override
	public final void saveReaction(String jid, int reactionType,
			String provider, long timestamp) throws ReactionException
	{
		new StringBuilder().append("send(").append(jid).append(", ").append(reactionType).append(", ").append(provider).append(", ")
				.append(timestamp).append(")");
		ReactionSetRequest iq = new ReactionSetRequest(jid, reactionType, provider);
		iq.setType(IQ.Type.SET);
		iq.setTo("reactions." + FederationUtils.getLocalDomainOrNull());

		// The ID comes from Packet.nextID() rather than a UUID; the collector below matches on
		// whatever ID is set here.
		iq.setPacketID(Packet.nextID());
		iq.getChildElementXML();
		final XMPPConnection xmppConnection = XmppManager.getInstance().getConnection();
		if (xmppConnection == null || !xmppConnection.isConnected())
		{
			throw new ReactionException(1);
		}
        PacketCollector col = xmppConnection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		XmppManager.sendIfConnected(iq);

		// Wait up to a certain number of seconds for a reply.
		Packet result = col.nextResult(SmackConfiguration.getPacketReplyTimeout());
		col.cancel();
		// A timeout or an error IQ throws. Any other reply with this ID ends the call normally.
		if (result == null || (result instanceof IQ && ((IQ) result).getType() == IQ.Type.ERROR))
		{
			throw new ReactionException(8);
		}

	}

    /**
     * Maps HEART to 1, THUMBS_UP to 2, SMILEY to 3 and NOTHING to 0. Any other constant throws
     * IllegalArgumentException, and a null type throws NullPointerException from the enum switch.
     */
    private static int toReactionCode(app.chat.model.ReactionType type) {
        switch (type) {
            case HEART:
                return 1;
            case THUMBS_UP:
                return 2;
            case SMILEY:
                return 3;
            case NOTHING:
                return 0;
            default:
                throw new IllegalArgumentException("Unknown type of reaction.");
        }
    }
}
