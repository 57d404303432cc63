/*
 * Robolectric checks that the manifest, resources and R reach the test app, and that the shop's
 * category reply becomes a ProductCategories packet through the Smack provider registry. The first
 * test resolves an activity through the package manager and opens it. The second registers the
 * provider and feeds a raw IQ through a namespace-aware pull parser. It then reads the parsed
 * fields.
 */
package org.apache.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Xml;

import com.solrivia.ui.activity.EmptyActivity;

import java.io.StringReader;
import java.util.Arrays;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import app.iq2.CategoriesQueryProvider;
import shop.ProductCategories;

/**
 * The build's first proofs: the manifest, the resources and R reach the running app, and the shop's
 * reply parser does its job.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

  /** Closes the screens the test opened, so that nothing of it acts in the tests after it. */
  @After
  public void closeScreens() {
    Device.closeScreens();
  }

  @Test
  public void emptyActivityOpensThroughTheManifestWithItsLayout() throws Exception {
    Intent intent = new Intent().setComponent(
        new ComponentName(RuntimeEnvironment.getApplication(), EmptyActivity.class));
    ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
        .getActivityInfo(intent.getComponent(), 0);
    // If the manifest lacks the activity, getActivityInfo throws NameNotFoundException before this
    // check is reached.
    assertEquals(EmptyActivity.class.getName(), info.name);

    EmptyActivity activity = Device.open(EmptyActivity.class, intent);
    assertNotNull(activity.findViewById(android.R.id.content));
    assertEquals(1, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
  }

  @Test
  public void shopCategoriesReplyIsParsedByTheRegisteredProvider() throws Exception {
    // Registration must come before parsing: parseIQ picks the provider by element name and
    // namespace, so the query element below must carry the namespace registered here.
    ProviderManager.getInstance().addIQProvider("query", ProductCategories.NAMESPACE,
        new CategoriesQueryProvider());
    XmlPullParser parser = Xml.newPullParser();
    // Namespace processing must be on, or the query element reports no namespace and the
    // registered provider is not matched.
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    parser.setInput(new StringReader("<iq type='result' id='c1' from='shop.example'>"
        + "<query xmlns='solrivia:shop:product-categories'><bucket>b1</bucket><root>r/</root>"
        + "<categories><item>voice</item> <item> fun </item></categories></query></iq>"));
    // Moves the parser onto the iq start tag, where parseIQ expects to begin.
    parser.next();

    ProductCategories reply = (ProductCategories) PacketParserUtils.parseIQ(parser, null);

    assertEquals("b1", reply.bucket);
    assertEquals("r/", reply.root);
    // " fun " arrives trimmed, and the whitespace between the two items yields no extra entry.
    assertEquals(Arrays.asList("voice", "fun"), reply.categories);
    assertEquals("c1", reply.getPacketID());
  }
}
