/*
 * Deletes a directory tree depth-first: files are removed, subdirectories recurse, then the folder
 * itself is deleted. Each call to obtain returns a new instance that holds no state.
 */
package com.milador.musicplayalong.common.file;

import java.io.File;

public class FileDeleteHelper {

    private FileDeleteHelper() {
    }

    public static final FileDeleteHelper obtain() {

        return new FileDeleteHelper();
    }

    /**
     * Returns only whether the top folder was deleted; results for its contents are not checked.
     * Null gives false, and a plain file has no listing, so it is deleted directly.
     */
    public boolean deleteDirectory(File folder) {

        if (folder != null) {

            //remove files.
            File[] files = folder.listFiles();
            if (files != null) {

                for (File f : files) {

                    if (f != null) {

                        if (f.isFile()) {

                            f.delete();
                        }
                        else {

                            deleteDirectory(f);
                        }
                    }
                }
            }

            //remove folder.
            return folder.delete();
        }

        return false;
    }
}
