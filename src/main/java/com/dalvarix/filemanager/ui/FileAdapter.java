/*
 * Feeds a list of FileEntry objects to an Android list or grid, building each row in code as a
 * vertical stack of type label, name and meta line. submit stores the full list and setQuery
 * stores the filter text; both rerun applyFilter, which rebuilds the visible subset that getCount,
 * getItem, getItemId and getView index into. Selection is kept as a set of ref strings apart from
 * filtering, and every mutator calls notifyDataSetChanged so the attached view redraws.
 */
package com.dalvarix.filemanager.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvarix.filemanager.R;
import com.dalvarix.filemanager.model.FileEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class FileAdapter extends BaseAdapter {
    private final Context context;
    private final List<FileEntry> all = new ArrayList<FileEntry>();
    private final List<FileEntry> visible = new ArrayList<FileEntry>();
    /**
     * Neither submit nor applyFilter clears this set, so selection carries across filtering and
     * across new lists whose entries share a ref.
     */
    private final Set<String> selectedRefs = new HashSet<String>();
    /**
     * Held trimmed and lowercased; an empty value means every entry is shown.
     */
    private String query = "";
    private boolean compact;

    public FileAdapter(Context context) {
        this.context = context;
    }

    public void submit(List<FileEntry> entries) {
        all.clear();
        all.addAll(entries);
        applyFilter();
    }

    public void setQuery(String query) {
        // For example "  Photo " becomes "photo"; Locale.ROOT keeps the case folding the same
        // whatever the device language is.
        this.query = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        applyFilter();
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
        // No refiltering is needed because only row sizing in getView depends on this flag.
        notifyDataSetChanged();
    }

    /**
     * Position counts within the filtered list, not within the full list.
     */
    public FileEntry getEntry(int position) {
        return visible.get(position);
    }

    public List<FileEntry> selectedEntries() {
        List<FileEntry> out = new ArrayList<FileEntry>();
        // Walks the full list rather than the visible one, so selected entries hidden by the
        // filter are still returned, in submit order.
        for (FileEntry entry : all) {
            if (selectedRefs.contains(entry.ref)) out.add(entry);
        }
        return out;
    }

    public int selectedCount() {
        return selectedRefs.size();
    }

    public void clearSelection() {
        selectedRefs.clear();
        notifyDataSetChanged();
    }

    public void toggleSelected(FileEntry entry) {
        if (selectedRefs.contains(entry.ref)) selectedRefs.remove(entry.ref);
        else selectedRefs.add(entry.ref);
        notifyDataSetChanged();
    }

    public boolean isSelected(FileEntry entry) {
        return selectedRefs.contains(entry.ref);
    }

    @Override
    public int getCount() {
        return visible.size();
    }

    @Override
    public Object getItem(int position) {
        return visible.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Derived from ref, so an entry keeps its id when filtering moves it to another position.
        return visible.get(position).ref.hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        View row;
        // Rows are built only when no recycled view is offered; the Holder in the tag spares later
        // lookups of the child views.
        if (convertView == null) {
            LinearLayout layout = new LinearLayout(context);
            row = layout;
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.setPadding(dp(10), dp(10), dp(10), dp(10));
            layout.setBackgroundResource(R.drawable.item_selector);
            layout.setFocusable(false);

            TextView icon = new TextView(context);
            icon.setGravity(Gravity.CENTER);
            icon.setTypeface(Typeface.DEFAULT_BOLD);
            icon.setTextColor(Color.rgb(68, 215, 182));
            icon.setTextSize(17);
            // These heights are fixed when the row is created; the binding below reapplies only
            // the name's line count, its text size and the row's minimum height.
            layout.addView(icon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(compact ? 24 : 34)));

            TextView name = new TextView(context);
            name.setTextColor(Color.rgb(245, 248, 255));
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setGravity(Gravity.CENTER);
            name.setMaxLines(compact ? 1 : 2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setTextSize(compact ? 13 : 15);
            layout.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(compact ? 26 : 42)));

            TextView meta = new TextView(context);
            meta.setTextColor(Color.rgb(157, 170, 190));
            meta.setGravity(Gravity.CENTER);
            meta.setSingleLine(true);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            meta.setTextSize(11);
            layout.addView(meta, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(20)));

            holder = new Holder(icon, name, meta);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (Holder) row.getTag();
        }

        FileEntry entry = visible.get(position);
        holder.icon.setText(iconFor(entry));
        holder.name.setText(entry.name);
        // Reapplied because a recycled row may have been built under the other compact setting.
        holder.name.setMaxLines(compact ? 1 : 2);
        holder.name.setTextSize(compact ? 13 : 15);
        holder.meta.setText(entry.metaLine());
        // The selected state lets the item_selector background mark chosen rows.
        row.setSelected(selectedRefs.contains(entry.ref));
        row.setMinimumHeight(dp(compact ? 86 : 116));
        return row;
    }

    private void applyFilter() {
        visible.clear();
        for (FileEntry entry : all) {
            // Case-insensitive substring match on the name: query "doc" keeps "My_Documents.pdf".
            if (TextUtils.isEmpty(query) || entry.name.toLowerCase(Locale.ROOT).contains(query)) {
                visible.add(entry);
            }
        }
        notifyDataSetChanged();
    }

    private String iconFor(FileEntry entry) {
        // Checked before the extension, so a folder named "backup.zip" shows "[DIR]".
        if (entry.directory) return "[DIR]";
        // Compared against lowercase literals as returned, so an extension in another case falls
        // through to "[FILE]".
        String ext = entry.extension();
        if ("apk".equals(ext)) return "[APK]";
        if ("zip".equals(ext) || "rar".equals(ext) || "7z".equals(ext)) return "[ZIP]";
        if ("jpg".equals(ext) || "jpeg".equals(ext) || "png".equals(ext) || "webp".equals(ext)) return "[IMG]";
        if ("mp4".equals(ext) || "mkv".equals(ext) || "avi".equals(ext)) return "[VID]";
        if ("mp3".equals(ext) || "flac".equals(ext) || "wav".equals(ext)) return "[AUD]";
        if ("pdf".equals(ext)) return "[PDF]";
        if ("txt".equals(ext) || "json".equals(ext) || "xml".equals(ext) || "log".equals(ext)) return "[TXT]";
        return "[FILE]";
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to nearest: with density 2.75, dp(10) gives 27.5 + 0.5 =
        // 28.0, so 28 px.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Caches one row's three text views so rebinding touches them directly.
     */
    private static final class Holder {
        final TextView icon;
        final TextView name;
        final TextView meta;

        Holder(TextView icon, TextView name, TextView meta) {
            this.icon = icon;
            this.name = name;
            this.meta = meta;
        }
    }
}
