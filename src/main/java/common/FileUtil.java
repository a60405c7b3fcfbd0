package common;

import java.io.File;
import java.nio.file.Files;

public class FileUtil {
    public static boolean delete(File file) {
        return file != null && file.delete();
    }

    /** The file's bytes, or an empty array when it can't be read. */
    public static byte[] readBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return EmptyArrays.BYTES;
        }
    }
}
