package packets;

import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * Packet filters for the listeners XmppManager attaches.
 */
public final class PacketFilters {
    private PacketFilters() {}

    /** An empty OrFilter, to which the caller adds the alternatives. */
    public static PacketFilter createOrFilter() {
        return new OrFilter();
    }

    /** Accepts every packet; the listener itself picks what it handles. */
    public static PacketFilter createFilter() {
        return new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return true;
            }
        };
    }
}
