package packets;

import app.chat.model.PrefRec;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A push-service IQ about one chat's mute state: {@code <query xmlns='..'><item jid='..' time='..'/></query>};
 * mtInfo holds jid as key and time as value. The namespace tells the subclasses apart.
 */
public abstract class MuteItemPacket extends IQ {
    public final PrefRec mtInfo;
    private final String namespace;

    protected MuteItemPacket(String namespace, PrefRec mtInfo) {
        this.namespace = namespace;
        this.mtInfo = mtInfo;
    }

    @Override
    public String getChildElementXML() {
        final StringBuilder buf = new StringBuilder("<query xmlns=\"").append(namespace).append("\">");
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
