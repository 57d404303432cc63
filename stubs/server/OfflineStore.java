package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.AbstractOfflineStorageProvider;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

/**
 * Part of the chat-server stand-in: offline storage (XEP-0160). What reaches an account while none
 * of its sessions is online is kept and handed out at its next available presence, each stanza
 * stamped with the time it arrived (XEP-0203 delay), which Vysper's memory store leaves out.
 */
final class OfflineStore extends AbstractOfflineStorageProvider {

    private final Map<String, List<Stanza>> stored = new HashMap<String, List<Stanza>>();

    @Override
    protected void storeStanza(Stanza stanza) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Stanza stamped = StanzaBuilder.createClone(stanza, true, null)
            .startInnerElement("delay", "urn:xmpp:delay")
            .addAttribute("from", stanza.getTo().getDomain())
            .addAttribute("stamp", format.format(new Date()))
            .endInnerElement().build();
        String jid = stanza.getTo().getBareJID().getFullQualifiedName();
        synchronized (stored) {
            List<Stanza> list = stored.get(jid);
            if (list == null) {
                stored.put(jid, list = new ArrayList<Stanza>());
            }
            list.add(stamped);
        }
    }

    public Collection<Stanza> getStanzasForBareJID(String bareJid) {
        synchronized (stored) {
            List<Stanza> list = stored.remove(bareJid);
            return list == null ? new ArrayList<Stanza>() : list;
        }
    }
}
