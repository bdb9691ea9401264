package com.dalvarix.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.dalvarix.filemanager.storage.CloudRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import documents.FolderDocumentsProvider;

/**
 * A tree picked with the system folder picker, served by the stand-in provider over a folder.
 */
public class DocumentTreeTest extends AppScreen {
    @Test
    public void pickedTreeIsSavedBrowsedEditedAndRemoved() throws Exception {
        File drive = temp.newFolder("Drive");
        write(new File(drive, "alt/iç.txt"), "iç");
        write(new File(drive, "belge.txt"), "belge");
        write(new File(storage, "yerel.txt"), "yerel");
        FolderDocumentsProvider.root = drive;
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        launch();

        click("Konumlar");
        choose("Bulut klasörü ekle (Drive/OneDrive/USB)");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "Drive");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        settle();
        assertEquals("Drive", title());
        assertEquals(Arrays.asList("alt", "belge.txt"), names());
        assertEquals("Drive", CloudRegistry.load(activity).get(0).title);

        tap("alt");
        assertEquals("Drive/alt", path());
        assertEquals(Collections.singletonList("iç.txt"), names());
        click("Yukarı");
        click("Yeni klasör");
        answer("Yeni");
        assertTrue(new File(drive, "Yeni").isDirectory());
        longPress("belge.txt");
        click("Ad değiştir");
        answer("rapor.txt");
        assertEquals("belge", read(new File(drive, "rapor.txt")));
        longPress("Yeni");
        click("Sil");
        confirm();
        assertFalse(new File(drive, "Yeni").exists());

        tap("rapor.txt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", view.getType());
        assertEquals("belge", new String(activity.getContentResolver().openInputStream(view.getData()).readAllBytes()));

        longPress("alt");
        click("Kopyala");
        pasteAt("Cihaz depolama", "Kopyayı yapıştır");
        assertEquals("iç", read(new File(storage, "alt/iç.txt")));
        longPress("yerel.txt");
        click("Taşı");
        pasteAt("Drive", "Taşıyı yapıştır");
        assertEquals("yerel", read(new File(drive, "yerel.txt")));
        assertFalse(new File(storage, "yerel.txt").exists());

        controller.pause().stop().destroy();
        launch();
        click("Konumlar");
        choose("Bulut bağlantılarını yönet");
        choose("Kaldır: Drive");
        assertTrue(CloudRegistry.load(activity).isEmpty());
        assertEquals("Cihaz depolama", title());
    }
}
