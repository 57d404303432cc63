/*
 * Identifies a downloadable resource by name and version and reads files from its zip archive.
 * readFromZip takes the NAME and VERSION entries out of a fetched archive. openResource turns the
 * stored ResourceSource into an asset request, and readFileFromZip uses that request to pull a
 * named file out of the archive. ResourceSource requires exactly one of a local file, a download
 * URL or a display URL to be set.
 */
package app.chat.model;

import app.asset.AssetRequest;
import app.asset.HttpAssetRequest;
import app.asset.InputStreamAssetRequest;
import app.image.AssetTarget;

import com.solrivia.app.AppUtils;

import storage.AssetResponse;
import storage.JobExecutor;
import storage.ZipExtractor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public final class ResourceInfo {
	/**
	 * The order matters: readFromZip reads index 0 as the name and index 1 as the version.
	 */
	private final static String[] manifestKeys = new String[]{"NAME", "VERSION"};

	public String name, version;
	public ResourceSource resource;

	@Override public boolean equals(Object o) {
		boolean ret;
		if (o instanceof ResourceInfo) {
			ResourceInfo i = (ResourceInfo) o;
			// Equal only when this record's name and version are both non-empty, so two records
			// with empty names never match.
			ret = AppUtils.isNotEmpty(this.name)
				&& AppUtils.isNotEmpty(this.version)
				&& this.name.equals(i.name)
				&& this.version.equals(i.version);
		} else {
			ret = false;
		}
		return ret;
	}

	@Override public int hashCode() {
		// Adds the two hashes, counting an empty part as 0; equal records always share name and
		// version, so their hashes agree.
		return (AppUtils.isNotEmpty(name) ? name.hashCode() : 0) + (AppUtils.isNotEmpty(version) ? version.hashCode() : 0);
	}

	@Override public String toString() {
		return "name  " + this.name + " version: " + this.version + " resource: " + (this.resource == null ? "" : this.resource.toString());
	}

	public static ResourceInfo readFromZip(AssetResponse response, ResourceSource resource) throws IOException {
		byte[][] c = ZipExtractor.extractFiles(response, Arrays.asList(manifestKeys));
		ResourceInfo i = new ResourceInfo();
		// The bytes are decoded with the platform default charset.
		i.name = new String(c[0]);
		i.version = new String(c[1]);
		i.resource = resource;
		return i;
	}

	/**
	 * Builds a request for the resource; a remote URL is tried after the local file
	 * and replaces it when it parses.
	 */
	public AssetRequest openResource() {
		AssetRequest ret = null;

		if (resource.localFile != null) {
			ret = new InputStreamAssetRequest(resource.localFile);
		}

		String url;
		// displayUrl is used whenever it is non-null, even if it is empty; otherwise downloadUrl
		// is used.
		if (resource.displayUrl == null) {
			url = resource.downloadUrl;
		} else {
			url = resource.displayUrl;
		}
		try {
			ret = new HttpAssetRequest(new URL(url));
		} catch (MalformedURLException ignore) {
		}

		return ret;
	}

	public static final class ResourceSource {
		public final String localFile, downloadUrl, displayUrl;

		public ResourceSource(String downloadUrl, String displayUrl, String localFile) {
			this.downloadUrl = downloadUrl;
			this.displayUrl = displayUrl;
			this.localFile = localFile;
			// Counts the non-empty sources and requires exactly one: a download URL with the other
			// two null passes, while zero or two non-empty values throw IllegalArgumentException.
			String[] sources = new String[]{downloadUrl, displayUrl, localFile};
			int i = 0;
			for (String s : sources) {
				i += AppUtils.isNotEmpty(s) ? 1 : 0;
			}
			if (i != 1) {
				throw new IllegalArgumentException("can only define one resource");
			}
		}

		@Override public String toString() {
			// Checks the sources in the order local file, download URL, display URL.
			if (AppUtils.isNotEmpty(localFile)) {
				return "exists as local create resource: " + localFile;
			} else if (AppUtils.isNotEmpty(downloadUrl)) {
				return "exists as remotely downloaded create resource: " + downloadUrl;
			} else {
				return "exists as a remotely downloaded display candy: " + displayUrl;
			}
		}
	}

	/**
	 * Reads one file from the archive as a String. If extraction throws IOException, contents[0]
	 * stays null and MissingFileException is thrown.
	 */
	public String readFileFromZip(final String fileName) throws MissingFileException {
		final String[] fileNames = {fileName};
		final byte[][] contents = new byte[1][];

		// The request must already be cached; otherwise the method fails at once and does not
		// fetch anything.
		AssetRequest req = openResource();
		if (!req.isCached()) {
			throw new MissingFileException("files you think are there are no longer there");
		}
		// The callback writes into the final one-element array because an anonymous class can only
		// capture final locals; the array is read after submitAndWait returns.
		JobExecutor.submitAndWait(req, new AssetTarget() {
			@Override public void execute(AssetResponse a) {
				try {
					new StringBuilder().append("asset=").append(a).append(" fileNames=").append(fileNames[0]);
					byte[][] retval = ZipExtractor.extractFiles(a, Arrays.asList(fileNames));
					// Copies the extracted entries into contents so the outer method can see them.
					System.arraycopy(retval, 0, contents, 0, retval.length);
				} catch (IOException e) {
					new StringBuilder().append("IOException in bytesFromZippedFiles: ").append(e.toString());
				}
			}

			@Override public boolean isValid() {
				return false;
			}

		});
		if (contents[0] == null) {
			throw new MissingFileException("could not read " + fileName + " from archive");
		}
		return new String(contents[0]);
	}

	public final static class MissingFileException extends Exception {
		public MissingFileException(String message) {
			super(message);
		}

	}


}
