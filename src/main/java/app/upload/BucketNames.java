package app.upload;

import app.chat.model.UserRec;

import app.profile.Jid;

import com.solrivia.app.App;

import org.apache.android.xmpp.R;

/**
 * Resolves S3 bucket names for avatar and file uploads based on user/group
 * server address or JID prefix.
 * <p>
 * Static utility — no instance state.
 * </p>
 */
public final class BucketNames {

    /**
     * Get the bucket name for the current user.
     *
     * @return The bucket name, or null if the user is not set.
     */
    public static String getBucketName() {
        // Null when the user's own JID has not been set yet.
        try {
            Jid myAddress = UserRec.getAddress();
            return getBucketNameForJid(myAddress);
        } catch (UserRec.JidNotSetException jne) {
            return null;
        }
    }

    /**
     * Get the bucket name for a given JID.
     *
     * @param rAddress The JID to resolve.
     * @return The bucket name.
     */
    public static String getBucketNameForJid(Jid rAddress) {
        String bucketName;
        new StringBuilder().append("getting bucket name for jid=").append(rAddress.toString()).toString();
        if (rAddress.hasPrefix()) {
            // The raw address without its first five characters is what gets measured and used for
            // the prefix lookup.
            String adminName = rAddress.getRawAddress().substring(5, rAddress.getRawAddress().length());
            String serverName = rAddress.server;

            int usernameLength = adminName.length();
            // Names under 26 characters pick a bucket by their first digit; longer ones pick by
            // server.
            if (usernameLength < 26)
                bucketName = getBucketForPrefix(adminName);
            else
                bucketName = getBucketForServer(serverName);
        } else {
            int usernameLength = rAddress.user.length();
            if (usernameLength < 26)
                bucketName = getBucketForPrefix(rAddress.user);
            else
                bucketName = getBucketForServer(rAddress.server);
        }

        return bucketName;
    }

    /**
     * Resolve bucket name from the first digit of the user/group prefix.
     * Debug builds always use the dev bucket.
     */
    private static String getBucketForPrefix(String user) {
        final String DEV_BUCKET = "coverimagedevsg";
        String bucketName;
        if (App.isDebugBuild()) {
            bucketName = DEV_BUCKET;
        } else {
            // An empty name makes charAt throw StringIndexOutOfBoundsException.
            char firstCharacter = user.charAt(0);
            // Digits '1' to '9' map to array indexes 0 to 8, for example '3' gives index 2. '0'
            // and non-digit characters fall back to the dev bucket.
            int bucketNumber = firstCharacter - '0';
            if (bucketNumber > 0 && bucketNumber <= 9) {
                // The resource array needs at least nine entries or this index throws.
                bucketName = App.context.getResources().getStringArray(R.array.cover_image_bucket_array)[bucketNumber - 1];
            } else {
                bucketName = DEV_BUCKET;
            }
        }
        return bucketName;
    }

    /**
     * Resolve bucket name from the server domain.
     */
    private static String getBucketForServer(String server) {
        String bucketName;
        // A null server throws NullPointerException; any unlisted server gets the default bucket.
        switch (server) {
            case "sp.chat.example":
                bucketName = "sg-example";
                break;
            case "sa.chat.example":
                bucketName = "sa-example";
                break;
            case "na.chat.example":
                bucketName = "na-example";
                break;
            default:
                bucketName = "eu-example";
                break;
        }
        return bucketName;
    }

    /**
     * Get the bucket for file uploads.
     *
     * @return The configured file bucket name.
     */
    public static String getFileBucket() {
        return App.isDebugBuild() ? "xmppfiledev" : "xmppfile";
    }

    /**
     * Get the S3 bucket for file attachments.
     *
     * @return The file bucket name.
     */
    public static String getFileBucketName() {
        return App.isDebugBuild() ? "xmppfiledev" : "xmppfile";
    }
}
