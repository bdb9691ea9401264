package com.dalvarix.filemanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not part of the test run: plays Android's part (the launcher opens MainActivity,
 * device storage is the folder named by -Dfolder), prints what the screen shows once the first
 * listing is in and saves a picture of the window as target/start.png.
 * mvn -q test -Dtest=StartApp -Dfolder=/some/folder
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppScreen {
    @Test
    public void start() throws Exception {
        storage = new File(System.getProperty("folder", ".")).getAbsoluteFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        launch();
        View banner = field("permissionView");
        System.out.println("Başlık: " + title());
        System.out.println("Yol: " + path());
        System.out.println("İzin uyarısı: " + (banner.getVisibility() == View.VISIBLE ? "görünüyor" : "gizli"));
        System.out.println("Durum: " + status());
        for (int i = 0; i < adapter().getCount(); i++) System.out.println("  " + String.join("  ", card(i)));
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Ekran görüntüsü: target/start.png");
    }
}
