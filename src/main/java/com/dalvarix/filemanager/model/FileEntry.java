package com.dalvarix.filemanager.model;

import android.webkit.MimeTypeMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileEntry implements Comparable<FileEntry> {
    public final String backendId;
    /**
     * Unique within its backend: an absolute path, a document id or a URL.
     */
    public final String ref;
    public final String name;
    public final boolean directory;
    public final long size;
    /**
     * Milliseconds since the epoch, or 0 when the backend does not know.
     */
    public final long modified;
    public final String mimeType;

    public FileEntry(String backendId, String ref, String name, boolean directory, long size, long modified, String mimeType) {
        this.backendId = backendId;
        this.ref = ref;
        this.name = name;
        this.directory = directory;
        this.size = size;
        this.modified = modified;
        this.mimeType = mimeType != null ? mimeType : mimeTypeOf(name);
    }

    /**
     * The MIME type for a file name's extension, application/octet-stream when it is unknown.
     */
    public static String mimeTypeOf(String name) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOf(name));
        return type == null ? "application/octet-stream" : type;
    }

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public String extension() {
        return extensionOf(name);
    }

    public String displayType() {
        if (directory) return "Klasör";
        String ext = extension();
        return ext.isEmpty() ? "Dosya" : ext.toUpperCase(Locale.ROOT) + " dosyası (" + mimeType + ")";
    }

    /**
     * Sizes are shown in steps of 1024, with one decimal from KB on, for example 1536 gives 1.5 KB.
     */
    public String sizeLabel() {
        if (size < 1024) return size + " B";
        String[] units = { "KB", "MB", "GB", "TB" };
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    public String modifiedLabel() {
        return modified <= 0 ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(modified));
    }

    public String metaLine() {
        String first = directory ? "Klasör" : sizeLabel();
        String when = modifiedLabel();
        return when.isEmpty() ? first : first + " • " + when;
    }

    /**
     * Folders come first, then names in case-insensitive order.
     */
    public int compareTo(FileEntry other) {
        if (directory != other.directory) return directory ? -1 : 1;
        return name.compareToIgnoreCase(other.name);
    }
}
