package com.dalvarix.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainActivityTest extends AppScreen {
    @Test
    public void startShowsDeviceStorageWithCards() throws Exception {
        write(new File(storage, "notlar.txt"), "merhaba");
        write(new File(storage, "Resimler/a.jpg"), "");
        write(new File(storage, "foto.PNG"), new String(new char[1536]));
        launch();
        assertEquals("Cihaz depolama", title());
        assertEquals(storage.getAbsolutePath(), path());
        assertEquals(View.VISIBLE, ((View) field("permissionView")).getVisibility());
        assertEquals("3 öğe", status());
        assertEquals(Arrays.asList("Resimler", "foto.PNG", "notlar.txt"), names());
        assertEquals("[DIR]", card(0).get(0));
        assertTrue(card(0).get(2).startsWith("Klasör • "));
        assertEquals("[IMG]", card(1).get(0));
        assertTrue(card(1).get(2).startsWith("1.5 KB • "));
        assertEquals(Arrays.asList("[TXT]", "notlar.txt"), card(2).subList(0, 2));
        assertTrue(card(2).get(2).startsWith("7 B • "));
    }

    @Test
    public void browseDownUpHomeAndBack() throws Exception {
        write(new File(storage, "a/b/c.txt"), "");
        launch();
        click("Yukarı");
        assertEquals("Zaten konumun başındasınız.", toast());
        tap("a");
        tap("b");
        assertEquals(new File(storage, "a/b").getAbsolutePath(), path());
        assertEquals(Collections.singletonList("c.txt"), names());
        click("Yukarı");
        assertEquals(Collections.singletonList("b"), names());
        tap("b");
        click("Ana");
        assertEquals(storage.getAbsolutePath(), path());
        tap("a");
        activity.onBackPressed();
        settle();
        assertEquals(Collections.singletonList("a"), names());
        write(new File(storage, "yeni.txt"), "");
        click("Yenile");
        assertEquals(Arrays.asList("a", "yeni.txt"), names());
    }

    @Test
    public void locationsListAndSwitch() throws Exception {
        launch();
        write(new File(activity.getExternalFilesDir(null), "uygulama.txt"), "");
        click("Konumlar");
        List<CharSequence> items = Arrays.asList(shadowOf(dialog()).getItems());
        assertEquals(Arrays.asList("Cihaz depolama", "İndirilenler", "Videolar", "Fotoğraflar", "Uygulama alanı",
                "Bulut klasörü ekle (Drive/OneDrive/USB)", "WebDAV ekle (Nextcloud/ownCloud)", "Bulut bağlantılarını yönet"),
                items.stream().map(CharSequence::toString).collect(java.util.stream.Collectors.toList()));
        choose("Uygulama alanı");
        assertEquals("Uygulama alanı", title());
        assertEquals(Collections.singletonList("uygulama.txt"), names());
    }

    @Test
    public void searchFiltersByNameIgnoringCase() throws Exception {
        write(new File(storage, "Rapor.TXT"), "");
        write(new File(storage, "resim.jpg"), "");
        write(new File(storage, "yapor.txt"), "");
        launch();
        EditText search = field("search");
        search.setText("  aPOR");
        assertEquals(Arrays.asList("Rapor.TXT", "yapor.txt"), names());
        assertEquals("2 öğe", status());
        search.setText("");
        assertEquals(3, names().size());
    }

    @Test
    public void selectionModeTapsLongPressAndBack() throws Exception {
        write(new File(storage, "a.txt"), "");
        write(new File(storage, "b.txt"), "");
        launch();
        click("Seç");
        assertEquals("Seçimi kapat", button("Seçimi kapat").getText().toString());
        tap("a.txt");
        tap("b.txt");
        tap("a.txt");
        assertEquals(Collections.singletonList(entry("b.txt")), adapter().selectedEntries());
        click("Seçimi kapat");
        assertEquals(0, adapter().selectedCount());
        longPress("a.txt");
        assertEquals("1 öğe seçili. Kumandada MENU ile işlem menüsü açılır.", status());
        activity.onBackPressed();
        settle();
        assertEquals(0, adapter().selectedCount());
        assertFalse(activity.isFinishing());
        assertEquals("2 öğe", status());
    }

    @Test
    public void newFolderNamedOrDefaultAndUnwritableLocation() throws Exception {
        launch();
        click("Yeni klasör");
        answer("Belgeler");
        click("Yeni klasör");
        answer("   ");
        assertEquals(Arrays.asList("Belgeler", "Yeni klasör"), names());
        assertTrue(new File(storage, "Yeni klasör").isDirectory());
        File movies = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES);
        deleteTree(movies);
        click("Konumlar");
        choose("Videolar");
        click("Yeni klasör");
        assertEquals("Bu konum yazılabilir değil.", toast());
    }

    private static void deleteTree(File f) {
        File[] inside = f.listFiles();
        if (inside != null) for (File c : inside) deleteTree(c);
        f.delete();
    }

    @Test
    public void copyKeepsAndMoveRemovesSourcesWithFolders() throws Exception {
        write(new File(storage, "kaynak/iç/derin.txt"), "derin");
        write(new File(storage, "not.txt"), "not");
        new File(storage, "hedef").mkdir();
        launch();
        assertFalse(button("Yapıştır").isEnabled());
        click("Kopyala");
        assertEquals("Önce dosya veya klasör seçin.", toast());
        longPress("kaynak");
        click("Kopyala");
        assertTrue(button("Kopyayı yapıştır").isEnabled());
        click("Kopyayı yapıştır");
        assertEquals("derin", read(new File(storage, "kaynak/iç/derin.txt")));
        activity.onBackPressed();
        tap("hedef");
        click("Kopyayı yapıştır");
        assertEquals("derin", read(new File(storage, "hedef/kaynak/iç/derin.txt")));
        assertTrue(new File(storage, "kaynak/iç/derin.txt").exists());
        assertEquals("1 öğe • kopyalanacak: 1", status());
        click("Ana");
        longPress("not.txt");
        click("Taşı");
        activity.onBackPressed();
        tap("hedef");
        click("Taşıyı yapıştır");
        assertEquals("not", read(new File(storage, "hedef/not.txt")));
        assertFalse(new File(storage, "not.txt").exists());
        assertFalse(button("Yapıştır").isEnabled());
    }

    @Test
    public void renameNeedsOneItemAndKeepsNameWhenEmpty() throws Exception {
        write(new File(storage, "a.txt"), "a");
        write(new File(storage, "b.txt"), "b");
        launch();
        click("Ad değiştir");
        assertEquals("Yeniden adlandırmak için tek öğe seçin.", toast());
        longPress("a.txt");
        longPress("b.txt");
        click("Ad değiştir");
        assertEquals("Yeniden adlandırmak için tek öğe seçin.", toast());
        longPress("b.txt");
        click("Ad değiştir");
        answer("");
        assertEquals(Arrays.asList("a.txt", "b.txt"), names());
        longPress("a.txt");
        click("Ad değiştir");
        answer("yeni ad.txt");
        assertEquals(Arrays.asList("b.txt", "yeni ad.txt"), names());
        assertEquals("a", read(new File(storage, "yeni ad.txt")));
    }

    @Test
    public void deleteAsksThenRemovesFoldersWithContents() throws Exception {
        write(new File(storage, "klasör/alt/x.txt"), "");
        write(new File(storage, "kalan.txt"), "");
        launch();
        click("Sil");
        assertEquals("Silmek için öğe seçin.", toast());
        longPress("klasör");
        click("Sil");
        assertEquals("1 öğe silinsin mi?", shadowOf(dialog()).getMessage().toString());
        confirm();
        assertEquals(Collections.singletonList("kalan.txt"), names());
        assertFalse(new File(storage, "klasör").exists());
    }

    @Test
    public void openFileStartsViewerWithReadableContentUri() throws Exception {
        write(new File(storage, "belge.pdf"), "%PDF");
        launch();
        tap("belge.pdf");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("%PDF", new String(activity.getContentResolver().openInputStream(view.getData()).readAllBytes()));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap("belge.pdf");
        assertEquals("Bu dosya türünü açacak uygulama yok.", toast());
    }

    @Test
    public void shareSendsFilesAndDropsFolders() throws Exception {
        write(new File(storage, "a.txt"), "a");
        write(new File(storage, "b.jpg"), "b");
        new File(storage, "klasör").mkdir();
        launch();
        longPress("klasör");
        click("Paylaş");
        assertEquals("Paylaşmak için dosya seçin.", toast());
        longPress("a.txt");
        click("Paylaş");
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("a", new String(activity.getContentResolver()
                .openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes()));
        longPress("b.jpg");
        click("Paylaş");
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    private void key(int keyCode) throws Exception {
        grid().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        settle();
    }

    @Test
    public void remoteKeysOpenActionsDetailsDeleteAndSearch() throws Exception {
        write(new File(storage, "dizi/bölüm.mp4"), "");
        write(new File(storage, "film.mp4"), "0123456789");
        touchMode = false;
        launch();
        grid().setSelection(position("film.mp4"));
        key(KeyEvent.KEYCODE_BUTTON_Y);
        assertEquals(Arrays.asList("Aç", "Kopyala", "Taşı", "Ad değiştir", "Sil", "Paylaş", "Özellikler"),
                Arrays.stream(shadowOf(dialog()).getItems()).map(CharSequence::toString).collect(java.util.stream.Collectors.toList()));
        choose("Özellikler");
        String details = shadowOf(dialog()).getMessage().toString();
        assertTrue(details, details.startsWith("Ad: film.mp4\nTür: MP4 dosyası (video/mp4)\nBoyut: 10 B\nDeğiştirilme: "));
        assertTrue(details, details.endsWith("Konum: " + new File(storage, "film.mp4").getAbsolutePath()));
        grid().setSelection(position("dizi"));
        key(KeyEvent.KEYCODE_MENU);
        choose("Aç");
        assertEquals(Collections.singletonList("bölüm.mp4"), names());
        grid().setSelection(0);
        key(KeyEvent.KEYCODE_DEL);
        assertEquals("1 öğe silinsin mi?", shadowOf(dialog()).getMessage().toString());
        key(KeyEvent.KEYCODE_SEARCH);
        assertTrue(((View) field("search")).hasFocus());
    }

    @Test
    public void manageCloudWithNoneSaved() throws Exception {
        launch();
        click("Konumlar");
        choose("Bulut bağlantılarını yönet");
        assertEquals("Kayıtlı bulut bağlantısı yok.", toast());
    }

    @Test
    public void fileAccessBannerFollowsAllFilesAccess() throws Exception {
        launch();
        click("İzin");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.dalvarix.filemanager", settings.getDataString());
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        controller.pause().resume();
        settle();
        assertEquals(View.GONE, ((View) field("permissionView")).getVisibility());
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-television")
    public void columnsFollowWidthAndTvEnlargesTitle() throws Exception {
        launch();
        assertEquals(7, grid().getNumColumns());
        assertEquals(24 * activity.getResources().getDisplayMetrics().scaledDensity, ((TextView) field("titleView")).getTextSize(), 0.5);
        assertFalse((Boolean) field("compactMode"));
        Configuration narrow = new Configuration(activity.getResources().getConfiguration());
        narrow.screenWidthDp = 500;
        controller.configurationChange(narrow);
        settle();
        assertEquals(3, grid().getNumColumns());
        assertTrue((Boolean) field("compactMode"));
    }
}
