package com.dalvarix.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalvarix.filemanager.storage.CloudRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

/**
 * A WebDAV location on a real server: Debian's rclone on a free loopback port.
 */
public class WebDavTest extends AppScreen {
    private Process server;
    private File dav;
    private String address;

    @Before
    public void startServer() throws Exception {
        dav = temp.newFolder("dav");
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        address = "http://127.0.0.1:" + port + "/";
        server = new ProcessBuilder("rclone", "serve", "webdav", "--addr", "127.0.0.1:" + port,
                "--user", "vela", "--pass", "gizli", dav.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    private void addServer(String url, String password) throws Exception {
        click("Konumlar");
        choose("WebDAV ekle (Nextcloud/ownCloud)");
        answer("Sunucu", url, "vela", password);
    }

    @Test
    public void addedServerIsListedEditedAndCopiedBothWays() throws Exception {
        write(new File(dav, "Müzik klasörü/şarkı ğ.txt"), "şarkı");
        write(new File(dav, "belge ı.txt"), "belge");
        write(new File(storage, "yerel.txt"), "yerel");
        launch();
        addServer("127.0.0.1/dav", "gizli");
        assertEquals("Adres http:// veya https:// ile başlamalı.", toast());
        addServer(address, "gizli");
        assertEquals("Sunucu", title());
        assertEquals(Arrays.asList("Müzik klasörü", "belge ı.txt"), names());
        assertEquals("webdav", CloudRegistry.load(activity).get(0).type);

        tap("Müzik klasörü");
        assertEquals(address + "Müzik klasörü/", path());
        assertEquals(Collections.singletonList("şarkı ğ.txt"), names());
        click("Yukarı");
        click("Yeni klasör");
        answer("Yeni ü");
        assertTrue(new File(dav, "Yeni ü").isDirectory());
        longPress("belge ı.txt");
        click("Ad değiştir");
        answer("");
        longPress("belge ı.txt");
        click("Ad değiştir");
        answer("rapor ö.txt");
        assertEquals("belge", read(new File(dav, "rapor ö.txt")));
        longPress("Yeni ü");
        click("Sil");
        confirm();
        assertFalse(new File(dav, "Yeni ü").exists());

        tap("rapor ö.txt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", view.getType());
        assertEquals("belge", new String(activity.getContentResolver().openInputStream(view.getData()).readAllBytes()));

        longPress("Müzik klasörü");
        click("Kopyala");
        pasteAt("Cihaz depolama", "Kopyayı yapıştır");
        assertEquals("şarkı", read(new File(storage, "Müzik klasörü/şarkı ğ.txt")));
        longPress("yerel.txt");
        click("Taşı");
        pasteAt("Sunucu", "Taşıyı yapıştır");
        assertEquals("yerel", read(new File(dav, "yerel.txt")));
        assertFalse(new File(storage, "yerel.txt").exists());
    }

    @Test
    public void wrongPasswordEndsInMessage() throws Exception {
        launch();
        addServer(address, "yanlış");
        assertEquals("Hata: WebDAV girişi reddedildi (401): kullanıcı adı veya parola hatalı.", status());
        assertEquals("WebDAV girişi reddedildi (401): kullanıcı adı veya parola hatalı.", toast());
    }
}
