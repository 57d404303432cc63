/*
 * Stores per-session user details and custom key-value pairs as JSON in two files under a root
 * directory, and reads them back. The serialize methods produce the JSON text that the read
 * methods parse. Both readers return an empty result instead of throwing when a file is missing or
 * cannot be read or parsed, and close their stream in every case.
 */
package app.crash;

import common.CommonUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

final class MetaFileStore
{
    private final File rootDirectory;
    static final Charset UTF8;
    
    public MetaFileStore(final File rootDirectory) {
        this.rootDirectory = rootDirectory;
    }
    
    public final UserInfo readUserInfo(final String s) {
        final File file = this.userMetaFile(s);
        // A missing file gives UserInfo.EMPTY directly; read or JSON errors reach the same result
        // through the catch.
        if (!file.exists()) {
            return UserInfo.EMPTY;
        }
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            final String json = CommonUtils.streamToString(stream);
            final JSONObject jsonObject = new JSONObject(json);
            // Keys absent from the JSON or set to JSON null come back as null fields.
            final String userId = optNullableString(jsonObject, "userId");
            final String userName = optNullableString(jsonObject, "userName");
            final String userEmail = optNullableString(jsonObject, "userEmail");
            final UserInfo userInfo = new UserInfo(userId, userName, userEmail);
            return userInfo;
        }
        catch (Exception ex) {
            Logger.getLogger();
        }
        finally {
            CommonUtils.closeQuietly((Closeable)stream);
        }
        return UserInfo.EMPTY;
    }
    
    public final Map<String, String> readKeys(final String s) {
        final File file = this.keysMetaFile(s);
        if (!file.exists()) {
            // Both empty returns are the immutable empty map, while a successful read returns a
            // fresh mutable HashMap.
            return Collections.emptyMap();
        }
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            final String json = CommonUtils.streamToString(stream);
            return parseMap(json);
        }
        catch (Exception ex) {
            Logger.getLogger();
        }
        finally {
            CommonUtils.closeQuietly((Closeable)stream);
        }
        return Collections.emptyMap();
    }
    
    final File userMetaFile(final String s) {
        // The id is joined to the suffix with no separator, so "abc" gives abcuser.meta;
        // keysMetaFile works the same way.
        return new File(this.rootDirectory, s + "user.meta");
    }
    
    final File keysMetaFile(final String s) {
        return new File(this.rootDirectory, s + "keys.meta");
    }
    
    static String serializeUserInfo(final UserInfo userInfo) throws JSONException {
        // Built with an instance initializer on an anonymous JSONObject; putting a null value
        // removes the key, so null fields are omitted and read back as null.
        return new JSONObject() {
            {
                this.put("userId", userInfo.id);
                this.put("userName", userInfo.name);
                this.put("userEmail", userInfo.email);
            }
        }.toString();
    }
    
    private static Map<String, String> parseMap(final String s) throws JSONException {
        final JSONObject jsonObject = new JSONObject(s);
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        final Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            final String s2 = iterator.next();
            // Each value goes through optNullableString, so a non-string value such as 5 becomes
            // the text "5" and JSON null becomes a null entry.
            hashMap.put(s2, optNullableString(jsonObject, s2));
        }
        return hashMap;
    }
    
    static String serializeMap(final Map<String, String> map) {
        return new JSONObject((Map)map).toString();
    }
    
    private static String optNullableString(final JSONObject jsonObject, final String s) {
        // isNull covers both a missing key and an explicit JSON null; otherwise optString returns
        // the value as text.
        if (!jsonObject.isNull(s)) {
            return jsonObject.optString(s, null);
        }
        return null;
    }
    
    static {
        UTF8 = Charset.forName("UTF-8");
    }
}
