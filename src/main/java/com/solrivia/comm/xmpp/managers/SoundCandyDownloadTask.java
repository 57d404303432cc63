/*
 * Shows a sound candy's icon in an image view, using a locally cached copy when one exists and
 * otherwise downloading it. On a cache hit the stored resource is bound at once. On a miss it
 * fetches the product from the manager, picks a resource key marked "__DISPLAY", downloads that
 * zip and waits for it, reads it into a ResourceInfo and saves it. It then looks the candy up
 * again by the saved name and version and binds that. The download callback hands its result back
 * through the shared resource holder.
 */
package com.solrivia.comm.xmpp.managers;

import android.widget.ImageView;

import app.asset.AssetRequest;
import app.asset.HttpAssetRequest;
import app.asset.InputStreamAssetRequest;
import app.chat.model.ResourceInfo;
import app.chat.model.ResourceInfo.ResourceSource;
import app.database.SoundCandyDao;
import app.image.AssetTarget;
import app.image.ImageLoader;
import com.solrivia.app.AppUtils;
import shop.DownloadProduct;
import storage.AssetResponse;
import storage.JobExecutor;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads the display icon of a sound candy into an image view.
 */
 
public final class SoundCandyDownloadTask implements Runnable
{
    final SoundCandyManager manager;
    final String name;
    final String version;
    final ImageView view;
    
    public SoundCandyDownloadTask(SoundCandyManager manager, String name, String version, ImageView view)
    {
        this.manager = manager;
        this.name = name;
        this.version = version;
        this.view = view;
    }
    
    @Override
    public final void run()
    {
        /* Check if we can find the resource info here first before attempting to query the server */
        ResourceInfo info = SoundCandyDao.findCandy(name, version);
        // A stored entry that is not cached still goes to the server.
        if (info != null && info.openResource().isCached())
        {
            JobExecutor.submit(info.openResource(), ImageLoader.bindViewWithSequence(view, "ICON"));
        }
        
        else
        {
            try
            {
                DownloadProduct product = manager.fetchProduct(name);
                
                // A copy of the resource keys, so filtering it cannot change product.resources.
                Set<String> displayProductVersions = new HashSet<String>(product.resources.keySet());
                
                AppUtils.filter(displayProductVersions, new AppUtils.Filter<String>()
                {
                    @Override
                    public final boolean accept(String element)
                    {
                        // Keeps display keys that contain the requested version; with a null or
                        // empty version every display key passes. For example, version "2" keeps
                        // "a__DISPLAY_2" but drops "a__DISPLAY_3".
                        return element.contains("__DISPLAY") && (!AppUtils.isNotEmpty(version) || element.contains(version));
                    }
                });
                
                // No display key carries the version, so any display key is accepted instead.
                if (displayProductVersions.isEmpty())
                {
                    displayProductVersions = new HashSet<String>(product.resources.keySet());
                    
                    AppUtils.filter(displayProductVersions, new AppUtils.Filter<String>()
                    {
                        @Override
                        public final boolean accept(String element)
                        {
                            return element.contains("__DISPLAY");
                        }
                    });
                }
                
                // A product with no display keys at all shows nothing.
                if (!displayProductVersions.isEmpty())
                {
                    new StringBuilder().append("filteredVersions=").append(Arrays.toString(displayProductVersions.toArray()));
                    
                    // When several keys match, HashSet iteration order decides which URL is used.
                    AssetRequest request = new HttpAssetRequest(new URL(product.resources.get(displayProductVersions.toArray()[0])));
                    // Holder that the callback fills with the saved name and version; it stays
                    // empty on failure, which makes the lookup below skip binding.
                    final ResourceInfo resource = new ResourceInfo();
                    
                    // Waits for the download and its callback, so resource is filled before the
                    // lookup below reads it.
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
                                
                                // The source records where the zip came from: the URL for HTTP
                                // requests or the asset id for stream requests.
                                if (request instanceof HttpAssetRequest)
                                {
                                    source = new ResourceSource(null, ((HttpAssetRequest) request).url.toString(), null);
                                }
                                
                                else if (request instanceof InputStreamAssetRequest)
                                {
                                    source = new ResourceSource(null, ((InputStreamAssetRequest) request).assetId, null);
                                }
                                
                                else
                                {
                                    throw new InstantiationException("Cannot instantiate holder");
                                }
                                
                                ResourceInfo info = ResourceInfo.readFromZip(response, source);
                                
                                // A zip without both a name and a version could not be found again
                                // by findCandy, so it counts as a failure.
                                if (!AppUtils.isNotEmpty(info.name) || !AppUtils.isNotEmpty(info.version))
                                {
                                    throw new InstantiationException("sound candy insert error for name=" + info.name + " version=" + info.version);
                                }
                                
                                resource.name = info.name;
                                resource.version = info.version;
                                
                                SoundCandyDao.saveCandy(info, false);
                                
                                new StringBuilder().append("display sound candy initialization success for ").append(info.toString());
                                // Returning here skips the cleanup that every caught failure falls
                                // through to.
                                return;
                            }
                            
                            catch (IOException ignored) {}

                            catch (InstantiationException ignored) {}

                            // The download of the resource failed at this point, clean up
                            new File(response.file.getAbsolutePath()).delete();
                            // The resource fields are still empty when the failure came before
                            // they were copied.
                            SoundCandyDao.delete(resource);
                        }
                    });
                    
                    // Only runs the lookup when the callback set both fields, that is, after a
                    // successful save.
                    ResourceInfo display = AppUtils.isNotEmpty(resource.name) && AppUtils.isNotEmpty(resource.version) ? SoundCandyDao.findCandy(resource.name, resource.version) : null;
                    
                    if (display != null)
                    {
                        // Binds the same way as the cached path above.
                        JobExecutor.submit(display.openResource(), ImageLoader.bindViewWithSequence(view, "ICON"));
                    }
                }
            }
            
            catch (InterruptedException | MalformedURLException e)
            {
                new StringBuilder().append("got exception: ").append(e.toString());
            }
        }
    }
}
