package com.dalvarix.filemanager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dalvarix.filemanager.model.FileEntry;
import com.dalvarix.filemanager.ui.FileAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Drives the real MainActivity through its buttons, dialogs and grid, with device storage in a
 * folder that the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppScreen {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    protected File storage;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void makeStorage() throws IOException {
        storage = temp.newFolder("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // A device always has one; Environment.isExternalStorageManager() reads it.
        ShadowEnvironment.addExternalDir("emulated");
    }

    protected boolean touchMode = true;

    /** Starts as a phone does (a TV remote with touchMode off), without all-files access. */
    protected void launch() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(touchMode);
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_IGNORED);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    @SuppressWarnings("unchecked")
    protected <T> T field(String name) throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(activity);
    }

    /** Waits for the worker and runs what it posted, until the spinner is gone. */
    protected void settle() throws Exception {
        ExecutorService executor = field("executor");
        View progress = field("progress");
        for (int i = 0; i < 100; i++) {
            executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            if (progress.getVisibility() == View.GONE) return;
        }
        fail("the screen stayed busy");
    }

    protected static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    protected Button button(String label) {
        Button b = find(activity.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, b);
        return b;
    }

    private static Button find(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = find(((ViewGroup) view).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }

    protected void click(String label) throws Exception {
        button(label).performClick();
        settle();
    }

    protected GridView grid() throws Exception { return field("grid"); }
    protected FileAdapter adapter() throws Exception { return field("adapter"); }
    protected String status() throws Exception { return ((TextView) field("statusView")).getText().toString(); }
    protected String title() throws Exception { return ((TextView) field("titleView")).getText().toString(); }
    protected String path() throws Exception { return ((TextView) field("pathView")).getText().toString(); }

    protected List<String> names() throws Exception {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter().getCount(); i++) names.add(adapter().getEntry(i).name);
        return names;
    }

    /** A card's icon tag, name and meta line. */
    protected List<String> card(int position) throws Exception {
        ViewGroup row = (ViewGroup) adapter().getView(position, null, grid());
        return Arrays.asList(((TextView) row.getChildAt(0)).getText().toString(),
                ((TextView) row.getChildAt(1)).getText().toString(), ((TextView) row.getChildAt(2)).getText().toString());
    }

    protected int position(String name) throws Exception {
        int position = names().indexOf(name);
        if (position < 0) fail(name + " not in " + names());
        return position;
    }

    protected FileEntry entry(String name) throws Exception { return adapter().getEntry(position(name)); }

    protected void tap(String name) throws Exception {
        grid().performItemClick(null, position(name), 0);
        settle();
    }

    protected void longPress(String name) throws Exception {
        grid().getOnItemLongClickListener().onItemLongClick(grid(), null, position(name), 0);
    }

    protected String toast() { return ShadowToast.getTextOfLatestToast(); }

    protected AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    /** Picks the list item of the latest dialog that carries this label. */
    protected void choose(String label) throws Exception {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (label.contentEquals(items[i])) {
                shadowOf(dialog()).clickOnItem(i);
                settle();
                return;
            }
        }
        fail("no item " + label);
    }

    /** Presses the latest dialog's positive button. */
    protected void confirm() throws Exception {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Switches to a location through "Konumlar" and presses the paste button there. */
    protected void pasteAt(String location, String pasteLabel) throws Exception {
        click("Konumlar");
        choose(location);
        click(pasteLabel);
    }

    /** Fills the latest dialog's inputs in order, then presses its positive button. */
    protected void answer(String... values) throws Exception {
        View view = shadowOf(dialog()).getView();
        for (int i = 0; i < values.length; i++) {
            EditText input = (EditText) (view instanceof EditText ? view : ((ViewGroup) view).getChildAt(i));
            input.setText(values[i]);
        }
        confirm();
    }
}
