/*
 * Builds a full-screen file browser in code and runs it over storage backends kept by id: local
 * folders, plus document trees and WebDAV locations loaded from CloudRegistry. One backend is
 * current at a time. Each operation passes its I/O to runBackground, which runs it on a single
 * worker thread and posts the result or the error back to the main thread. There the follow-up
 * usually calls refresh to reload the listing into FileAdapter. Selection, a copy-or-move
 * clipboard and the status line are shared state kept in step by updateSelectionTitle,
 * updateClipboardButton and updateStatus, and buildUi must run before any of them because they use
 * the views it creates.
 */
package com.dalvarix.filemanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvarix.filemanager.model.FileEntry;
import com.dalvarix.filemanager.storage.CloudRegistry;
import com.dalvarix.filemanager.storage.DocumentBackend;
import com.dalvarix.filemanager.storage.LocalBackend;
import com.dalvarix.filemanager.storage.StorageBackend;
import com.dalvarix.filemanager.storage.TransferManager;
import com.dalvarix.filemanager.storage.WebDavBackend;
import com.dalvarix.filemanager.ui.FileAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * The two request codes must differ so that onActivityResult and onRequestPermissionsResult
     * can tell the tree picker's reply from the permission prompt's reply.
     */
    private static final int REQUEST_TREE = 41;
    private static final int REQUEST_PERMISSIONS = 42;

    /**
     * Worker tasks post results and progress labels through this main-looper handler, because
     * views may only be touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread means queued jobs run strictly one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Worker tasks look backends up while the main thread may rebuild them, so lookups are
    // synchronized and a rebuild holds the lock until the map is filled again.
    private final Map<String, StorageBackend> backends = Collections.synchronizedMap(new LinkedHashMap<String, StorageBackend>());

    /**
     * This is the backend whose folder is on screen, and it is replaced whenever rebuildBackends
     * runs. refresh, goUp and the write actions check it for null before using it.
     */
    private StorageBackend current;
    private FileAdapter adapter;
    private GridView grid;
    private EditText search;
    private ProgressBar progress;
    private TextView titleView;
    private TextView pathView;
    private TextView statusView;
    private TextView permissionView;
    private Button pasteButton;
    private Button selectButton;
    /**
     * When true, grid taps toggle selection instead of opening items. updateSelectionTitle keeps
     * it true while any entry is still selected.
     */
    private boolean selectionMode;
    /**
     * Holds a snapshot taken by setClipboard. clipboardMove records whether the next paste moves
     * or copies the entries.
     */
    private List<FileEntry> clipboard = new ArrayList<FileEntry>();
    private boolean clipboardMove;
    /**
     * configureGrid sets this from the screen width and passes it on to the adapter.
     */
    private boolean compactMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        buildUi();
        // With no preferred id and no current backend, the rebuild falls back to the first
        // registered location. That is device storage whenever its root is non-null.
        rebuildBackends(null);
        updatePermissionBanner();
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updatePermissionBanner();
        if (adapter != null) {
            refresh();
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running job. A paste in progress sees this through its
        // callback's isCancelled check.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configureGrid();
    }

    @Override
    public void onBackPressed() {
        if (selectionMode || adapter.selectedCount() > 0) {
            selectionMode = false;
            adapter.clearSelection();
            updateSelectionTitle();
            return;
        }
        if (current != null && current.canGoUp()) {
            runBackground("Üst klasöre çıkılıyor...", new Work<Boolean>() {
                public Boolean run() throws Exception { return current.goUp(); }
            }, new Done<Boolean>() {
                public void done(Boolean value) { refresh(); }
            });
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TREE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri tree = data.getData();
            // Keeps only the grant flags that actually came back with the picker result.
            int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            try {
                // takePersistableUriPermission accepts only the read and write bits, so the
                // persistable and prefix flags are masked out here.
                getContentResolver().takePersistableUriPermission(tree,
                        flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            } catch (Exception ignored) {
            }
            // The stored spec's id is passed to the rebuild so that the newly added location
            // becomes current.
            CloudRegistry.LocationSpec added = CloudRegistry.addDocumentTree(this, tree);
            rebuildBackends(added.id);
            toast("Bulut/sistem konumu eklendi.");
            refresh();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            updatePermissionBanner();
            refresh();
        }
    }

    /**
     * Builds the view tree from top to bottom. The header holds the logo, title, path and
     * permission banner, followed by a scrolling action bar, a search row with a spinner, the file
     * grid and a status line. The adapter is created first because the listeners and the grid
     * depend on it.
     */
    private void buildUi() {
        adapter = new FileAdapter(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(10), dp(12), dp(10));
        root.setBackgroundColor(Color.rgb(16, 21, 31));
        setContentView(root);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout brandRow = new LinearLayout(this);
        brandRow.setOrientation(LinearLayout.HORIZONTAL);
        brandRow.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(brandRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageView brandLogo = new ImageView(this);
        brandLogo.setImageResource(R.drawable.dalvarix_logo);
        brandLogo.setAdjustViewBounds(true);
        brandLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brandLogo.setContentDescription("Vela");
        // The logo is drawn larger on a television so it stays readable from a distance.
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                dp(isTv() ? 58 : 46),
                dp(isTv() ? 58 : 46));
        logoParams.setMargins(0, 0, dp(12), 0);
        brandRow.addView(brandLogo, logoParams);

        LinearLayout brandText = new LinearLayout(this);
        brandText.setOrientation(LinearLayout.VERTICAL);
        brandRow.addView(brandText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        titleView = new TextView(this);
        titleView.setText("Vela Dosya Yöneticisi");
        titleView.setTextColor(Color.rgb(245, 248, 255));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(isTv() ? 24 : 20);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        brandText.addView(titleView);

        pathView = new TextView(this);
        pathView.setTextColor(Color.rgb(157, 170, 190));
        pathView.setTextSize(13);
        pathView.setSingleLine(true);
        // Eliding the middle keeps both the start and the end of a long path visible.
        pathView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        brandText.addView(pathView);

        permissionView = new TextView(this);
        permissionView.setTextColor(Color.rgb(255, 211, 112));
        permissionView.setTextSize(13);
        permissionView.setPadding(0, dp(6), 0, dp(4));
        // This banner's visibility is switched by updatePermissionBanner according to
        // hasBroadFileAccess.
        permissionView.setText("Tüm dosyalara erişim kapalı. Yerel depolama için İzin düğmesine basın.");
        header.addView(permissionView);

        // The button row scrolls sideways so every toolbar button stays reachable on narrow
        // screens.
        HorizontalScrollView actionsScroll = new HorizontalScrollView(this);
        actionsScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, dp(8), 0, dp(8));
        actionsScroll.addView(actions);
        root.addView(actionsScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        actions.addView(button("Konumlar", new View.OnClickListener() { public void onClick(View v) { showLocations(); } }));
        actions.addView(button("Yukarı", new View.OnClickListener() { public void onClick(View v) { goUp(); } }));
        // Resets the current backend to its root on the main thread, then reloads the listing.
        actions.addView(button("Ana", new View.OnClickListener() { public void onClick(View v) { current.resetToRoot(); refresh(); } }));
        actions.addView(button("Yeni klasör", new View.OnClickListener() { public void onClick(View v) { showNewFolderDialog(); } }));
        actions.addView(button("Kopyala", new View.OnClickListener() { public void onClick(View v) { setClipboard(false); } }));
        actions.addView(button("Taşı", new View.OnClickListener() { public void onClick(View v) { setClipboard(true); } }));
        // The paste button is kept in a field so updateClipboardButton can enable it and relabel
        // it.
        pasteButton = button("Yapıştır", new View.OnClickListener() { public void onClick(View v) { pasteClipboard(); } });
        actions.addView(pasteButton);
        // Deletes the selected entries, or the focused grid item when nothing is selected.
        actions.addView(button("Sil", new View.OnClickListener() { public void onClick(View v) { confirmDelete(selectedOrFocused()); } }));
        actions.addView(button("Ad değiştir", new View.OnClickListener() { public void onClick(View v) { renameSelected(); } }));
        actions.addView(button("Paylaş", new View.OnClickListener() { public void onClick(View v) { shareSelected(); } }));
        // When the mode is switched off, the selection must be cleared first. Otherwise
        // updateSelectionTitle would turn the mode back on while entries are still selected.
        selectButton = button("Seç", new View.OnClickListener() {
            public void onClick(View v) {
                selectionMode = !selectionMode;
                if (!selectionMode) adapter.clearSelection();
                updateSelectionTitle();
            }
        });
        actions.addView(selectButton);
        actions.addView(button("İzin", new View.OnClickListener() { public void onClick(View v) { requestFileAccess(); } }));
        actions.addView(button("Yenile", new View.OnClickListener() { public void onClick(View v) { refresh(); } }));

        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(searchRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        search = new EditText(this);
        search.setSingleLine(true);
        search.setHint("Ara");
        search.setHintTextColor(Color.rgb(117, 132, 151));
        search.setTextColor(Color.rgb(245, 248, 255));
        search.setTextSize(15);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setBackgroundResource(R.drawable.edit_text_bg);
        // Every keystroke re-filters the adapter in memory and refreshes the item count. No
        // background load runs.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.setQuery(s.toString());
                updateStatus();
            }
            public void afterTextChanged(Editable s) {}
        });
        searchRow.addView(search, new LinearLayout.LayoutParams(0, dp(44), 1));

        progress = new ProgressBar(this);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        // The spinner stays hidden until runBackground shows it, and it is hidden again when the
        // job ends.
        searchRow.addView(progress, new LinearLayout.LayoutParams(dp(44), dp(44)));

        grid = new GridView(this);
        grid.setAdapter(adapter);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setSelector(R.drawable.item_selector);
        grid.setDrawSelectorOnTop(false);
        grid.setFocusable(true);
        grid.setFocusableInTouchMode(true);
        grid.setClipToPadding(false);
        grid.setPadding(0, dp(10), 0, dp(10));
        grid.setVerticalSpacing(dp(8));
        grid.setHorizontalSpacing(dp(8));
        configureGrid();
        // A zero height with weight 1 makes the grid fill the space between the search row and the
        // status line.
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // In selection mode a tap toggles the entry. Otherwise folders are navigated into and
        // files are handed to a viewer.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileEntry entry = adapter.getEntry(position);
                if (selectionMode) {
                    adapter.toggleSelected(entry);
                    updateSelectionTitle();
                } else if (entry.directory) {
                    openDirectory(entry);
                } else {
                    openFile(entry);
                }
            }
        });
        // A long press toggles the entry and enters selection mode. If that unselects the last
        // entry, the mode ends instead.
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                FileEntry entry = adapter.getEntry(position);
                adapter.toggleSelected(entry);
                selectionMode = adapter.selectedCount() > 0;
                updateSelectionTitle();
                return true;
            }
        });
        // Handles remote-control and keyboard keys. Only ACTION_DOWN is acted on, so each press
        // fires once rather than again on release.
        grid.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
                    FileEntry entry = focusedEntry();
                    if (entry != null) {
                        showEntryActions(entry);
                        return true;
                    }
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                    confirmDelete(selectedOrFocused());
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    search.requestFocus();
                    return true;
                }
                return false;
            }
        });

        statusView = new TextView(this);
        statusView.setTextColor(Color.rgb(157, 170, 190));
        statusView.setTextSize(12);
        statusView.setSingleLine(true);
        statusView.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(statusView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // With the clipboard still empty, this disables the paste button before first use.
        updateClipboardButton();
    }

    /**
     * Returns early until buildUi has created the grid. Columns grow with width: 800dp gives 5
     * columns, 500dp gives 3, and 360dp gives 2. Compact mode applies below 520dp, so the last two
     * of those examples are compact.
     */
    private void configureGrid() {
        if (grid == null) return;
        int widthDp = getResources().getConfiguration().screenWidthDp;
        int columns;
        if (widthDp >= 1280) columns = 7;
        else if (widthDp >= 900) columns = 6;
        else if (widthDp >= 700) columns = 5;
        else if (widthDp >= 480) columns = 3;
        else columns = 2;
        compactMode = widthDp < 520;
        adapter.setCompact(compactMode);
        grid.setNumColumns(columns);
    }

    /**
     * Creates a uniform toolbar button that is 42dp tall with an 8dp right gap. It is focusable so
     * a D-pad can reach it.
     */
    private Button button(String label, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextColor(Color.rgb(245, 248, 255));
        b.setTextSize(13);
        b.setAllCaps(false);
        b.setMinHeight(dp(40));
        b.setMinWidth(dp(88));
        b.setFocusable(true);
        b.setBackgroundResource(R.drawable.toolbar_button);
        b.setOnClickListener(listener);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(42));
        p.setMargins(0, 0, dp(8), 0);
        b.setLayoutParams(p);
        return b;
    }

    /**
     * The preferred id is the one passed in, or else the current backend's id, so the current
     * location survives a rebuild. The lock is held while the map is cleared and refilled, which
     * means worker lookups never see a half-built map.
     */
    private void rebuildBackends(String preferredId) {
        String preferred = preferredId != null ? preferredId : (current == null ? null : current.id());
        synchronized (backends) {
            backends.clear();
            // Insertion order is kept by the LinkedHashMap, so the locations list and the fallback
            // choice both start with device storage.
            registerLocal("local:storage", "Cihaz depolama", Environment.getExternalStorageDirectory());
            registerLocal("local:downloads", "İndirilenler", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            registerLocal("local:movies", "Videolar", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
            registerLocal("local:pictures", "Fotoğraflar", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
            // getExternalFilesDir returns null when shared storage is unavailable, and in that
            // case the app's internal files directory is used instead.
            File internal = getExternalFilesDir(null);
            if (internal == null) internal = getFilesDir();
            registerLocal("local:app", "Uygulama alanı", internal);
            // Saved locations follow the local ones. Entries whose type is neither "document" nor
            // "webdav" are not registered.
            for (CloudRegistry.LocationSpec location : CloudRegistry.load(this)) {
                if ("document".equals(location.type)) {
                    backends.put(location.id, new DocumentBackend(this, location.id, location.title, Uri.parse(location.uri)));
                } else if ("webdav".equals(location.type)) {
                    backends.put(location.id, new WebDavBackend(location.id, location.title, location.url, location.username, location.password));
                }
            }
        }
        // The preferred id is looked up among the freshly built instances. If it is gone, for
        // example after removal, the first entry in insertion order is used instead.
        current = preferred != null ? backends.get(preferred) : null;
        if (current == null && !backends.isEmpty()) current = backends.values().iterator().next();
    }

    /**
     * Roots that are null are skipped, so a missing directory simply leaves its location out of
     * the map.
     */
    private void registerLocal(String id, String title, File root) {
        if (root != null) backends.put(id, new LocalBackend(id, title, root));
    }

    /**
     * Builds parallel label and action lists so that the dialog's item index picks the matching
     * runnable directly. Backends come first, then three fixed entries. Switching location also
     * clears the selection.
     */
    private void showLocations() {
        final List<String> labels = new ArrayList<String>();
        final List<Runnable> actions = new ArrayList<Runnable>();
        for (final StorageBackend b : backends.values()) {
            labels.add(b.title());
            actions.add(new Runnable() {
                public void run() {
                    current = b;
                    selectionMode = false;
                    adapter.clearSelection();
                    updateSelectionTitle();
                    refresh();
                }
            });
        }
        labels.add("Bulut klasörü ekle (Drive/OneDrive/USB)");
        actions.add(new Runnable() { public void run() { addDocumentTree(); } });
        labels.add("WebDAV ekle (Nextcloud/ownCloud)");
        actions.add(new Runnable() { public void run() { showWebDavDialog(); } });
        labels.add("Bulut bağlantılarını yönet");
        actions.add(new Runnable() { public void run() { showCloudManagement(); } });

        new AlertDialog.Builder(this)
                .setTitle("Konum seç")
                .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { actions.get(which).run(); }
                }).show();
    }

    /**
     * Opens the system tree picker. The chosen folder arrives in onActivityResult under
     * REQUEST_TREE.
     */
    private void addDocumentTree() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        startActivityForResult(i, REQUEST_TREE);
    }

    /**
     * Collects a name, server address and credentials in a small form. Pressing Add saves the
     * location through CloudRegistry and makes it current.
     */
    private void showWebDavDialog() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(8), 0, dp(8), 0);
        final EditText title = dialogInput("Ad", "Nextcloud");
        final EditText url = dialogInput("Adres", "https://sunucu/remote.php/dav/files/kullanici/");
        final EditText username = dialogInput("Kullanıcı", "");
        final EditText password = dialogInput("Parola / uygulama parolası", "");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(title); form.addView(url); form.addView(username); form.addView(password);
        new AlertDialog.Builder(this)
                .setTitle("WebDAV bağlantısı")
                .setView(form)
                .setPositiveButton("Ekle", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String value = url.getText().toString().trim();
                        if (!value.startsWith("http://") && !value.startsWith("https://")) {
                            toast("Adres http:// veya https:// ile başlamalı.");
                            return;
                        }
                        // A blank name becomes "WebDAV". The username and password are stored as
                        // typed, without trimming.
                        CloudRegistry.LocationSpec spec = CloudRegistry.addWebDav(MainActivity.this,
                                valueOr(title, "WebDAV"), value, username.getText().toString(), password.getText().toString());
                        rebuildBackends(spec.id);
                        refresh();
                    }
                })
                .setNegativeButton("Vazgeç", null).show();
    }

    /**
     * Lists the saved locations. Tapping one removes it at once. The rebuild keeps the current
     * location if it still exists and otherwise falls back.
     */
    private void showCloudManagement() {
        final List<CloudRegistry.LocationSpec> locations = CloudRegistry.load(this);
        if (locations.isEmpty()) {
            toast("Kayıtlı bulut bağlantısı yok.");
            return;
        }
        List<String> labels = new ArrayList<String>();
        for (CloudRegistry.LocationSpec l : locations) labels.add("Kaldır: " + l.title);
        new AlertDialog.Builder(this)
                .setTitle("Bulut bağlantıları")
                .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CloudRegistry.remove(MainActivity.this, locations.get(which).id);
                        rebuildBackends(null);
                        refresh();
                    }
                }).show();
    }

    /**
     * Select-all on focus lets typing replace the prefilled default text in one step.
     */
    private EditText dialogInput(String hint, String text) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setText(text);
        e.setSelectAllOnFocus(true);
        e.setTextColor(Color.BLACK);
        e.setHintTextColor(Color.DKGRAY);
        return e;
    }

    /**
     * The text is trimmed, and the fallback is used when nothing is left. For example, "  "
     * returns the fallback, while " a " returns "a".
     */
    private String valueOr(EditText edit, String fallback) {
        String value = edit.getText().toString().trim();
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Does nothing without a current backend. Title and path are updated at once, and the listing
     * loads in the background. When it arrives, the grid takes focus so D-pad navigation starts
     * inside it.
     */
    private void refresh() {
        if (current == null) return;
        titleView.setText(current.title());
        pathView.setText(current.pathLabel());
        runBackground("Yükleniyor...", new Work<List<FileEntry>>() {
            public List<FileEntry> run() throws Exception { return current.list(); }
        }, new Done<List<FileEntry>>() {
            public void done(List<FileEntry> value) {
                adapter.submit(value);
                grid.requestFocus();
                updateStatus();
            }
        });
    }

    /**
     * When the location is already at its top, a toast explains this instead of starting a job.
     */
    private void goUp() {
        if (current != null && current.canGoUp()) {
            runBackground("Üst klasöre çıkılıyor...", new Work<Boolean>() {
                public Boolean run() throws Exception { return current.goUp(); }
            }, new Done<Boolean>() {
                public void done(Boolean value) { refresh(); }
            });
        } else {
            toast("Zaten konumun başındasınız.");
        }
    }

    /**
     * The backend is looked up by the entry's backendId and becomes current before it navigates
     * into the folder. Clearing the search afterwards triggers the TextWatcher, which resets the
     * adapter's filter before the new listing loads.
     */
    private void openDirectory(final FileEntry entry) {
        runBackground("Klasör açılıyor...", new Work<Boolean>() {
            public Boolean run() throws Exception {
                StorageBackend backend = backends.get(entry.backendId);
                if (backend == null) throw new IllegalStateException("Konum bulunamadı.");
                current = backend;
                current.openDirectory(entry);
                return true;
            }
        }, new Done<Boolean>() {
            public void done(Boolean value) {
                search.setText("");
                refresh();
            }
        });
    }

    private void openFile(final FileEntry entry) {
        runBackground("Dosya hazırlanıyor...", new Work<Uri>() {
            public Uri run() throws Exception {
                StorageBackend backend = backends.get(entry.backendId);
                if (backend == null) throw new IllegalStateException("Konum bulunamadı.");
                return backend.prepareOpenUri(MainActivity.this, entry);
            }
        }, new Done<Uri>() {
            public void done(Uri uri) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(uri, entry.mimeType);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Intent any = new Intent(Intent.ACTION_VIEW);
                    any.setDataAndType(uri, "*/*");
                    any.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try { startActivity(any); } catch (ActivityNotFoundException e2) { toast("Bu dosya türünü açacak uygulama yok."); }
                }
            }
        });
    }

    /**
     * Refuses on locations that cannot be written. A blank name falls back to "Yeni klasör", and
     * the listing reloads after creation.
     */
    private void showNewFolderDialog() {
        if (current == null || !current.supportsWrite()) {
            toast("Bu konum yazılabilir değil.");
            return;
        }
        final EditText input = dialogInput("Klasör adı", "Yeni klasör");
        new AlertDialog.Builder(this)
                .setTitle("Yeni klasör")
                .setView(input)
                .setPositiveButton("Oluştur", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String name = valueOr(input, "Yeni klasör");
                        runBackground("Klasör oluşturuluyor...", new Work<FileEntry>() {
                            public FileEntry run() throws Exception { return current.createFolder(null, name); }
                        }, new Done<FileEntry>() {
                            public void done(FileEntry value) { refresh(); }
                        });
                    }
                })
                .setNegativeButton("Vazgeç", null).show();
    }

    /**
     * Copies the chosen entries so later selection changes do not alter the clipboard. The
     * selection itself is left as it is.
     */
    private void setClipboard(boolean move) {
        List<FileEntry> selected = selectedOrFocused();
        if (selected.isEmpty()) { toast("Önce dosya veya klasör seçin."); return; }
        clipboard = new ArrayList<FileEntry>(selected);
        clipboardMove = move;
        updateClipboardButton();
        toast((move ? "Taşıma" : "Kopyalama") + " için hazır: " + selected.size() + " öğe");
    }

    /**
     * The item list and the move flag are captured before the job starts, so a Copy or Move
     * pressed during the transfer cannot change the running job.
     */
    private void pasteClipboard() {
        if (clipboard.isEmpty()) { toast("Panoda öğe yok."); return; }
        if (current == null || !current.supportsWrite()) { toast("Bu konuma yapıştırılamaz."); return; }
        final List<FileEntry> items = new ArrayList<FileEntry>(clipboard);
        final boolean move = clipboardMove;
        runBackground(move ? "Taşınıyor..." : "Kopyalanıyor...", new Work<Boolean>() {
            public Boolean run() throws Exception {
                // TransferManager gets the whole backend map along with the destination backend.
                // Its step labels are posted to the status line on the main thread, and it treats
                // interruption of the worker as cancellation.
                TransferManager.transfer(backends, current, items, move, new TransferManager.Callback() {
                    public void onStep(final String label) {
                        main.post(new Runnable() { public void run() { statusView.setText(label); } });
                    }
                    public boolean isCancelled() { return Thread.currentThread().isInterrupted(); }
                });
                return true;
            }
        }, new Done<Boolean>() {
            public void done(Boolean value) {
                // After a move the sources are gone, so the clipboard is emptied. After a copy it
                // is kept and can be pasted again.
                if (move) clipboard.clear();
                adapter.clearSelection();
                selectionMode = false;
                updateSelectionTitle();
                updateClipboardButton();
                refresh();
            }
        });
    }

    /**
     * Works only with exactly one entry. A blank input falls back to the entry's current name.
     */
    private void renameSelected() {
        List<FileEntry> selected = selectedOrFocused();
        if (selected.size() != 1) { toast("Yeniden adlandırmak için tek öğe seçin."); return; }
        final FileEntry entry = selected.get(0);
        final EditText input = dialogInput("Yeni ad", entry.name);
        new AlertDialog.Builder(this).setTitle("Ad değiştir").setView(input)
                .setPositiveButton("Kaydet", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String name = valueOr(input, entry.name);
                        runBackground("Yeniden adlandırılıyor...", new Work<Boolean>() {
                            public Boolean run() throws Exception {
                                StorageBackend backend = backends.get(entry.backendId);
                                if (backend == null) throw new IllegalStateException("Konum bulunamadı.");
                                backend.rename(entry, name);
                                return true;
                            }
                        }, new Done<Boolean>() { public void done(Boolean value) { adapter.clearSelection(); selectionMode = false; updateSelectionTitle(); refresh(); } });
                    }
                }).setNegativeButton("Vazgeç", null).show();
    }

    /**
     * The confirmation message states how many entries will be deleted, for example "3 öğe
     * silinsin mi?".
     */
    private void confirmDelete(final List<FileEntry> items) {
        if (items.isEmpty()) { toast("Silmek için öğe seçin."); return; }
        new AlertDialog.Builder(this).setTitle("Sil")
                .setMessage(items.size() + " öğe silinsin mi?")
                .setPositiveButton("Sil", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { deleteEntries(items); }
                }).setNegativeButton("Vazgeç", null).show();
    }

    /**
     * Deletes run one after another. Entries whose backend is missing are skipped. The first
     * exception ends the loop, so later entries remain and the error goes to runBackground's
     * handler.
     */
    private void deleteEntries(final List<FileEntry> items) {
        runBackground("Siliniyor...", new Work<Boolean>() {
            public Boolean run() throws Exception {
                for (FileEntry item : items) {
                    StorageBackend backend = backends.get(item.backendId);
                    if (backend != null) backend.delete(item);
                }
                return true;
            }
        }, new Done<Boolean>() {
            public void done(Boolean value) { adapter.clearSelection(); selectionMode = false; updateSelectionTitle(); refresh(); }
        });
    }

    /**
     * Folders are dropped from the selection, and a toast is shown if no files remain.
     */
    private void shareSelected() {
        List<FileEntry> selected = selectedOrFocused();
        final ArrayList<FileEntry> files = new ArrayList<FileEntry>();
        for (FileEntry e : selected) if (!e.directory) files.add(e);
        if (files.isEmpty()) { toast("Paylaşmak için dosya seçin."); return; }
        runBackground("Paylaşım hazırlanıyor...", new Work<ArrayList<Uri>>() {
            public ArrayList<Uri> run() throws Exception {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (FileEntry file : files) {
                    StorageBackend backend = backends.get(file.backendId);
                    if (backend != null) uris.add(backend.prepareOpenUri(MainActivity.this, file));
                }
                return uris;
            }
        }, new Done<ArrayList<Uri>>() {
            public void done(ArrayList<Uri> uris) {
                Intent intent;
                if (uris.size() == 1) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(files.get(0).mimeType);
                    intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("*/*");
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "Paylaş"));
            }
        });
    }

    /**
     * Directories get no Share item. The entry is first made the only selection, so the actions
     * that go through selectedOrFocused act on just this entry. "Aç" undoes the selection before
     * opening, and the last item, Properties, is reached through the final else.
     */
    private void showEntryActions(final FileEntry entry) {
        final String[] actions = entry.directory
                ? new String[] { "Aç", "Kopyala", "Taşı", "Ad değiştir", "Sil", "Özellikler" }
                : new String[] { "Aç", "Kopyala", "Taşı", "Ad değiştir", "Sil", "Paylaş", "Özellikler" };
        new AlertDialog.Builder(this).setTitle(entry.name).setItems(actions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String action = actions[which];
                adapter.clearSelection();
                adapter.toggleSelected(entry);
                selectionMode = true;
                updateSelectionTitle();
                if ("Aç".equals(action)) { selectionMode = false; adapter.clearSelection(); updateSelectionTitle(); if (entry.directory) openDirectory(entry); else openFile(entry); }
                else if ("Kopyala".equals(action)) setClipboard(false);
                else if ("Taşı".equals(action)) setClipboard(true);
                else if ("Ad değiştir".equals(action)) renameSelected();
                else if ("Sil".equals(action)) confirmDelete(selectedOrFocused());
                else if ("Paylaş".equals(action)) shareSelected();
                else showDetails(entry);
            }
        }).show();
    }

    /**
     * An empty modified label is shown as "Bilinmiyor". The location line shows the entry's ref.
     */
    private void showDetails(FileEntry entry) {
        StringBuilder text = new StringBuilder();
        text.append("Ad: ").append(entry.name).append('\n');
        text.append("Tür: ").append(entry.displayType()).append('\n');
        text.append("Boyut: ").append(entry.directory ? "Klasör" : entry.sizeLabel()).append('\n');
        text.append("Değiştirilme: ").append(TextUtils.isEmpty(entry.modifiedLabel()) ? "Bilinmiyor" : entry.modifiedLabel()).append('\n');
        text.append("Konum: ").append(entry.ref);
        new AlertDialog.Builder(this).setTitle("Özellikler").setMessage(text.toString()).setPositiveButton("Tamam", null).show();
    }

    /**
     * Returns the selected entries if there are any. Otherwise it returns a one-item list with the
     * focused grid item, or an empty list, on which callers show a toast.
     */
    private List<FileEntry> selectedOrFocused() {
        List<FileEntry> selected = adapter.selectedEntries();
        if (!selected.isEmpty()) return selected;
        FileEntry focused = focusedEntry();
        List<FileEntry> single = new ArrayList<FileEntry>();
        if (focused != null) single.add(focused);
        return single;
    }

    /**
     * getSelectedItemPosition reports D-pad focus, and it is negative when nothing is focused, for
     * example in touch mode. The range check also guards against a stale position after the list
     * gets shorter.
     */
    private FileEntry focusedEntry() {
        int position = grid.getSelectedItemPosition();
        if (position < 0 || position >= adapter.getCount()) return null;
        return adapter.getEntry(position);
    }

    /**
     * The mode can be switched on here but never off while entries are selected. Callers clear the
     * selection first when they want to leave it.
     */
    private void updateSelectionTitle() {
        int selected = adapter.selectedCount();
        selectionMode = selected > 0 || selectionMode;
        selectButton.setText(selectionMode ? "Seçimi kapat" : "Seç");
        if (selectionMode) statusView.setText(selected + " öğe seçili. Kumandada MENU ile işlem menüsü açılır.");
        else updateStatus();
    }

    /**
     * The paste button's label tells whether the pending paste moves or copies.
     */
    private void updateClipboardButton() {
        if (pasteButton == null) return;
        pasteButton.setEnabled(!clipboard.isEmpty());
        pasteButton.setText(clipboard.isEmpty() ? "Yapıştır" : (clipboardMove ? "Taşıyı yapıştır" : "Kopyayı yapıştır"));
    }

    /**
     * Builds the status text in this form: 24 items with 3 selected and 2 waiting to move reads
     * "24 öğe • 3 seçili • taşınacak: 2".
     */
    private void updateStatus() {
        if (adapter == null || current == null) return;
        updateClipboardButton();
        pathView.setText(current.pathLabel());
        String text = adapter.getCount() + " öğe";
        if (adapter.selectedCount() > 0) text += " • " + adapter.selectedCount() + " seçili";
        if (!clipboard.isEmpty()) text += (clipboardMove ? " • taşınacak: " : " • kopyalanacak: ") + clipboard.size();
        statusView.setText(text);
    }

    private void updatePermissionBanner() {
        if (permissionView == null) return;
        permissionView.setVisibility(hasBroadFileAccess() ? View.GONE : View.VISIBLE);
    }

    /**
     * From Android 11 on, the all-files manager grant counts. Before that, the read-storage
     * runtime permission counts.
     */
    private boolean hasBroadFileAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the app-specific all-files settings page, or the general list if that screen is
     * missing. On older releases it asks for the runtime permission, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestFileAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else {
            requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_PERMISSIONS);
        }
    }

    /**
     * Compares only the UI mode type bits, which is how the layout picks larger sizes on a
     * television.
     */
    private boolean isTv() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * A Work runs on the worker thread and may throw. Its Done runs afterwards on the main thread
     * with the result.
     */
    private interface Work<T> { T run() throws Exception; }
    private interface Done<T> { void done(T value); }

    /**
     * Shows the spinner and label at once, then runs the work on the executor. Either way the
     * spinner is hidden on the main thread. Done runs only on success, and on an Exception the
     * status line and a toast show its message, or a generic text when the message is null.
     */
    private <T> void runBackground(String label, final Work<T> work, final Done<T> done) {
        progress.setVisibility(View.VISIBLE);
        statusView.setText(label);
        executor.execute(new Runnable() {
            public void run() {
                try {
                    final T result = work.run();
                    main.post(new Runnable() {
                        public void run() { progress.setVisibility(View.GONE); done.done(result); }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        public void run() {
                            progress.setVisibility(View.GONE);
                            statusView.setText("Hata: " + e.getMessage());
                            toast(e.getMessage() == null ? "İşlem başarısız." : e.getMessage());
                        }
                    });
                }
            }
        });
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
    /**
     * Converts dp to pixels, rounding to nearest. For example, 10dp at density 1.75 gives 17.5 +
     * 0.5 = 18 pixels.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
}
