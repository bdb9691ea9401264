package com.dalvarix.filemanager.storage;

import com.dalvarix.filemanager.model.FileEntry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Copies or moves files and whole folders into the target's current folder, between any two
 * backends, by reading from one and writing to the other.
 */
public final class TransferManager {
    public interface Callback {
        void onStep(String label);
        boolean isCancelled();
    }

    private TransferManager() {}

    /**
     * A move deletes each source only after all of it was copied; a cancel stops before the next
     * file and leaves the sources that were not fully copied in place.
     */
    public static void transfer(Map<String, StorageBackend> backends, StorageBackend target, List<FileEntry> items,
                                boolean move, Callback callback) throws Exception {
        List<String> here = new ArrayList<String>();
        for (FileEntry entry : target.children(null)) here.add(entry.ref);
        for (FileEntry item : items) {
            // Pasted into the folder that holds it, an item stays as it is: a copy would write over itself.
            if (item.backendId.equals(target.id()) && here.contains(item.ref)) continue;
            StorageBackend source = backends.get(item.backendId);
            if (source == null) throw new IllegalStateException("Konum bulunamadı.");
            copy(source, item, target, null, move ? "Taşınıyor: " : "Kopyalanıyor: ", callback);
            if (move) source.delete(item);
        }
    }

    private static void copy(StorageBackend source, FileEntry item, StorageBackend target, FileEntry parent,
                             String step, Callback callback) throws Exception {
        if (callback.isCancelled()) throw new InterruptedException("İşlem iptal edildi.");
        callback.onStep(step + item.name);
        if (item.directory) {
            // Listed before the copy is made, so a folder pasted into itself does not copy its copy.
            List<FileEntry> children = source.children(item);
            FileEntry folder = target.createFolder(parent, item.name);
            for (FileEntry child : children) copy(source, child, target, folder, step, callback);
        } else {
            InputStream in = source.read(item);
            try {
                target.write(parent, item.name, in);
            } finally {
                in.close();
            }
        }
    }
}
