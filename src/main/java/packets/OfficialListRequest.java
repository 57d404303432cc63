/*
 * Holds the channel list the channel service returned; serialised, it is only an empty
 * solrivia:official:list query, so the list itself is never written out.
 */
package packets;

import app.chat.model.ChannelInfo;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * The channel service's list of channels (solrivia:official:list).
 */
public final class OfficialListRequest extends IQ {
    public final List<ChannelInfo> channelInfos;

    public OfficialListRequest(List<ChannelInfo> channelInfos) {
        this.channelInfos = channelInfos;
    }

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"solrivia:official:list\"/>";
    }
}
