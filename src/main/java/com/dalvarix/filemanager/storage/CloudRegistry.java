package com.dalvarix.filemanager.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The saved cloud locations, kept as one JSON array in the app's preferences so that they
 * survive a restart.
 */
public final class CloudRegistry {
    private static final String PREFS = "cloud_locations";
    private static final String KEY = "locations";

    public static final class LocationSpec {
        public String id;
        /** "document" or "webdav". */
        public String type;
        public String title;
        public String uri;
        public String url;
        public String username;
        public String password;
    }

    private CloudRegistry() {}

    public static List<LocationSpec> load(Context context) {
        List<LocationSpec> out = new ArrayList<LocationSpec>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                LocationSpec l = new LocationSpec();
                l.id = o.getString("id");
                l.type = o.getString("type");
                l.title = o.getString("title");
                l.uri = o.optString("uri", null);
                l.url = o.optString("url", null);
                l.username = o.optString("username", null);
                l.password = o.optString("password", null);
                out.add(l);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /**
     * The title is the picked folder's display name, or the tree's document id when the provider
     * gives none.
     */
    public static LocationSpec addDocumentTree(Context context, Uri tree) {
        LocationSpec l = new LocationSpec();
        l.type = "document";
        l.uri = tree.toString();
        String rootId = DocumentsContract.getTreeDocumentId(tree);
        l.title = rootId;
        Cursor c = context.getContentResolver().query(DocumentsContract.buildDocumentUriUsingTree(tree, rootId),
                new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null);
        if (c != null) {
            if (c.moveToFirst() && c.getString(0) != null) l.title = c.getString(0);
            c.close();
        }
        return add(context, l);
    }

    public static LocationSpec addWebDav(Context context, String title, String url, String username, String password) {
        LocationSpec l = new LocationSpec();
        l.type = "webdav";
        l.title = title;
        l.url = url;
        l.username = username;
        l.password = password;
        return add(context, l);
    }

    public static void remove(Context context, String id) {
        List<LocationSpec> kept = new ArrayList<LocationSpec>();
        for (LocationSpec l : load(context)) if (!l.id.equals(id)) kept.add(l);
        save(context, kept);
    }

    private static LocationSpec add(Context context, LocationSpec l) {
        l.id = l.type + ":" + UUID.randomUUID();
        List<LocationSpec> all = load(context);
        all.add(l);
        save(context, all);
        return l;
    }

    private static void save(Context context, List<LocationSpec> locations) {
        JSONArray array = new JSONArray();
        try {
            for (LocationSpec l : locations) {
                array.put(new JSONObject().put("id", l.id).put("type", l.type).put("title", l.title).put("uri", l.uri)
                        .put("url", l.url).put("username", l.username).put("password", l.password));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs(context).edit().putString(KEY, array.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
