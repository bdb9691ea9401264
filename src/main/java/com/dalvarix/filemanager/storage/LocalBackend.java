package com.dalvarix.filemanager.storage;

import android.content.Context;
import android.net.Uri;

import com.dalvarix.filemanager.model.FileEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A folder tree on this device. Refs are absolute paths.
 */
public final class LocalBackend implements StorageBackend {
    private final String id;
    private final String title;
    private final File root;
    private File dir;

    public LocalBackend(String id, String title, File root) {
        this.id = id;
        this.title = title;
        this.root = root;
        this.dir = root;
    }

    public String id() { return id; }
    public String title() { return title; }
    public String pathLabel() { return dir.getAbsolutePath(); }
    public boolean canGoUp() { return !dir.equals(root); }

    public boolean goUp() {
        if (!canGoUp()) return false;
        dir = dir.getParentFile();
        return true;
    }

    public void resetToRoot() { dir = root; }
    public void openDirectory(FileEntry directory) { dir = new File(directory.ref); }
    public boolean supportsWrite() { return dir.canWrite(); }

    public List<FileEntry> children(FileEntry folder) throws IOException {
        File from = folder == null ? dir : new File(folder.ref);
        File[] files = from.listFiles();
        if (files == null) throw new IOException("Klasör okunamadı: " + from.getAbsolutePath());
        List<FileEntry> entries = new ArrayList<FileEntry>();
        for (File f : files) entries.add(entry(f));
        Collections.sort(entries);
        return entries;
    }

    public FileEntry createFolder(FileEntry parent, String name) throws IOException {
        File folder = new File(parent == null ? dir : new File(parent.ref), name);
        if (!folder.mkdir() && !folder.isDirectory()) throw new IOException("Klasör oluşturulamadı: " + name);
        return entry(folder);
    }

    public void rename(FileEntry entry, String newName) throws IOException {
        File from = new File(entry.ref);
        if (!from.renameTo(new File(from.getParentFile(), newName))) throw new IOException("Ad değiştirilemedi: " + entry.name);
    }

    public void delete(FileEntry entry) throws IOException {
        deleteTree(new File(entry.ref));
    }

    private static void deleteTree(File file) throws IOException {
        File[] inside = file.listFiles();
        if (inside != null) for (File f : inside) deleteTree(f);
        if (!file.delete()) throw new IOException("Silinemedi: " + file.getName());
    }

    public Uri prepareOpenUri(Context context, FileEntry file) {
        return LocalFileProvider.uriFor(context, new File(file.ref));
    }

    public InputStream read(FileEntry file) throws IOException {
        return new FileInputStream(file.ref);
    }

    public void write(FileEntry parent, String name, InputStream data) throws IOException {
        OutputStream out = new FileOutputStream(new File(parent == null ? dir : new File(parent.ref), name));
        try {
            copy(data, out);
        } finally {
            out.close();
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    private FileEntry entry(File f) {
        return new FileEntry(id, f.getAbsolutePath(), f.getName(), f.isDirectory(), f.isDirectory() ? 0 : f.length(), f.lastModified(), null);
    }
}
