package com.valnozo.core.applist;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A thin wrapper over app-private internal storage. Errors are printed and swallowed.
 */
public class FileStore {

    private Context context = null;
    
    public FileStore(Context c) {
        context = c;
    }
    
    /**
     * Writes byte array to the file for internal storage
     */
    public void writeFile(String fileName, byte[] data) {
        FileOutputStream fos;

        try {
            // If write throws, close is skipped and the stream stays open.
            fos = context.openFileOutput(fileName,
                    Context.MODE_PRIVATE);
            fos.write(data);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 
     * @param fileName
     * @return byte array representing data from the file. Returns null if file was not found or internal error occured. 
     */
    public byte[] readFile(String fileName) {
        // Copies the file in 1 KB chunks until read returns -1.
        byte[] buffer = new byte[1024];
        FileInputStream fis;
        byte[] barray = null;
        
        try {
            fis = context.openFileInput(fileName);
            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
            
            int n = fis.read(buffer, 0, buffer.length);
            while (n != -1) {
                bufferStream.write(buffer, 0, n);
                n = fis.read(buffer, 0, buffer.length);
            }
            
            // An empty file gives a zero-length array. Only errors give null.
            barray = bufferStream.toByteArray();
            fis.close();
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return barray;
    }

    /**
     * Reads a raw resource of the app, such as a bundled default layout.
     * @return its bytes, or null on a read error
     */
    public byte[] readResourceFile(int resId) {
        byte[] buffer = new byte[1024];
        byte[] barray = null;

        try {
            InputStream is = context.getResources().openRawResource(resId);
            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();

            int n = is.read(buffer, 0, buffer.length);
            while (n != -1) {
                bufferStream.write(buffer, 0, n);
                n = is.read(buffer, 0, buffer.length);
            }
            barray = bufferStream.toByteArray();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return barray;
    }

    /**
     * Performs renaming of the file
     * @param fileName - source file name
     * @param newName - destination file name
     */
    public void renameFile(String fileName, String newName) {
        File from = context.getFileStreamPath(fileName);
        File to = new File(from.getParent(), newName);

        // Any existing destination is deleted first, so the rename replaces it. The result of
        // renameTo is ignored, so a failed rename goes unnoticed.
        if (to.exists()) {
            context.deleteFile(newName);
        }
        from.renameTo(to);
    }
	
}
