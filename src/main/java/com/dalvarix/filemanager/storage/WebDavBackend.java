package com.dalvarix.filemanager.storage;

import android.content.Context;
import android.net.Uri;

import com.dalvarix.filemanager.model.FileEntry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * A folder on a WebDAV server (Nextcloud, ownCloud) and the folders under it, with HTTP Basic
 * auth. Refs are the items' absolute, percent-encoded URLs; a folder's ends with a slash.
 */
public final class WebDavBackend implements StorageBackend {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final String PROPFIND = "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\"><d:prop>"
            + "<d:resourcetype/><d:getcontentlength/><d:getlastmodified/><d:getcontenttype/></d:prop></d:propfind>";

    private final String id;
    private final String title;
    private final String root;
    private final String auth;
    private String dir;

    public WebDavBackend(String id, String title, String url, String username, String password) {
        this.id = id;
        this.title = title;
        this.root = url.endsWith("/") ? url : url + "/";
        this.dir = root;
        this.auth = Credentials.basic(username, password, StandardCharsets.UTF_8);
    }

    public String id() { return id; }
    public String title() { return title; }
    public String pathLabel() { return Uri.decode(dir); }
    public boolean canGoUp() { return !dir.equals(root); }

    public boolean goUp() {
        if (!canGoUp()) return false;
        dir = parentOf(dir);
        return true;
    }

    private static String parentOf(String url) {
        return url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1);
    }

    public void resetToRoot() { dir = root; }
    public void openDirectory(FileEntry directory) { dir = directory.ref; }
    public boolean supportsWrite() { return true; }

    /**
     * A status other than 2xx ends the action with a message that the status line and toast show.
     */
    private Response call(String method, String url, RequestBody body, String... headers) throws IOException {
        Request.Builder request = new Request.Builder().url(url).method(method, body).header("Authorization", auth);
        for (int i = 0; i < headers.length; i += 2) request.header(headers[i], headers[i + 1]);
        Response response = CLIENT.newCall(request.build()).execute();
        if (response.isSuccessful()) return response;
        response.close();
        if (response.code() == 401) throw new IOException("WebDAV girişi reddedildi (401): kullanıcı adı veya parola hatalı.");
        throw new IOException("WebDAV sunucu hatası: " + response.code() + " " + response.message());
    }

    public List<FileEntry> children(FileEntry folder) throws IOException {
        String url = folder == null ? dir : folder.ref;
        Document xml;
        Response response = call("PROPFIND", url, RequestBody.create(MediaType.parse("application/xml"), PROPFIND), "Depth", "1");
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            xml = factory.newDocumentBuilder().parse(response.body().byteStream());
        } catch (Exception e) {
            throw new IOException("WebDAV yanıtı okunamadı: " + e.getMessage());
        } finally {
            response.close();
        }
        List<FileEntry> entries = new ArrayList<FileEntry>();
        NodeList items = xml.getElementsByTagNameNS("DAV:", "response");
        URI base = URI.create(url);
        String self = Uri.decode(url).replaceAll("/$", "");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            String href = base.resolve(text(item, "href")).toString();
            // The folder itself comes back among its children.
            if (Uri.decode(href).replaceAll("/$", "").equals(self)) continue;
            boolean directory = item.getElementsByTagNameNS("DAV:", "collection").getLength() > 0;
            if (directory && !href.endsWith("/")) href += "/";
            String length = text(item, "getcontentlength");
            String type = text(item, "getcontenttype");
            String modified = text(item, "getlastmodified");
            Date date = modified == null ? null : Headers.of("Last-Modified", modified).getDate("Last-Modified");
            entries.add(new FileEntry(id, href, Uri.parse(href).getLastPathSegment(), directory,
                    length == null ? 0 : Long.parseLong(length), date == null ? 0 : date.getTime(),
                    type == null ? null : type.split(";")[0].trim()));
        }
        Collections.sort(entries);
        return entries;
    }

    private static String text(Element element, String name) {
        NodeList found = element.getElementsByTagNameNS("DAV:", name);
        String text = found.getLength() == 0 ? "" : found.item(0).getTextContent().trim();
        return text.isEmpty() ? null : text;
    }

    public FileEntry createFolder(FileEntry parent, String name) throws IOException {
        String url = (parent == null ? dir : parent.ref) + Uri.encode(name) + "/";
        call("MKCOL", url, null).close();
        return new FileEntry(id, url, name, true, 0, 0, null);
    }

    public void rename(FileEntry entry, String newName) throws IOException {
        // The old name kept: servers refuse a MOVE onto the item itself.
        if (newName.equals(entry.name)) return;
        String target = parentOf(entry.ref) + Uri.encode(newName) + (entry.directory ? "/" : "");
        call("MOVE", entry.ref, null, "Destination", target).close();
    }

    public void delete(FileEntry entry) throws IOException {
        call("DELETE", entry.ref, null).close();
    }

    /**
     * Downloads the file into the app's cache, which the app's own provider then hands out.
     */
    public Uri prepareOpenUri(Context context, FileEntry file) throws IOException {
        File cache = new File(context.getCacheDir(), "webdav");
        cache.mkdirs();
        InputStream in = read(file);
        try {
            new LocalBackend(id, title, cache).write(null, file.name, in);
        } finally {
            in.close();
        }
        return LocalFileProvider.uriFor(context, new File(cache, file.name));
    }

    public InputStream read(FileEntry file) throws IOException {
        return call("GET", file.ref, null).body().byteStream();
    }

    public void write(FileEntry parent, String name, final InputStream data) throws IOException {
        final MediaType type = MediaType.parse(FileEntry.mimeTypeOf(name));
        RequestBody body = new RequestBody() {
            public MediaType contentType() { return type; }
            public void writeTo(BufferedSink sink) throws IOException { sink.writeAll(Okio.source(data)); }
        };
        call("PUT", (parent == null ? dir : parent.ref) + Uri.encode(name), body).close();
    }
}
