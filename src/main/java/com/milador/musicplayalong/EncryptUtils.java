/*
 * Converts the .mp3 and .cdata files in a product directory to copies with an ".encrypted" suffix
 * and back, and deletes the plain copies. The public methods look only at the top level of the
 * given directory and select files by suffix. Each file goes through the per-file routine, and any
 * file that throws is logged and skipped. The per-file transform swaps the first two 4-byte blocks
 * and copies the rest unchanged, so running it twice gives back the original bytes. When ENABLED
 * is false, every public method returns at once.
 */
package com.milador.musicplayalong;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

public class EncryptUtils {
    private static String TAG = "EncryptUtils";
    private static String sKey = "1234567890123456";
    private static String ENCRYPT_EXTENSION = ".encrypted";
    private static boolean ENABLED = true;

    /**
     * Deletes every .mp3 and .cdata file directly inside productDir and keeps the .encrypted
     * copies; subdirectories are not searched and failed deletes are ignored.
     */
    public static void clearDecryptedFiles(String productDir) {
        if (!ENABLED) {
            return;
        }

        List<String> filenameList = getDataFile(new File(productDir));
        for (String filename : filenameList) {
            new File(filename).delete();
        }
    }

    /**
     * Writes a plain copy beside each .encrypted file and keeps the .encrypted file; an existing
     * plain file with the same name is overwritten.
     */
    public static void decrypt(String productDir) {
        if (!ENABLED) {
            return;
        }

        List<String> filenameList = getEncryptedDataFile(new File(productDir));
        for (String filename : filenameList) {
            try {
                decryptFile(filename);

                Log.i(TAG, "decrypt filename: " + filename);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The plain file is deleted only after encryptFile returns without throwing, so a file that
     * fails keeps its source.
     */
    public static void encrypt(String productDir) {
        if (!ENABLED) {
            return;
        }

        List<String> filenameList = getDataFile(new File(productDir));
        for (String filename : filenameList) {
            try {
                encryptFile(filename);
                Log.i(TAG, "encrypt filename: " + filename);

                new File(filename).delete();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
        }
    }

    static List<String> getEncryptedDataFile(File parentDir) {
        ArrayList<String> inFiles = new ArrayList<String>();
        // listFiles returns null when parentDir is not a directory or cannot be read, and both
        // cases give an empty list.
        File[] files = parentDir.listFiles();

        if (files == null) {
            return inFiles;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                continue;
            }

            String filename = file.getAbsolutePath();
            if (filename.endsWith(ENCRYPT_EXTENSION)) {
                inFiles.add(filename);

            }
        }

        return inFiles;
    }
    static List<String> getDataFile(File parentDir) {
        ArrayList<String> inFiles = new ArrayList<String>();
        File[] files = parentDir.listFiles();

        if (files == null) {
            return inFiles;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                continue;
            }

            String filename = file.getAbsolutePath();
            // Only these two suffixes count as plain data, so an output ending in .encrypted is
            // never picked up and encrypted again.
            if (filename.endsWith(".mp3") || filename.endsWith(".cdata")) {
                inFiles.add(filename);
            }
        }

        return inFiles;
    }

    static void encryptFile(String filename) throws IOException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException {

        FileInputStream fis = new FileInputStream(filename);
        FileOutputStream fos = new FileOutputStream(filename + ENCRYPT_EXTENSION);

        FileChannel inChannel = fis.getChannel();
        FileChannel outChannel = fos.getChannel();

        ByteBuffer byteBuffer1 = ByteBuffer.allocate(4);
        ByteBuffer byteBuffer2 = ByteBuffer.allocate(4);

        inChannel.read(byteBuffer1);
        inChannel.read(byteBuffer2);

        ((Buffer) byteBuffer1).position(0);
        ((Buffer) byteBuffer2).position(0);

        // Each read left its buffer's position at 4. Resetting the position to 0 with the limit
        // still 4 lets each write emit four bytes. Writing the second buffer first puts input
        // bytes 4-7 at the start of the output, followed by bytes 0-3.
        outChannel.write(byteBuffer2);
        outChannel.write(byteBuffer1);

        // Copies from input offset 8 to the end, after the 8 swapped bytes. For example, a
        // 100-byte file gives 8 swapped bytes followed by the original bytes 8-99.
        inChannel.transferTo(8, inChannel.size()-8, outChannel);
        fis.close();
        fos.close();
    }

    static void decryptFile(String filename) throws IOException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException {

        FileInputStream fis = new FileInputStream(filename);
        // The caller's list guarantees the name ends in the suffix, so cutting at its last
        // occurrence turns song.mp3.encrypted into song.mp3.
        String dataFilename = filename.substring(0, filename.lastIndexOf(ENCRYPT_EXTENSION));
        FileOutputStream fos = new FileOutputStream(dataFilename);

        FileChannel inChannel = fis.getChannel();
        FileChannel outChannel = fos.getChannel();

        ByteBuffer byteBuffer1 = ByteBuffer.allocate(4);
        ByteBuffer byteBuffer2 = ByteBuffer.allocate(4);

        inChannel.read(byteBuffer1);
        inChannel.read(byteBuffer2);

        ((Buffer) byteBuffer1).position(0);
        ((Buffer) byteBuffer2).position(0);

        // Same swap as encryptFile; swapping the two blocks a second time restores their first
        // order.
        outChannel.write(byteBuffer2);
        outChannel.write(byteBuffer1);

        inChannel.transferTo(8, inChannel.size()-8, outChannel);
        fis.close();
        fos.close();
    }
}
