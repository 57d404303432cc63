package server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.charset.CharsetUtil;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaBuilderFactory;
import org.apache.vysper.mina.codec.StanzaWriterProtocolEncoder;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xml.decoder.XMPPDecoder;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.Plain;
import org.apache.vysper.xmpp.authorization.SASLMechanism;
import org.apache.vysper.xmpp.delivery.StanzaRelay;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.failure.DeliveryException;
import org.apache.vysper.xmpp.delivery.failure.DeliveryFailureStrategy;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.delivery.failure.RemoteServerNotFoundException;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.modules.Module;
import org.apache.vysper.xmpp.modules.extension.xep0077_inbandreg.InBandRegistrationModule;
import org.apache.vysper.xmpp.modules.extension.xep0119_xmppping.XmppPingModule;
import org.apache.vysper.xmpp.modules.roster.RosterModule;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.modules.servicediscovery.ServiceDiscoveryModule;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.ServerFeatures;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;

/**
 * Stand-in for the app's chat server, which can't be had: Apache Vysper 0.7 in this process, one
 * XMPP domain for each name FederationUtils picks from a phone number, each on its own loopback
 * address and on port 443 as XmppManager connects (the hosts file of this folder maps the names,
 * the m-prefixed hosts of a debug build included). It speaks STARTTLS with the stand-ins'
 * certificate (common name *.chat.example, the name Smack checks), SASL DIGEST-MD5 and PLAIN,
 * resource binding, roster, presence, message routing between all its domains, offline storage
 * with delay, vcard-temp stored whole and ping, and the app's own namespaces through the modules of
 * this folder ({@link AccountModule}, {@link AwsModule}, {@link MessageModule}, {@link BlockingModule},
 * {@link FriendsModule}, {@link ChannelModule}, {@link CommunityModule}, {@link ShopModule},
 * {@link GroupService}, {@link BirthdayModule}). Stanzas to the other names the app
 * addresses (search.*.messenger.example, official.im.messenger.example and the push., shop.,
 * reactions. and groupchat. subdomains) reach the modules added with {@link #addModule}: a module's
 * handler is found by the stanza's first element, whatever its address; with none, the sender gets
 * the error a server gives for a service it lacks.
 */
public final class ChatServer {

    /** The domains FederationUtils picks, and the loopback address of each (as in the hosts file). */
    static final Map<String, String> DOMAINS = new LinkedHashMap<String, String>();
    static {
        DOMAINS.put("na.chat.example", "127.0.0.1");
        DOMAINS.put("im.chat.example", "127.0.0.3");
        DOMAINS.put("sa.chat.example", "127.0.0.4");
        DOMAINS.put("sp.chat.example", "127.0.0.5");
    }
    static final int PORT = 443;

    private static final OpenStorageProviderRegistry storage = new OpenStorageProviderRegistry();
    private static final Accounts accounts = new Accounts();
    private static final Map<String, Domain> domains = new LinkedHashMap<String, Domain>();

    private ChatServer() {}

    static synchronized void start() throws Exception {
        storage.add(accounts);
        storage.add(new MemoryRosterManager());
        storage.add(new OfflineStore());
        for (Map.Entry<String, String> entry : DOMAINS.entrySet()) {
            Domain domain = new Domain(entry.getKey());
            domains.put(entry.getKey(), domain);
            domain.listen(entry.getValue());
        }
    }

    /** Adds a module (handlers, components) to every domain. */
    public static synchronized void addModule(Module module) {
        for (Domain domain : domains.values()) {
            domain.context.addModule(module);
        }
    }

    public static Accounts accounts() {
        return accounts;
    }

    /**
     * Ends every session of a bare JID, or the one session of a full JID, as a broken network does:
     * the socket closes under the client, and the server handles the session as aborted.
     */
    public static void drop(String address) {
        Entity jid = EntityImpl.parseUnchecked(address);
        Domain domain = domainOf(jid);
        List<SessionContext> sessions = domain.context.getResourceRegistry().getSessions(jid);
        if (jid.isResourceSet()) {
            SessionContext session = domain.context.getResourceRegistry().getSessionContext(jid.getResource());
            sessions = session == null ? Collections.<SessionContext>emptyList() : Collections.singletonList(session);
        }
        for (SessionContext session : sessions) {
            try {
                session.endSession(SessionContext.SessionTerminationCause.CONNECTION_ABORT);
            } catch (IllegalArgumentException endedMeanwhile) {
                // the session ended on its own between the lookup and here
            }
        }
    }

    /**
     * While away, the server takes in what the clients send and answers none of it, as one that a
     * broken route has cut off; the sockets stay open.
     */
    public static volatile boolean away;

    /** The vCard a bare JID keeps on the server, as it was set, or null. */
    public static XMLElement vcard(String bareJid) {
        return VcardModule.card(EntityImpl.parseUnchecked(bareJid));
    }

    /** The bare JIDs an account blocked. */
    public static java.util.Set<String> blocklist(String bareJid) {
        return BlockingModule.listOf(EntityImpl.parseUnchecked(bareJid));
    }

    /** The members' bare JIDs of a group, or null when there is no such group. */
    public static java.util.Set<String> groupMembers(String room) {
        return GroupService.members(room);
    }

    /** Whether an account follows a channel. */
    public static boolean follows(String bareJid, String channel) {
        return ChannelModule.follows(bareJid, channel);
    }

    /** Posts to a channel: its followers get the text from it. */
    public static void post(String channel, String text) {
        ChannelModule.post(channel, text);
    }

    /** The abuse reports received, oldest first. */
    public static List<String> reports() {
        return FriendsModule.reports;
    }

    /** The place an account shares (latitude, longitude), or null when it shares none. */
    public static double[] place(String bareJid) {
        return CommunityModule.place(bareJid);
    }

    /** The reaction an account last gave another (love, like, smile or none), or null. */
    public static String reaction(String from, String to) {
        CommunityModule.Reaction reaction = CommunityModule.reaction(from, to);
        return reaction == null ? null : reaction.type;
    }

    /** How many times the shop's pack of a version was fetched from the HTTP stand-in. */
    public static int packFetches(String pack, String version) {
        return ShopModule.fetches(pack, version);
    }

    /**
     * Hands a stanza a service makes to its addressee, as the addressee's domain relays it: to the
     * sessions of a user, or to offline storage.
     */
    public static void deliver(Stanza stanza) {
        Domain domain = domainOf(stanza.getTo());
        if (domain != null) {
            try {
                domain.context.getStanzaRelay().relay(stanza.getTo(), stanza, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
            } catch (DeliveryException e) {
                // not deliverable: dropped, as a server drops it
            }
        }
    }

    /** The domain of a JID: its own, or the one it is a subdomain of; null for other names. */
    static Domain domainOf(Entity jid) {
        String name = jid.getDomain();
        for (Map.Entry<String, Domain> entry : domains.entrySet()) {
            if (name.equals(entry.getKey()) || name.endsWith("." + entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** One XMPP domain: its runtime context, with the relays, features and modules it serves. */
    static final class Domain {
        final DefaultServerRuntimeContext context;
        final DeliveringInternalInboundStanzaRelay internalRelay;

        Domain(String name) throws IOException {
            Entity serverEntity = new EntityImpl(null, name, null);
            ResourceRegistry resources = new ResourceRegistry();
            internalRelay = new DeliveringInternalInboundStanzaRelay(serverEntity, resources, storage);
            StanzaRelayBroker broker = new StanzaRelayBroker();
            broker.setInternalRelay(internalRelay);
            broker.setExternalRelay(new Federation());

            List<SASLMechanism> mechanisms = new ArrayList<SASLMechanism>();
            mechanisms.add(new DigestMd5());
            mechanisms.add(new Plain());
            ServerFeatures features = new ServerFeatures();
            features.setAuthenticationMethods(mechanisms);

            List<HandlerDictionary> dictionaries = new ArrayList<HandlerDictionary>();
            dictionaries.add(new org.apache.vysper.xmpp.modules.core.base.BaseStreamStanzaDictionary());
            dictionaries.add(new org.apache.vysper.xmpp.modules.core.starttls.StartTLSStanzaDictionary());
            dictionaries.add(new DigestMd5.Dictionary());
            dictionaries.add(new org.apache.vysper.xmpp.modules.core.bind.BindResourceDictionary());
            dictionaries.add(new org.apache.vysper.xmpp.modules.core.session.SessionStanzaDictionary());

            context = new DefaultServerRuntimeContext(serverEntity, broker, features, dictionaries, resources) {
                // Vysper's own processor hands a session's stanzas to a pool, where the answer to
                // starttls can overtake the note that the stream header went out, and the client
                // gets a second header. Here each session's stanzas are handled in order, on its
                // own I/O thread.
                private final StanzaProcessor inOrder = new ProtocolWorker() {
                    @Override
                    public void processStanza(ServerRuntimeContext context,
                            SessionContext session, Stanza stanza, SessionStateHolder state) {
                        if (!away) {
                            super.processStanza(context, session, stanza, state);
                        }
                    }
                };

                @Override
                public StanzaProcessor getStanzaProcessor() {
                    return inOrder;
                }
            };
            context.setStorageProviderRegistry(storage);
            context.setTlsContextFactory(() -> {
                try {
                    return StandIns.serverTls();
                } catch (Exception e) {
                    throw new java.security.GeneralSecurityException(e);
                }
            });
            broker.setServerRuntimeContext(context);
            internalRelay.setServerRuntimeContext(context);

            context.addModule(new ServiceDiscoveryModule());
            context.addModule(new RosterModule());
            context.addModule(new XmppPingModule());
            context.addModule(new AccountModule());
            // Vysper names in-band registration among the stream features only while its own
            // module is there; its handler stays unused, the one of AccountModule comes first.
            context.addModule(new InBandRegistrationModule());
            context.addModule(new VcardModule());
            context.addModule(new MessageModule());
            context.addModule(new AwsModule());
            context.addModule(new BlockingModule());
            context.addModule(new FriendsModule());
            context.addModule(new ChannelModule());
            context.addModule(new CommunityModule());
            context.addModule(new ShopModule());
            context.addModule(new BirthdayModule());
        }

        /** Listens on one loopback address only, so that the HTTP stand-in can have port 443 too. */
        void listen(String address) throws IOException {
            NioSocketAcceptor acceptor = new NioSocketAcceptor();
            DefaultIoFilterChainBuilder filters = new DefaultIoFilterChainBuilder();
            // Vysper's codec encodes and decodes with one UTF-8 encoder and one decoder that every
            // session shares (CharsetUtil), and neither may be used by two threads at once: on a
            // busy machine a decode threw when another session's thread reset the decoder, and the
            // server dropped the session it was reading. Each is used by one call at a time.
            filters.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory() {
                @Override
                public ProtocolEncoder getEncoder(IoSession session) {
                    return new StanzaWriterProtocolEncoder() {
                        @Override
                        public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
                            synchronized (CharsetUtil.UTF8_ENCODER) {
                                super.encode(session, message, out);
                            }
                        }
                    };
                }

                @Override
                public ProtocolDecoder getDecoder(IoSession session) {
                    return new XMPPDecoder(new StanzaBuilderFactory()) {
                        @Override
                        protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
                            synchronized (CharsetUtil.UTF8_DECODER) {
                                return super.doDecode(session, in, out);
                            }
                        }
                    };
                }
            }));
            acceptor.setFilterChainBuilder(filters);
            XmppIoHandlerAdapter adapter = new XmppIoHandlerAdapter();
            adapter.setServerRuntimeContext(context);
            acceptor.setHandler(adapter);
            acceptor.setReuseAddress(true);
            acceptor.bind(new InetSocketAddress(address, PORT));
        }
    }

    /**
     * What a domain relays to names outside it: another domain of this server gets it as its own
     * inbound stanza (the federation of the real servers, in one process); any other name is
     * unknown, so the sender gets remote-server-not-found.
     */
    static final class Federation implements StanzaRelay {
        public void relay(Entity receiver, Stanza stanza, DeliveryFailureStrategy failure) throws DeliveryException {
            Domain domain = domainOf(receiver);
            if (domain != null) {
                domain.internalRelay.relay(receiver, stanza, failure);
            } else if (failure != null) {
                failure.process(stanza, Collections.<DeliveryException>singletonList(new RemoteServerNotFoundException()));
            }
        }
    }
}
