package packets;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks the channel service to move the user's channel subscriptions over (and its answer): {@code <query xmlns='solrivia:official:master:migrate:subscription'/>}.
 */
public final class MigrateSubscriptionRequest extends IQ {

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"solrivia:official:master:migrate:subscription\"/>";
    }
}
