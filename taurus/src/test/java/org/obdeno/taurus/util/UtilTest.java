/*
 * Pins results of the FileUtil, MathUtil, NetworkUtil, ObjectUtil, Cache and ThreadUtil helpers
 * for normal and edge inputs.
 */
package org.obdeno.taurus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.obdeno.taurus.cache.Cache;

public class UtilTest {

    @Test
    public void fileExtensionAndMd5() throws Exception {
        // Only the text after the last dot counts, so "dir/a.tar.gz" gives "gz"; an empty name
        // gives "".
        assertEquals("gz", FileUtil.getFileExtName("dir/a.tar.gz"));
        assertEquals("", FileUtil.getFileExtName(""));
        File file = File.createTempFile("taurus", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // The digest is lower-case hex of the file's bytes, here "abc"; a null path gives ""
        // instead of throwing.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtil.getMD5(file.getPath()));
        assertEquals("", FileUtil.getMD5(null));
    }

    @Test
    public void logOfAnyBase() {
        // Compared within 1e-9 because the logarithm comes back as a floating-point value.
        assertEquals(3.0, MathUtil.log(8, 2), 1e-9);
    }

    @Test
    public void hostConnectableOnlyWhileAPortListens() throws Exception {
        int port;
        try (ServerSocket server = new ServerSocket(0)) {
            port = server.getLocalPort();
            assertTrue(NetworkUtil.isHostConnectable("127.0.0.1", port));
        }
        // The try block has closed the socket, so the same port now refuses connections and the
        // check reports false.
        assertFalse(NetworkUtil.isHostConnectable("127.0.0.1", port));
    }

    @Test
    public void objectBytesRoundTripAndPrimitives() {
        ArrayList<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
        assertEquals(list, ObjectUtil.getObjectFromBytes(ObjectUtil.getBytesFromObject(list)));
        assertEquals(null, ObjectUtil.getBytesFromObject(null));
        // Bytes that aren't a serialized object yield null rather than an exception.
        assertEquals(null, ObjectUtil.getObjectFromBytes(new byte[] { 1, 2, 3 }));
        assertTrue(ObjectUtil.isPrimitive("s"));
        assertTrue(ObjectUtil.isPrimitive(1L));
        // isPrimitive accepts String and Long, but not Boolean or null.
        assertFalse(ObjectUtil.isPrimitive(Boolean.TRUE));
        assertFalse(ObjectUtil.isPrimitive(null));
    }

    @Test
    public void cacheKeys() {
        // The key joins the class name, the method and the arguments with ":", and joins the
        // arguments with "." with null left empty. This class's name loses its "org.obdeno." part,
        // while "java.lang.String" stays whole.
        assertEquals("taurus.util.UtilTest:find:1..x", Cache.getCacheKey(UtilTest.class, "find", new Object[] { 1, null, "x" }));
        assertEquals("java.lang.String:len:", Cache.getCacheKey(String.class, "len", new Object[0]));
        // With an empty prefix, the key is the id alone.
        assertEquals("7", Cache.getCacheKey("", "7"));
    }

    @Test(expected = RuntimeException.class)
    public void interruptedSleepIsRethrown() {
        // With the interrupt flag already set, a sleep fails at once, and the test expects
        // ThreadUtil to surface that failure as a RuntimeException.
        Thread.currentThread().interrupt();
        ThreadUtil.sleep(10);
    }
}
