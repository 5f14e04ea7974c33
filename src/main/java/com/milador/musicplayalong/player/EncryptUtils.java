/*
 * Rewrites music data files in place on disk: each .mp3, .cdata or .png file in a directory is
 * copied to a sibling named with ".e2" appended, with its first two 8-byte blocks swapped, and the
 * plain file is then deleted. Swapping the blocks twice restores the input, so decoding runs the
 * same transform and writes the result back under the plain name. clearDecryptedFile and
 * clearDecryptedFiles later delete those plain copies and leave only the ".e2" files. Every public
 * entry point first checks ENABLED. The 4-byte ".encrypted" variants follow the same pattern with
 * smaller blocks.
 */
package com.milador.musicplayalong.player;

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
    private static String E2_EXTENSION = ".e2";

    /**
     * When false, every public method returns at once, and files stay as they are on disk.
     */
    private static boolean ENABLED = true;// 是否开启加密

    //encrypt music data directory
    public static void encrypt(String dataDirName) {
        if (!ENABLED){                                  //加密功能未启用
            return;
        }

        encrypt2(dataDirName);
    }

    //decrypt a single encrypted file
    public static void decryptFile(String fileName) {
        if (!ENABLED){                                  //加密功能未启用
            return;
        }

        if (fileName.startsWith("file://"))
            fileName = fileName.substring(7);
        // The encoded copy is found by suffix, so "/sdcard/a.mp3" maps to "/sdcard/a.mp3.e2". A
        // file with no such sibling counts as never encoded and is left alone.
        final String decryptFileName = fileName + E2_EXTENSION;
        boolean isEncrypt = new File(decryptFileName).exists();
        if (!isEncrypt){
            //if not encrypted, do nothing
            return;
        }
        // Failures are only printed, so the caller cannot tell whether the plain file was written.
        try {
            decryptFile2(decryptFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //there is a decrypt file, need to clear
    public static void clearDecryptedFile(String fileName) {
        if (!ENABLED){                                  //加密功能未启用
            return;
        }

        if (fileName.startsWith("file://"))
            fileName = fileName.substring(7);
        final String decryptFileName = fileName + E2_EXTENSION;
        boolean isEncrypt = new File(decryptFileName).exists();
        if (!isEncrypt){
            //if not encrypted, do nothing
            return;
        }
        // Deletes the plain file only when its ".e2" copy exists, so a file that was never encoded
        // is never removed here.
        new File(fileName).delete();
    }

    //decrypt music data directory
    public static void decrypt(String dataDirName) {
        if (!ENABLED){                                  //加密功能未启用
            return;
        }

        decrypt2(dataDirName);
    }

    /**
     * Directory form of clearDecryptedFile: lists the plain .mp3, .cdata and .png files and
     * deletes each one that has an ".e2" sibling, that is, each copy written by decrypt.
     */
    public static void clearDecryptedFiles(String dataDirName){
        if (!ENABLED){                                  //加密功能未启用
            return;
        }

        final File dataDir = new File(dataDirName);
        final List<String> dataFiles = getDataFile2(dataDir);
        for (String dataFile : dataFiles) {
            // A plain file without an ".e2" sibling is original data that was never encoded, and
            // it is kept.
            final String decryptFileName = dataFile + E2_EXTENSION;
            boolean isEncrypt = new File(decryptFileName).exists();
            if (!isEncrypt){
                //if not encrypted, do nothing
                continue;
            }
            //delete original file
            new File(dataFile).delete();
            Log.i(TAG, "clear decrypted file name: " + dataFile);
        }
    }

    /**
     * The plain file is deleted only after encryptFile2 returns without throwing. A file that
     * fails therefore keeps its original, and the loop goes on to the next file.
     */
    private static void encrypt2(String dataDirName) {
        final File dataDir = new File(dataDirName);
        final List<String> dataFiles = getDataFile2(dataDir);
        for (String dataFile : dataFiles) {
            try {
                encryptFile2(dataFile);
                //delete original file
                new File(dataFile).delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same loop as encrypt2, but it uses the 4-byte swap and the ".encrypted" suffix and skips
     * .png files.
     */
    private static void encrypt1(String dataDirName) {
        final File dataDir = new File(dataDirName);
        final List<String> dataFiles = getDataFile1(dataDir);
        for (String dataFile : dataFiles) {
            try {
                encryptFile1(dataFile);
                Log.i(TAG, "encrypt filename: " + dataFile);
                //delete original file
                new File(dataFile).delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes every top-level ".e2" file and writes each result beside it under the name without
     * the suffix. The ".e2" files themselves are kept.
     */
    private static void decrypt2(String dataDirName) {
        if (!ENABLED){                                  //加密功能未启用
            return;
        }

        final File dataDir = new File(dataDirName);
        final List<String> dataFiles = getEncryptedDataFile(dataDir, E2_EXTENSION);
        for (String dataFile : dataFiles) {
            try {
                decryptFile2(dataFile);
                Log.i(TAG, "decrypt filename: " + dataFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 4-byte counterpart of decrypt2, for ".encrypted" files.
     */
    private static void decrypt1(String dataDirName) {
        if (!ENABLED){                                  //加密功能未启用
            return;
        }

        final File dataDir = new File(dataDirName);
        final List<String> dataFiles = getEncryptedDataFile(dataDir, ENCRYPT_EXTENSION);
        for (String dataFile : dataFiles) {
            try {
                decryptFile1(dataFile);
                Log.i(TAG, "decrypt filename: " + dataFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取加密文件
     */
    private static List<String> getEncryptedDataFile(File dataDir, String extension){
        // listFiles returns null when the path is not a readable directory. An empty list is
        // returned then, so callers loop zero times.
        final ArrayList<String> fileNames = new ArrayList<>();
        final File[] files  = dataDir.listFiles();
        if (files == null){
            return fileNames;
        }
        for (File file : files){
            // Only direct children are checked; subdirectories are skipped, not searched.
            if (!file.isDirectory()){
                String absPath = file.getAbsolutePath();
                // endsWith is case-sensitive, so "a.mp3.E2" is not picked up.
                if (absPath.endsWith(extension)) {
                    fileNames.add(absPath);
                }
            }
        }
        return fileNames;
    }

    /**
     * 获取需要加密的文件名
     */
    private static List<String> getDataFile2(File dataDir){
        final ArrayList<String> fileNames = new ArrayList<>();
        final File[] files  = dataDir.listFiles();
        if (files == null){
            return fileNames;
        }
        for (File file : files){
            if (!file.isDirectory()){
                String absPath = file.getAbsolutePath();
                // Case-sensitive suffix match. An encoded "song.mp3.e2" does not end with any of
                // these suffixes, so running encrypt twice never encodes a file again.
                if (absPath.endsWith(".mp3") || absPath.endsWith(".cdata") || absPath.endsWith(".png")) {
                    fileNames.add(absPath);
                }
            }
        }
        return fileNames;
    }

    private static List<String> getDataFile1(File dataDir){
        final ArrayList<String> fileNames = new ArrayList<>();
        final File[] files  = dataDir.listFiles();
        if (files == null){
            return fileNames;
        }
        for (File file : files){
            if (!file.isDirectory()){
                String absPath = file.getAbsolutePath();
                // Same filter as getDataFile2, without .png.
                if (absPath.endsWith(".mp3") || absPath.endsWith(".cdata"))
                    fileNames.add(absPath);
            }
        }
        return fileNames;
    }

    //swap the first two 4-byte blocks of the file
    private static void encryptFile1(String fileName) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException {
        FileInputStream in = new FileInputStream(fileName);
        FileOutputStream out = new FileOutputStream(fileName + ENCRYPT_EXTENSION);
        FileChannel inc = in.getChannel();
        FileChannel outc = out.getChannel();
        ByteBuffer buf = ByteBuffer.allocate(4);
        ByteBuffer buf2 = ByteBuffer.allocate(4);
        inc.read(buf);
        inc.read(buf2);
        // Each buffer is rewound before writing. After the read its position sits at its limit, so
        // write would send no bytes.
        buf.position(0);
        buf2.position(0);
        outc.write(buf2);
        outc.write(buf);
        // transferTo with an explicit position copies from offset 8 to the end and appends it
        // after the swapped header. For blocks A (bytes 0-3) and B (bytes 4-7) followed by the
        // rest R, the output is B A R.
        inc.transferTo(8, inc.size() - 8,outc);
        in.close();
        out.close();
    }

    //swap the first two 8-byte blocks of the file
    private static void encryptFile2(String fileName) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException {
        FileInputStream in = new FileInputStream(fileName);
        // Output goes to the name with ".e2" appended, and an existing file of that name is
        // overwritten.
        FileOutputStream out = new FileOutputStream(fileName + E2_EXTENSION);
        FileChannel inc = in.getChannel();
        FileChannel outc = out.getChannel();
        ByteBuffer buf = ByteBuffer.allocate(8);
        ByteBuffer buf2 = ByteBuffer.allocate(8);
        // buf receives bytes 0-7 and buf2 receives bytes 8-15, because each read continues from
        // the channel's current position.
        inc.read(buf);
        inc.read(buf2);
        buf.position(0);
        buf2.position(0);
        // Writing buf2 before buf swaps the blocks. For a file A (0-7), B (8-15), R the output is
        // B A R, and the same steps on B A R give A B R again. That is why decryptFile2 matches
        // this method apart from file names.
        outc.write(buf2);
        outc.write(buf);
        // Copies everything from offset 16 to the end after the 16 swapped bytes.
        inc.transferTo(16, inc.size() - 16, outc);
        in.close();
        out.close();
    }

    /**
     * Undoes encryptFile1 by applying the same 4-byte swap a second time.
     */
    private static void decryptFile1(String fileName) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException {
        FileInputStream in = new FileInputStream(fileName);
        // Cuts at the last occurrence of the suffix, so "/d/a.mp3.encrypted" becomes "/d/a.mp3".
        final String decryptFileName = fileName.substring(0,
                fileName.lastIndexOf(ENCRYPT_EXTENSION));
        // delete decrypted file in clear()
        FileOutputStream out = new FileOutputStream(decryptFileName);
        FileChannel inc = in.getChannel();
        FileChannel outc = out.getChannel();
        ByteBuffer buf = ByteBuffer.allocate(4);
        ByteBuffer buf2 = ByteBuffer.allocate(4);
        inc.read(buf);
        inc.read(buf2);
        buf.position(0);
        buf2.position(0);
        outc.write(buf2);
        outc.write(buf);
        inc.transferTo(8, inc.size() - 8,outc);
        in.close();
        out.close();
    }

    /**
     * Restores the original byte order of an ".e2" file by swapping its first two 8-byte blocks
     * back.
     */
    private static void decryptFile2(String fileName) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException {
        FileInputStream in = new FileInputStream(fileName);
        // Cuts at the last ".e2", so "/d/song.mp3.e2" becomes "/d/song.mp3". That plain file is
        // overwritten if present, and it stays on disk until a clear method deletes it.
        final String decryptFileName = fileName.substring(0,
                fileName.lastIndexOf(E2_EXTENSION));
        // delete decrypted file in clear()
        FileOutputStream out = new FileOutputStream(decryptFileName);
        FileChannel inc = in.getChannel();
        FileChannel outc = out.getChannel();
        ByteBuffer buf = ByteBuffer.allocate(8);
        ByteBuffer buf2 = ByteBuffer.allocate(8);
        inc.read(buf);
        inc.read(buf2);
        buf.position(0);
        buf2.position(0);
        outc.write(buf2);
        outc.write(buf);
        inc.transferTo(16, inc.size() - 16, outc);
        in.close();
        out.close();
    }
}
