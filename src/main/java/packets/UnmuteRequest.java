package packets;

import app.chat.model.PrefRec;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A chat was unmuted, as the push service sends it: {@code <query xmlns='solrivia:unmute'><item jid='..' time='..'/></query>};
 * mtInfo holds jid as key and time as value.
 */
public final class UnmuteRequest extends IQ {
    public final PrefRec mtInfo;

    public UnmuteRequest(PrefRec mtInfo) {
        this.mtInfo = mtInfo;
    }

    @Override
    public String getChildElementXML() {
        final StringBuilder buf = new StringBuilder("<query xmlns=\"solrivia:unmute\">");
        if (mtInfo != null) {
            buf.append("<item jid=\"").append(StringUtils.escapeForXML(String.valueOf(mtInfo.key))).append('"');
            if (mtInfo.value != null) {
                buf.append(" time=\"").append(StringUtils.escapeForXML(mtInfo.value)).append('"');
            }
            buf.append("/>");
        }
        return buf.append("</query>").toString();
    }
}
