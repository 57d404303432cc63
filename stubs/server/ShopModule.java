package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;
import org.apache.vysper.xmpp.stanza.StanzaErrorType;

/**
 * Part of the chat-server stand-in: the shop the app addresses as shop.&lt;domain&gt;. What it sells
 * is the data under shop/ of this folder: shop/&lt;category&gt;/&lt;product&gt;/&lt;version&gt;/ holds a
 * pack's zip entries unpacked (NAME, VERSION, DISPLAY, ICON, CONTENT; the texts without a line end,
 * as in the bundled packs) and the catalog keywords that version carries (KEYWORDS, one a line).
 * The HTTP stand-in serves each version's pack as
 * https://s3-eu-west-1.amazonaws.com/shop/&lt;category&gt;/&lt;product&gt;/&lt;version&gt;/create.zip and
 * its display package (the pack without CONTENT) as display.zip beside it, each zipped from those
 * files when fetched.
 * <ul>
 * <li>solrivia:shop:product-categories: the categories that have products.</li>
 * <li>solrivia:shop:product-catalog: the products of the category asked whose versions carry the
 * filter's keyword, each with those versions as items of an element named after the keyword.</li>
 * <li>solrivia:shop:download-product: the product's name and, for each of its versions, the links
 * &lt;version&gt;__CREATE and &lt;version&gt;__DISPLAY.</li>
 * </ul>
 * An unknown category or product gets item-not-found.
 */
final class ShopModule extends DefaultModule {

    static final String CATEGORIES = "solrivia:shop:product-categories";
    static final String CATALOG = "solrivia:shop:product-catalog";
    static final String DOWNLOAD = "solrivia:shop:download-product";
    static final File SHOP = new File(System.getProperty("standins.shop", "stubs/server/shop"));

    /** How many times each version's pack (create.zip) was fetched, by "product/version". */
    private static final Map<String, Integer> fetched = new ConcurrentHashMap<String, Integer>();

    static {
        for (File category : folders(SHOP)) {
            for (File product : folders(category)) {
                for (File version : folders(product)) {
                    HttpStandIn.route(HttpStandIn.S3_HOST, path(version, "CREATE"), exchange -> {
                        fetched.merge(product.getName() + "/" + version.getName(), 1, Integer::sum);
                        zip(exchange, version, "NAME", "VERSION", "DISPLAY", "ICON", "CONTENT");
                    });
                    HttpStandIn.route(HttpStandIn.S3_HOST, path(version, "DISPLAY"),
                        exchange -> zip(exchange, version, "NAME", "VERSION", "DISPLAY", "ICON"));
                }
            }
        }
    }

    @Override
    public String getName() {
        return "shop";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        for (String namespace : new String[] {CATEGORIES, CATALOG, DOWNLOAD}) {
            dictionary.add(new NamespaceHandlerDictionary(namespace, new Handler(namespace)));
        }
    }

    /** How many times the pack of a product's version was fetched. */
    static int fetches(String product, String version) {
        return fetched.getOrDefault(product + "/" + version, 0);
    }

    static final class Handler extends NamespaceHandler {
        Handler(String namespace) {
            super(namespace);
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
            XMLElement query = stanza.getFirstInnerElement();
            File category = folder(SHOP, query.getAttributeValue("category"));
            File product = category == null ? null : folder(category, query.getAttributeValue("product"));
            StanzaBuilder reply = StanzaBuilder.createDirectReply(stanza, true, IQStanzaType.RESULT)
                .startInnerElement("query", namespace);
            if (CATEGORIES.equals(namespace)) {
                reply.startInnerElement("categories", namespace);
                for (File each : folders(SHOP)) {
                    if (folders(each).length > 0) {
                        leaf(reply, namespace, "item", each.getName());
                    }
                }
                reply.endInnerElement();
            } else if (CATALOG.equals(namespace) && category != null) {
                reply.addAttribute("category", category.getName()); // the app reads it from the query
                List<XMLElement> filtering = query.getInnerElementsNamed("filtering");
                String keyword = filtering.isEmpty() ? null : text(filtering.get(0), "keyword");
                for (File each : folders(category)) {
                    List<String> versions = new ArrayList<String>();
                    for (File version : folders(each)) {
                        if (keywords(version).contains(keyword)) {
                            versions.add(version.getName());
                        }
                    }
                    if (!versions.isEmpty()) {
                        reply.startInnerElement("product", namespace);
                        leaf(reply, namespace, "name", each.getName());
                        reply.startInnerElement(keyword, namespace);
                        for (String version : versions) {
                            leaf(reply, namespace, "item", version);
                        }
                        reply.endInnerElement().endInnerElement();
                    }
                }
            } else if (DOWNLOAD.equals(namespace) && product != null) {
                leaf(reply, namespace, "name", product.getName());
                reply.startInnerElement("resources", namespace);
                for (File version : folders(product)) {
                    for (String kind : new String[] {"CREATE", "DISPLAY"}) {
                        reply.startInnerElement("resource", namespace);
                        leaf(reply, namespace, "fname", version.getName() + "__" + kind);
                        leaf(reply, namespace, "url", "https://" + HttpStandIn.S3_HOST + path(version, kind));
                        reply.endInnerElement();
                    }
                }
                reply.endInnerElement();
            } else {
                return AccountModule.error(stanza, StanzaErrorCondition.ITEM_NOT_FOUND, StanzaErrorType.CANCEL, 404);
            }
            return reply.endInnerElement().build();
        }
    }

    /** The subfolders of a folder, by name; none when it is not there. */
    private static File[] folders(File parent) {
        File[] folders = parent.listFiles(File::isDirectory);
        if (folders == null) {
            return new File[0];
        }
        Arrays.sort(folders);
        return folders;
    }

    /** The subfolder of that name, or null. */
    private static File folder(File parent, String name) {
        for (File folder : folders(parent)) {
            if (folder.getName().equals(name)) {
                return folder;
            }
        }
        return null;
    }

    private static List<String> keywords(File version) {
        try {
            return Files.readAllLines(new File(version, "KEYWORDS").toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    /** Where the HTTP stand-in serves a version's zip: CREATE the pack, DISPLAY its display package. */
    private static String path(File version, String kind) {
        return "/shop/" + SHOP.toPath().relativize(version.toPath()).toString().replace(File.separatorChar, '/')
            + "/" + kind.toLowerCase(Locale.US) + ".zip";
    }

    /** Answers with a zip of those files of a version's folder, in that order. */
    private static void zip(HttpExchange exchange, File version, String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(Files.readAllBytes(new File(version, entry).toPath()));
                out.closeEntry();
            }
        }
        HttpStandIn.respond(exchange, 200, bytes.toByteArray());
    }

    private static void leaf(StanzaBuilder builder, String namespace, String name, String text) {
        builder.startInnerElement(name, namespace).addText(text).endInnerElement();
    }
}
