/*
 * Holds one channel's details as the channel service returned them; serialised, it is only an
 * empty solrivia:official:get query, without those details.
 */
package packets;

import app.chat.model.ChannelInfo;

import org.jivesoftware.smack.packet.IQ;

/**
 * The channel service's details of one channel (solrivia:official:get).
 */
public final class OfficialGetRequest extends IQ {
    public final ChannelInfo channelInfo;

    public OfficialGetRequest(ChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
    }

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"solrivia:official:get\"/>";
    }
}
