/*
 * Loads a whole file into one String: the byte buffer is sized from the file's length, filled by
 * readFully and then decoded with the platform default charset.
 */
package net.cytalia.android.mobileapp.utility;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtility {
    /**
     * Reads the whole file at filePath as text in the default charset.
     */
    public static String getStringFromFile(String filePath) throws IOException {
        File file = new File(filePath);
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            // Closing in finally releases the stream even when readFully throws.
            in.close();
        }
        return new String(data);
    }
}
