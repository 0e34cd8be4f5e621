// Stand-in for the storage-chooser library's StorageChooser (com.codekidlabs.storagechooser):
// a directory chooser dialog on the activity. It opens in the primary external storage (the
// overview of volumes is always skipped), lists the sub-folders of the current folder ("..",
// to go up, while below that folder), enters a folder when tapped, and "Select" hands the current
// folder's absolute path to the OnSelectListener. With allowAddFolder, "New folder" creates one.
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorageChooser {

    public static final String DIRECTORY_CHOOSER = "dir";

    public interface OnSelectListener {
        void onSelect(String path);
    }

    private final Activity activity;
    private final boolean allowAddFolder;
    private OnSelectListener onSelectListener;

    private StorageChooser(Builder builder) {
        activity = builder.activity;
        allowAddFolder = builder.allowAddFolder;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        onSelectListener = listener;
    }

    public void show() {
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File folder) {
        final File root = Environment.getExternalStorageDirectory();
        final File[] current = {folder};
        final List<String> names = new ArrayList<>();
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(folder.getAbsolutePath())
                .setView(list)
                .setPositiveButton("Select", (d, which) -> {
                    if (onSelectListener != null) {
                        onSelectListener.onSelect(current[0].getAbsolutePath());
                    }
                })
                .setNegativeButton("Cancel", null);
        if (allowAddFolder) {
            builder.setNeutralButton("New folder", (d, which) -> showAddFolder(current[0]));
        }
        AlertDialog dialog = builder.create();

        list.setOnItemClickListener((parent, view, position, id) -> {
            String name = names.get(position);
            current[0] = name.equals("..") ? current[0].getParentFile() : new File(current[0], name);
            dialog.setTitle(current[0].getAbsolutePath());
            listFolders(current[0], root, names);
            adapter.notifyDataSetChanged();
        });
        listFolders(folder, root, names);
        dialog.show();
    }

    private static void listFolders(File folder, File root, List<String> names) {
        names.clear();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !file.getName().startsWith(".")) {
                    names.add(file.getName());
                }
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        if (!folder.equals(root) && folder.getParentFile() != null) {
            names.add(0, "..");
        }
    }

    private void showAddFolder(File parent) {
        EditText name = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle("New folder")
                .setView(name)
                .setPositiveButton("Create", (d, which) -> {
                    String text = name.getText().toString().trim();
                    File folder = new File(parent, text);
                    show(!text.isEmpty() && (folder.isDirectory() || folder.mkdirs()) ? folder : parent);
                })
                .setNegativeButton("Cancel", (d, which) -> show(parent))
                .show();
    }

    public static class Builder {
        private Activity activity;
        private boolean allowAddFolder;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        // The dialog is shown on the activity; the fragment manager is not needed
        public Builder withFragmentManager(FragmentManager fragmentManager) {
            return this;
        }

        // The overview of storage volumes is always skipped
        public Builder skipOverview(boolean skip) {
            return this;
        }

        // Only folders are chosen (DIRECTORY_CHOOSER)
        public Builder setType(String type) {
            return this;
        }

        public Builder allowAddFolder(boolean allow) {
            this.allowAddFolder = allow;
            return this;
        }

        public StorageChooser build() {
            return new StorageChooser(this);
        }
    }
}
