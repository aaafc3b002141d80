/*
 * Two file helpers. One returns the text after the last dot of a path. The other streams a file
 * through commons-codec to get its MD5 hex digest. Both return an empty string when
 * StringUtil.isEmpty reports the path empty.
 */
package org.obdeno.taurus.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;

public class FileUtil {
    /**
     * 获取文件的扩展名
     *
     * @param filePath
     * @return
     */
    public static String getFileExtName(String filePath) {
        if (StringUtil.isEmpty(filePath)) {
            return "";
        }
        // split takes a regex, so the dot is escaped. "a.tar.gz" gives "gz". With no dot the whole
        // path comes back, and split drops trailing empty strings, so "file." also gives "file".
        String[] arr = filePath.split("\\.");
        return arr[arr.length - 1];
    }

    /**
     * 获取文件的MD5签名值
     *
     * @param filePath
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static String getMD5(String filePath) throws FileNotFoundException, IOException {
        if (StringUtil.isEmpty(filePath)){
            return "";
        }

        // try-with-resources closes the stream even when hashing fails; a missing file reaches the
        // caller as FileNotFoundException.
        try (FileInputStream in = new FileInputStream(filePath)) {
            return DigestUtils.md5Hex(in);
        }

    }

    /**
     * Manual check that prints an extension, an MD5 for fixed local paths and a random UUID.
     */
    public static void main(String[] args) throws FileNotFoundException, IOException {
        System.out.println(FileUtil.getFileExtName("E:\\code\\前端\\gojs\\release\\go.js.txt"));
        System.out.println(FileUtil.getMD5("E:\\code\\前端\\gojs\\release\\go.js"));

        System.out.println(UUID.randomUUID().toString());
    }
}
