/*
 * Keeps the community state in process memory, in static concurrent maps of published places and
 * of reactions keyed by bare JID, which every domain shares and ChatServer's accessors read. One
 * Handler per namespace answers IQ sets, choosing its branch by that namespace and building the
 * result from the session's bare JID. The nearby search filters the places by the vCard's gender
 * and age, sorts them by great-circle distance and keeps as many as were asked for. Setting a
 * reaction stores it and hands a reaction message to the target through ChatServer.deliver. The
 * summary and received answers scan every reactor's map.
 */
package server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

/**
 * Part of the chat-server stand-in: the community, answered whatever name it is addressed to (the
 * domain, reactions.&lt;domain&gt;).
 * <ul>
 * <li>solrivia:community:location: the place an account publishes; one with no location does not
 * share it and is left out of the nearby search.</li>
 * <li>solrivia:community:nearby: the other sharing accounts, nearest first (km), up to the results
 * asked, narrowed by gender and age from their vCards, with their last presence (now while online,
 * else when they last published) and profile name and avatar thumbnail link.</li>
 * <li>solrivia:community:reactions:set: each account's reaction (love, like, smile, none) to
 * another; the target is sent it as a reaction message.</li>
 * <li>solrivia:community:reactions:summary: for each JID asked, the count of each reaction type it
 * holds, and when the asker sent the type it gave it.</li>
 * <li>solrivia:community:reactions:details:received: the reactions the asker holds, newest first,
 * within limit, before and after (s).</li>
 * </ul>
 */
final class CommunityModule extends DefaultModule {

    static final String LOCATION = "solrivia:community:location";
    static final String NEARBY = "solrivia:community:nearby";
    static final String SET = "solrivia:community:reactions:set";
    static final String SUMMARY = "solrivia:community:reactions:summary";
    static final String RECEIVED = "solrivia:community:reactions:details:received";

    /** A published place and when it came. */
    private static final class Place {
        final double latitude, longitude;
        final long time = System.currentTimeMillis();

        Place(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /** A reaction one account gave another. */
    static final class Reaction {
        final String type;
        final long time = System.currentTimeMillis();

        Reaction(String type) {
            this.type = type;
        }
    }

    /** The sharing accounts' places, by bare JID. */
    private static final Map<String, Place> places = new ConcurrentHashMap<String, Place>();
    /** Each account's reactions to others: by reactor, then by target, bare JIDs. */
    static final Map<String, Map<String, Reaction>> reactions = new ConcurrentHashMap<String, Map<String, Reaction>>();

    @Override
    public String getName() {
        return "community";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        for (String namespace : new String[] {LOCATION, NEARBY, SET, SUMMARY, RECEIVED}) {
            dictionary.add(new NamespaceHandlerDictionary(namespace, new Handler(namespace)));
        }
    }

    /** The place an account shares, or null. */
    static double[] place(String jid) {
        Place place = places.get(jid);
        return place == null ? null : new double[] {place.latitude, place.longitude};
    }

    /** The reaction an account gave a target, or null. */
    static Reaction reaction(String reactor, String target) {
        Map<String, Reaction> given = reactions.get(reactor);
        return given == null ? null : given.get(target);
    }

    static final class Handler extends NamespaceHandler {
        Handler(String namespace) {
            super(namespace);
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
            XMLElement query = stanza.getFirstInnerElement();
            String owner = session.getInitiatingEntity().getBareJID().getFullQualifiedName();
            StanzaBuilder reply = StanzaBuilder.createDirectReply(stanza, true, IQStanzaType.RESULT);
            if (LOCATION.equals(namespace)) {
                List<XMLElement> location = query.getInnerElementsNamed("location");
                if (location.isEmpty()) {
                    places.remove(owner);
                } else {
                    places.put(owner, new Place(Double.parseDouble(NamespaceHandler.text(location.get(0), "latitude")),
                        Double.parseDouble(NamespaceHandler.text(location.get(0), "longitude"))));
                }
            } else if (NEARBY.equals(namespace)) {
                reply.startInnerElement("query", NEARBY);
                nearby(owner, query, reply);
                reply.endInnerElement();
            } else if (SET.equals(namespace)) {
                set(owner, query);
            } else if (SUMMARY.equals(namespace)) {
                reply.startInnerElement("query", SUMMARY);
                summary(owner, query, reply);
                reply.endInnerElement();
            } else {
                reply.startInnerElement("query", RECEIVED);
                received(owner, query, reply);
                reply.endInnerElement();
            }
            return reply.build();
        }
    }

    private static void nearby(String owner, XMLElement query, StanzaBuilder reply) {
        XMLElement location = query.getInnerElementsNamed("location").get(0);
        double latitude = Double.parseDouble(NamespaceHandler.text(location, "latitude"));
        double longitude = Double.parseDouble(NamespaceHandler.text(location, "longitude"));
        int results = Integer.parseInt(NamespaceHandler.text(query, "results"));
        String gender = NamespaceHandler.text(query, "gender");
        String minAge = NamespaceHandler.text(query, "minage");
        String maxAge = NamespaceHandler.text(query, "maxage");
        List<String> found = new ArrayList<String>();
        for (Map.Entry<String, Place> entry : places.entrySet()) {
            XMLElement card = VcardModule.card(EntityImpl.parseUnchecked(entry.getKey()));
            int age = card == null ? -1 : age(NamespaceHandler.text(card, "BDAY"));
            if (entry.getKey().equals(owner)
                || (gender != null && (card == null || !gender.equalsIgnoreCase(NamespaceHandler.text(card, "gender"))))
                || (minAge != null && age < Integer.parseInt(minAge))
                || (maxAge != null && (age < 0 || age > Integer.parseInt(maxAge)))) {
                continue;
            }
            found.add(entry.getKey());
        }
        found.sort(Comparator.comparingDouble(jid -> distance(latitude, longitude, places.get(jid))));
        SimpleDateFormat presence = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        presence.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (String jid : found.subList(0, Math.min(results, found.size()))) {
            Entity user = EntityImpl.parseUnchecked(jid);
            XMLElement card = VcardModule.card(user);
            boolean online = !ChatServer.domainOf(user).context.getResourceRegistry().getSessions(user).isEmpty();
            reply.startInnerElement("user", NEARBY);
            leaf(reply, NEARBY, "username", user.getNode());
            leaf(reply, NEARBY, "domain", user.getDomain());
            leaf(reply, NEARBY, "distance", String.valueOf(distance(latitude, longitude, places.get(jid))));
            leaf(reply, NEARBY, "last-presence", presence.format(online ? System.currentTimeMillis() : places.get(jid).time));
            leaf(reply, NEARBY, "profilename", card == null ? "" : NamespaceHandler.text(card, "profilename"));
            leaf(reply, NEARBY, "avatarthumblink", card == null ? "" : NamespaceHandler.text(card, "avatarthumblink"));
            reply.endInnerElement();
        }
    }

    /** Stores a reaction and sends it to its target. */
    private static void set(String owner, XMLElement query) {
        String target = EntityImpl.parseUnchecked(query.getAttributeValue("jid")).getBareJID().getFullQualifiedName();
        Reaction reaction = new Reaction(NamespaceHandler.text(query, "type"));
        reactions.computeIfAbsent(owner, k -> new ConcurrentHashMap<String, Reaction>()).put(target, reaction);
        StanzaBuilder message = StanzaBuilder.createMessageStanza(EntityImpl.parseUnchecked(owner),
            EntityImpl.parseUnchecked(target), MessageStanzaType.NORMAL, null, null)
            .addAttribute("id", UUID.randomUUID().toString());
        message.startInnerElement("reaction", "reaction");
        leaf(message, "reaction", "user", owner);
        if (query.getAttributeValue("profilename") != null) {
            leaf(message, "reaction", "profilename", query.getAttributeValue("profilename"));
        }
        leaf(message, "reaction", "type", reaction.type);
        leaf(message, "reaction", "timestamp", String.valueOf(reaction.time / 1000));
        ChatServer.deliver(message.endInnerElement().build());
    }

    private static void summary(String owner, XMLElement query, StanzaBuilder reply) {
        for (XMLElement users : query.getInnerElementsNamed("users")) {
            for (XMLElement jid : users.getInnerElementsNamed("jid")) {
                String target = jid.getInnerText().getText().trim();
                reply.startInnerElement("user", SUMMARY).addAttribute("jid", target);
                Reaction own = reaction(owner, target);
                for (String type : new String[] {"love", "like", "smile"}) {
                    int count = 0;
                    for (Map<String, Reaction> given : reactions.values()) {
                        if (given.containsKey(target) && type.equals(given.get(target).type)) {
                            count++;
                        }
                    }
                    reply.startInnerElement("reaction", SUMMARY).addAttribute("type", type);
                    leaf(reply, SUMMARY, "count", String.valueOf(count));
                    if (own != null && type.equals(own.type)) {
                        leaf(reply, SUMMARY, "sent", String.valueOf(own.time));
                    }
                    reply.endInnerElement();
                }
                reply.endInnerElement();
            }
        }
    }

    private static void received(String owner, XMLElement query, StanzaBuilder reply) {
        List<String[]> held = new ArrayList<String[]>();
        for (Map.Entry<String, Map<String, Reaction>> given : reactions.entrySet()) {
            Reaction reaction = given.getValue().get(owner);
            if (reaction != null && !"none".equals(reaction.type)
                && (NamespaceHandler.text(query, "before") == null || reaction.time / 1000 < Long.parseLong(NamespaceHandler.text(query, "before")))
                && (NamespaceHandler.text(query, "after") == null || reaction.time / 1000 > Long.parseLong(NamespaceHandler.text(query, "after")))) {
                held.add(new String[] {given.getKey(), reaction.type, String.valueOf(reaction.time)});
            }
        }
        held.sort(Comparator.comparingLong((String[] row) -> Long.parseLong(row[2])).reversed());
        int limit = NamespaceHandler.text(query, "limit") == null ? held.size() : Integer.parseInt(NamespaceHandler.text(query, "limit"));
        for (String[] row : held.subList(0, Math.min(limit, held.size()))) {
            reply.startInnerElement("reaction", RECEIVED);
            leaf(reply, RECEIVED, "user", row[0]);
            leaf(reply, RECEIVED, "type", row[1]);
            leaf(reply, RECEIVED, "timestamp", String.valueOf(Long.parseLong(row[2]) / 1000));
            reply.endInnerElement();
        }
    }

    /** Great-circle distance in km. */
    private static double distance(double latitude, double longitude, Place place) {
        double dLat = Math.toRadians(place.latitude - latitude);
        double dLon = Math.toRadians(place.longitude - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude))
            * Math.cos(Math.toRadians(place.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** The age in full years of a birthday as the app writes it (yyyy-MM-dd or dd/MM/yyyy); -1 if none. */
    private static int age(String birthday) {
        for (String pattern : new String[] {"yyyy-MM-dd", "dd/MM/yyyy"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                Calendar born = Calendar.getInstance();
                born.setTime(format.parse(birthday));
                Calendar now = Calendar.getInstance();
                int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
                return now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR) ? age - 1 : age;
            } catch (ParseException | NullPointerException e) {
                // try the other form
            }
        }
        return -1;
    }

    private static void leaf(StanzaBuilder builder, String namespace, String name, String text) {
        builder.startInnerElement(name, namespace).addText(text == null ? "" : text).endInnerElement();
    }
}
