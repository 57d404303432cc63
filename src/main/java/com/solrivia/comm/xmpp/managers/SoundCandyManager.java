/*
 * Installs sound candy packages, which are zipped filter definitions, and loads their filters into
 * the recording controller and the audio player. A background sync installs the bundled packages,
 * then primary candies from the database, then each shop catalog version not yet loaded. Every
 * install goes through installAsset, which saves the package through SoundCandyDao and adds it to
 * an in-memory list that isInstalledAtLeast reads. The static flags keep sync from starting while
 * it is running or after it has finished. A failed shop exchange sets retryPending, so a later
 * connection change can start sync again.
 */
package com.solrivia.comm.xmpp.managers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import events.ConnectionChangeEvent;

import app.asset.AssetRequest;
import app.asset.HttpAssetRequest;
import app.asset.InputStreamAssetRequest;
import app.audio.SoundEngine;
import app.chat.model.ResourceInfo;
import app.chat.model.ResourceInfo.ResourceSource;
import app.database.DatabaseHelper;
import app.database.SoundCandyDao;
import app.image.AssetTarget;
import app.player.AudioPlayer;
import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.FileUtils;
import com.solrivia.jonglasoundcandy.factory.fill.Property;
import com.solrivia.jonglasoundcandy.factory.nibble.BufferContainerFactory;
import com.solrivia.ui.fragment.conversation.SoundCandyRecordController;
import json.JsonWrapException;
import json.LevelComputer;
import shop.DownloadProduct;
import shop.Product;
import shop.ProductBase;
import shop.ProductCatalog;
import shop.ProductCategories;
import storage.AssetResponse;
import storage.JobExecutor;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class SoundCandyManager
{
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SoundCandyManager instance;

    /**
     * Set only when a sync run reaches the end of its catalog pass or finds no soundcandy
     * category; once true, sync returns at once.
     */
    private static volatile boolean initialized = false;
    /**
     * True while a sync thread is running; reset in that thread's finally block.
     */
    private static volatile boolean syncing     = false;

    // Bundled raw resources of the built-in sound candies, keyed by name
    public static final Map<String, Integer> resourceIds = new HashMap<String, Integer>();

    /**
     * Holds only packages installed successfully in this process, so isInstalledAtLeast reports
     * nothing about database records that were never loaded.
     */
    private final List<ResourceInfo> loadedSoundCandies = new ArrayList<ResourceInfo>();

    /**
     * Set when a shop IQ exchange fails; onEvent clears it and reruns sync.
     */
    private static boolean retryPending = false;

    //
    // Create a singleton instance
    //

    private SoundCandyManager()
    {
        // The constructor runs once, through getInstance, so these four entries are put once.
        resourceIds.put("squirrel", R.raw.soundcandy_squirrel);
        resourceIds.put("yeti",     R.raw.soundcandy_yeti);
        resourceIds.put("police",   R.raw.soundcandy_police);
        resourceIds.put("vanilla",  R.raw.soundcandy_vanilla);
    }

    /**
     * Synchronized so two threads cannot both find instance null; registration as a subscriber
     * happens once, on creation.
     */
    public static synchronized SoundCandyManager getInstance()
    {
        if (instance == null)
        {
            instance = new SoundCandyManager();
            AppUtils.registerSubscriber(instance);
        }

        return instance;
    }

    /**
     * Returns the text before the first double underscore, e.g. "yeti__play" gives "yeti"; a name
     * without one comes back whole.
     */
    public static String baseName(String name)
    {
        return name.split("__")[0];
    }

    public final void sync(final Context context)
    {
        // The flags are checked here but syncing is set inside the new thread, so the guard
        // depends on that thread starting.
        if (initialized || syncing) return;

        new Thread(new Runnable()
        {   
            @Override
            public final void run()
            {
                try
                {
                    syncing = true;

                    // The bundled packages are installed from the app's resources the first time.
                    final String bundledVersion = readBundledVersion();
                    for (Map.Entry<String, Integer> bundled : resourceIds.entrySet())
                    {
                        // A bundled package is installed from its raw resource only when no record
                        // with its name and the bundled version exists.
                        if (SoundCandyDao.findCandy(bundled.getKey(), bundledVersion) == null)
                        {
                            installAsset(new InputStreamAssetRequest(bundled.getKey(), App.context.getResources().openRawResource(bundled.getValue())));
                        }
                    }

                    // Make sure each of the primary sound candies is installed, or finish attempts to install them.
                    for (ResourceInfo resource : SoundCandyDao.getPrimaryCandies())
                    {
                        // Bundled installs above have already filled loadedSoundCandies, so a
                        // primary candy at the same or a lower version is not installed again.
                        if (!isInstalledAtLeast(resource.name, resource.version))
                        {
                            // Drop the record if the installation fails
                            if (installAsset(resource.openResource()) == null)
                            {
                                SoundCandyDao.delete(resource);
                            }
                        }
                    }

                    try
                    {
                        String version = readBundledVersion();
                        // Without a readable version file the run ends with initialized still
                        // false, so a later call may try again.
                        if (version == null) return;

                        // Dots become underscores, e.g. "1.2" gives "v1_2".
                        Product.versionElement = "v" + version.replace(".", "_");

                        // Synchronize the shop product catalog iq exchanges
                        if (!hasSoundCandyCategory())
                        {
                            // No soundcandy category in the shop means there is nothing more to
                            // fetch, so the sync counts as complete.
                            initialized = true;
                            return;
                        }

                        ProductCatalog catalog = fetchCatalog(version);
                        if (!"soundcandy".equals(catalog.category))
                        {
                            // An unexpected category ends the run without setting initialized.
                            return;
                        }

                        for (ProductBase catalogEntryProduct : catalog.products)
                        {
                            new StringBuilder().append("in product sync for: ").append(catalogEntryProduct.name);

                            Product catalogEntry = (Product) catalogEntryProduct;
                            DownloadProduct product = fetchProduct(catalogEntryProduct.name);

                            // Versions are read by index until getVersion returns null; e.g. with
                            // versions "1.0" and "1.1", a failed install of "1.0" moves on to
                            // "1.1", while a success skips the rest of this product.
                            int versionIdx = 0;
                            while (true)
                            {
                                String version_ = catalogEntry.getVersion(versionIdx++);

                                // The iteration has been exhausted, move onto the next soundcandy
                                if (version_ == null)
                                {
                                    break;
                                }

                                // Try and install the sound candy if it isn't already installed
                                if (!isInstalledAtLeast(catalogEntry.name, version_))
                                {
                                    // Only versions with a "__CREATE" resource entry can be
                                    // installed; the URL comes from that entry.
                                    if (product.resources.containsKey(version_ + "__CREATE"))
                                    {
                                        new StringBuilder().append("checking resources for name=").append(catalogEntryProduct.name).append(" version=").append(version_)

                                                           .append(" url=").append(product.resources.get(version_))

                                                           .append(" res=").append(product.resources.toString());

                                        // A malformed URL throws out of the whole catalog pass to
                                        // the MalformedURLException handler, leaving initialized
                                        // false and no retry pending.
                                        ResourceInfo success = installAsset(new HttpAssetRequest(new URL(product.resources.get(version_ + "__CREATE"))));
                                        if (success == null)
                                        {
                                            new StringBuilder().append("database insertion failure for name=").append(catalogEntryProduct.name);
                                        }

                                        else
                                        {
                                            new StringBuilder().append("successful insertion =").append(catalogEntryProduct.name).append(" crname: ").append(success.name);
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // Cleanup non primary sound candy resources
                        for (ResourceInfo releaseResource : SoundCandyDao.getNonPrimaryCandies())
                        {
                            // Non-primary packages only lose their cached files; their records are
                            // kept.
                            releaseResource.openResource().removeFromCache();
                        }

                        // At this point the sound candy synchronization flow has completed without error.
                        initialized = true;
                        return;
                    }

                    catch (InterruptedException ignored)
                    {
                        // Covers the shop requests, which turn errors and unexpected replies into
                        // InterruptedException.
                        retryPending = true;
                        return;
                    }

                    catch (MalformedURLException ignored)
                    {
                    }
                }

                catch (SQLiteException ex)
                {
                    // Database errors are reported to Crashlytics, and the run ends without
                    // setting initialized.
                    Crashlytics.logException(ex);
                }

                finally
                {
                    // Runs on every exit, including the early returns and a database error, so a
                    // later call to sync can start.
                    syncing = false;
                }
            }
        }).start();
    }

    public final void onEvent(ConnectionChangeEvent evt)
    {
        new StringBuilder().append("Connection change ").append(evt.status == 1);
        // Only a status of 1 with a retry pending restarts sync.
        if (retryPending && evt.status == 1)
        {
            retryPending = false;
            sync(App.context);
        }
    }

    //
    // Sound candy package parsing
    //

    private static <T> T sendIq(IQ iq) throws InterruptedException
    {
        // The reply is cast to whatever type the caller assigns it to, so a reply of another type
        // throws ClassCastException in the caller, and the callers turn that into
        // InterruptedException.
        return IqRequests.sendIqAndWait(iq, "shop." + FederationUtils.getLocalDomainOrNull());
    }

    private boolean hasSoundCandyCategory() throws InterruptedException
    {
        IQ request = new IQ()
        {
            @Override
            public String getChildElementXML()
            {
                return "<query xmlns=\"solrivia:shop:product-categories\"/>";
            }
        };

        try
        {
            ProductCategories response = sendIq(request);

            if (response.error != null)
            {
                // The server's error text becomes the exception message, which sync handles as a
                // retry case.
                throw new InterruptedException(response.error);
            }

            return response.categories.contains("soundcandy");
        }

        catch (ClassCastException e)
        {
            throw new InterruptedException("Looking for ShopProductCategoriesPacket, but received an unexpected response from the server");
        }
    }

    private ProductCatalog fetchCatalog(final String version) throws InterruptedException
    {
        IQ request = new IQ()
        {
            @Override
            public String getChildElementXML()
            {
                // The keyword uses the same form as Product.versionElement, e.g. version "2.0"
                // gives "v2_0".
                return String.format(Locale.US, "<query xmlns=\"solrivia:shop:product-catalog\" category=\"soundcandy\">" +
                                                    "<filtering>" +
                                                        "<keyword>v%s</keyword>" +

                                                    "</filtering>" +

                                                "</query>", version.replace(".", "_"));
            }
        };

        try
        {
            ProductCatalog result = sendIq(request);
            if (result.error != null)
            {
                throw new InterruptedException();
            }

            return result;
        }

        catch (ClassCastException e)
        {
            throw new InterruptedException("Looking for ShopProductCatalogPacket, but received unexpected response from the server.");
        }
    }

    public final DownloadProduct fetchProduct(final String product) throws InterruptedException
    {
        IQ request = new IQ()
        {
            @Override
            public final String getChildElementXML()
            {
                // The product name is XML-escaped before it goes into the double-quoted attribute.
                return String.format(Locale.US, "<query xmlns=\"solrivia:shop:download-product\" product=\"%s\" category=\"soundcandy\"/>", StringUtils.escapeForXML(product));
            }
        };

        try
        {
            // The reply is returned without an error check.
            return sendIq(request);
        }

        catch (ClassCastException e)
        {
            throw new InterruptedException("Looking for ShopDownloadProductPacket, but received an unexpected response from the server");
        }
    }

    //
    // Sound candy installation
    //

    private ResourceInfo installAsset(final AssetRequest request)
    {
        // Null is returned when the package could not be found in the database after installation;
        // the callers then delete its record or try another version.
        ResourceInfo installed = null;
        // Filled by the callback and read after submitAndWait returns, so the lookup below and the
        // cleanup on failure know the package name and version.
        final ResourceInfo resource = new ResourceInfo();
        JobExecutor.submitAndWait(request, new AssetTarget()
        {
            @Override
            public final boolean isValid()
            {
                return true;
            }

            @Override
            public final void execute(AssetResponse response)
            {
                try
                {
                    ResourceSource source;

                    if (request instanceof HttpAssetRequest)
                    {
                        // The source records where the package came from: a URL for downloads, an
                        // asset id for bundled resources.
                        source = new ResourceSource(((HttpAssetRequest) request).url.toString(), null, null);
                    }

                    else if (request instanceof InputStreamAssetRequest)
                    {
                        source = new ResourceSource(null, null, ((InputStreamAssetRequest) request).assetId);
                    }

                    else
                    {
                        // Any other request type ends the install through the cleanup path.
                        throw new InstantiationException("Cannot instantiate holder");
                    }

                    ResourceInfo info = ResourceInfo.readFromZip(response, source);
                    // Name and version are copied before they are checked, so the cleanup below
                    // can still remove filters and the record under them.
                    resource.name = info.name;
                    resource.version = info.version;
                    if (!AppUtils.isNotEmpty(info.name) || !AppUtils.isNotEmpty(info.version))
                    {
                        throw new InstantiationException("sound candy insert error for name=" + info.name + " version=" + info.version);
                    }

                    else
                    {
                        new StringBuilder().append("asset response returned with name=").append(info.name).append(" and version=").append(info.version);
                    }

                    if (!AppUtils.isNotEmpty(info.name) || !AppUtils.isNotEmpty(info.version))
                    {
                        throw new InstantiationError("sound candy insert error for name=" + info.name + " version=" + info.version);
                    }

                    /* Try and destroy all old curries of the same name if possible */
                    for (String curryAction : new String[] { "__rec", "__play", "__pcmrec" })
                    {
                        for (SoundEngine engine : new SoundEngine[] { SoundCandyRecordController.getInstance(), AudioPlayer.getInstance() })
                        {
                            try
                            {
                                engine.removeFilter(info.name + curryAction);
                            }

                            catch (IllegalArgumentException ignored) {}
                        }
                    }

                    // The CONTENT file in the zip holds a JSON object with the rec and play filter
                    // definitions.
                    JSONObject json = new JSONObject(info.readFileFromZip("CONTENT"));

                    /* Load in all the appropriate curry actions */
                    SoundCandyRecordController.getInstance().loadFilter(json.getJSONObject("rec"));
                    AudioPlayer.getInstance().loadFilter(json.getJSONObject("play"));

                    // Only the vanilla sound candy carries the pcmrec curry
                    if ("vanilla".equals(info.name))
                    {
                        AudioPlayer.getInstance().loadFilter(json.getJSONObject("pcmrec"));
                    }

                    // Saved and listed only after every filter has loaded; the return skips the
                    // cleanup below.
                    SoundCandyDao.saveCandy(info, true);
                    loadedSoundCandies.add(info);
                    
                    new StringBuilder().append("sound candy initialization success for ").append(info.toString());
                    return;
                }

                catch (JSONException e)
                {
                }

                catch (JsonWrapException e)
                {
                }

                catch (InstantiationException |

                       LevelComputer.CycleException |
                       
                       BufferContainerFactory.SolriviaSoundNibblerException |
                       
                       Property.IncorrectPropertyException |

                       ResourceInfo.MissingFileException e)
                {
                }

                catch (IOException e)
                {
                }

                // The installation failed, so remove the downloaded file and the associated resource
                new File(response.file.getAbsolutePath()).delete();

                SoundCandyDao.delete(resource);

                // Try to destroy each of the relevant curries
                for (String curryAction : new String[] { "__rec", "__play", "__pcmrec" })
                {
                    for (SoundEngine engine : new SoundEngine[] { SoundCandyRecordController.getInstance(), AudioPlayer.getInstance() })
                    {
                        try
                        {
                            engine.removeFilter(resource.name + curryAction);
                        }

                        catch (IllegalArgumentException ignored) {}
                    }
                }
            }
        });

        // An empty name or version means the package never got past parsing, so null is returned.
        if (AppUtils.isNotEmpty(resource.name) && AppUtils.isNotEmpty(resource.version))
        {
            installed = SoundCandyDao.findCandy(resource.name, resource.version);

            if (installed != null)
            {
                int count;
                if (!AppUtils.isNotEmpty(installed.name))
                {
                    count = 0;
                }

                else
                {
                    // Counts rows with this name across all versions; the cursor is closed through
                    // SoundCandyDao.
                    Cursor cursor = DatabaseHelper.getWrapper().query("soundcandy_table", new String[] { "count(name)" }, "name = ?", new String[] { installed.name }, null, null);
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                    SoundCandyDao.closeCursor(cursor);
                }

                // Only touch the record when it is the sole one under its name
                if (count == 1)
                {
                    SoundCandyDao.touch(installed);
                }
            }
        }

        return installed;
    }

    private boolean isInstalledAtLeast(String name, String version)
    {
        boolean result = false;

        // A match needs the same name and a version equal to or higher than the one asked for;
        // e.g. a loaded "1.2" satisfies a request for "1.1".
        for (ResourceInfo resource : loadedSoundCandies)
        {
            // Versions are compared part by part between the dots, so "1.10" counts as higher
            // than "1.9".
            if (Product.compareVersions(resource.version, version) >= 0 && resource.name.equals(name))
            {
                result = true;
                break;
            }
        }

        return result;
    }

    //
    // Statics
    //

    public static String readBundledVersion()
    {
        // Null when the resource cannot be read, which makes sync stop before the shop steps.
        String version = null;

        try
        {
            // All spaces, newlines and tabs are removed, e.g. " 1.2\n" becomes "1.2".
            version = FileUtils.readAll(App.context.getResources().openRawResource(R.raw.soundcandy_version)).replace(" ", "").replace("\n", "").replace("\t", "");
        }

        catch (IOException ignore) {}

        return version;
    }
}
