/*
 * Lets the user browse the file system in a list dialog and reports a picked file, or with
 * directoriesOnly set the shown directory, to registered listeners. changeDirectory rebuilds the
 * items array for currentDir; createDialog shows those names, and picking a directory calls
 * changeDirectory again and opens a fresh dialog, while picking a file notifies file listeners.
 * resolveFile maps a picked name back to a File. items and currentDir are shared state, so the
 * list must be rebuilt before a dialog is created.
 */
package com.valnozo.core.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileChooser {
    
    private final String tag = getClass().getName();;

    private ListenerList<FileSelectListener> fileListeners = new ListenerList<FileSelectListener>();
    private ListenerList<DirectoryListener> directoryListeners = new ListenerList<DirectoryListener>();

    private final Activity activity;
    private boolean directoriesOnly;
    private File currentDir;

    private String[] items;
    private String extensionFilter;
    
    /**
     * A missing start directory falls back to external storage; the list is built at once so a
     * dialog can be created straight away.
     */
    public FileChooser(Activity activity, File currentDir) {
        this.activity = activity;
        if (!currentDir.exists()) currentDir = Environment.getExternalStorageDirectory();
        changeDirectory(currentDir);
    }
    
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(currentDir.getPath());
        // The button reports whichever directory is on screen, since it reads currentDir only when
        // clicked.
        if (directoriesOnly) {
            builder.setPositiveButton("Select directory", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(tag, currentDir.getPath());
                    notifyDirectorySelected(currentDir);
                }
            });
        }
         builder.setItems(items, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                 String fileChosen = items[which];
                 File chosenFile = resolveFile(fileChosen);
                 // A directory, '..' included, replaces this dialog with one built for the new
                 // directory; anything else goes to the file listeners.
                 if (chosenFile.isDirectory()) {
                     changeDirectory(chosenFile);
                     dialog.cancel();
                     dialog.dismiss();
     				 showDialog();
                 } else notifyFileSelected(chosenFile); 
             }

         });
         return builder.show();
    }
    
    /**
     * Rebuilds the list under the new mode; it affects only dialogs created after this call.
     */
    public void setDirectoriesOnly(boolean directoriesOnly) {
        this.directoriesOnly = directoriesOnly;
        changeDirectory(currentDir);
    }
    
    public static interface FileSelectListener {
        void onFileSelected(File file);
    }
    
    public static interface DirectoryListener {
        void onDirectorySelected(File file);
    }

    public void addDirectoryListener(DirectoryListener listener) {
        directoryListeners.add(listener);
    }

    public void addFileListener(FileSelectListener listener) {
        fileListeners.add(listener);
    }
    
    
    public void showDialog() {
		Dialog dialog = createDialog();
        dialog.show();
	}
    
    private void notifyFileSelected(final File file) {
        fileListeners.dispatch(new ListenerList.ListenerCallback<FileSelectListener>() {
            public void call(FileSelectListener listener) {
                listener.onFileSelected(file);
            }
        });
    }
    
    private void notifyDirectorySelected(final File file) {
        directoryListeners.dispatch(new ListenerList.ListenerCallback<DirectoryListener>() {
            public void call(DirectoryListener listener) {
                listener.onDirectorySelected(file);
            }
        });
    }
    
    private void changeDirectory(File dir) {
        this.currentDir = dir;
        List<String> dirs = new ArrayList<String>();
        if (dir.exists()) {
            // '..' is listed only when a parent exists, so resolveFile never returns a null parent
            // for it.
            if (dir.getParentFile() != null) dirs.add("..");
            String[] names = dir.list(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    // Unreadable entries are hidden in both modes.
                    if (!sel.canRead()) return false;
                    if (directoriesOnly) {
                        return sel.isDirectory();
                    } else {
                        // The name is lowercased before the suffix test, so with a filter of
                        // '.jpg' a file named PHOTO.JPG passes; with no filter every file passes.
                        boolean endsWith = extensionFilter != null ? filename.toLowerCase().endsWith(extensionFilter) : true;
                        return  endsWith || sel.isDirectory();
                    }
                }
            });
            // File.list gives null when the directory cannot be listed, leaving at most the '..'
            // entry; other entries keep the order File.list returns.
            if (names != null) for (String file : names) {
                dirs.add(file);
            }
        }
        items = dirs.toArray(new String[] {});
    }
    
    private File resolveFile(String fileChosen) {
        if (fileChosen.equals("..")) {
            return currentDir.getParentFile();
        } else {
            return new File(currentDir, fileChosen);
        }
    }
}
