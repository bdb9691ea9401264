package com.dalvarix.filemanager.storage;

import android.content.Context;
import android.net.Uri;

import com.dalvarix.filemanager.model.FileEntry;

import java.io.InputStream;
import java.util.List;

/**
 * One location that the screen browses. Each keeps its own current folder; a null parent or
 * folder below means that current folder.
 */
public interface StorageBackend {
    String id();
    String title();
    String pathLabel();
    boolean canGoUp();
    /** Returns false when already at the root. */
    boolean goUp() throws Exception;
    void resetToRoot();
    default List<FileEntry> list() throws Exception { return children(null); }
    void openDirectory(FileEntry directory) throws Exception;
    boolean supportsWrite();
    FileEntry createFolder(FileEntry parent, String name) throws Exception;
    void rename(FileEntry entry, String newName) throws Exception;
    /** Folders go with their contents. */
    void delete(FileEntry entry) throws Exception;
    /** A content:// URI that another app may read with a read grant. */
    Uri prepareOpenUri(Context context, FileEntry file) throws Exception;

    /** The entries of a folder, folders first, as list() gives them for the current one. */
    List<FileEntry> children(FileEntry folder) throws Exception;
    InputStream read(FileEntry file) throws Exception;
    void write(FileEntry parent, String name, InputStream data) throws Exception;
}
