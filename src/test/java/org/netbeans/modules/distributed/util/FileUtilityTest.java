/*
 * Checks both directions of the path conversion against fixed pairs, one test method per
 * direction, with no shared state between the assertions.
 */
package org.netbeans.modules.distributed.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileUtilityTest {

    @Test
    public void unixToOpenVMS() {
        assertEquals("dka0:[users.me]", FileUtility.unixPathToOpenVMSPath("/dka0/users/me", true));
        assertEquals("dka0:[users.Me]a.c", FileUtility.unixPathToOpenVMSPath("/dka0/users/Me/a.c", false));
        assertEquals("dka0:[000000]", FileUtility.unixPathToOpenVMSPath("/dka0", true));
        assertEquals("dka0:[000000]a.c", FileUtility.unixPathToOpenVMSPath("/dka0/a.c", false));
        // The "." component is dropped and no directory remains, so only the empty brackets and
        // the file name are left.
        assertEquals("[]a.obj", FileUtility.unixPathToOpenVMSPath("./a.obj", false));
        assertEquals("[.sub]b.obj", FileUtility.unixPathToOpenVMSPath("./sub/b.obj", false));
        assertEquals("tmp:[x^.y]", FileUtility.unixPathToOpenVMSPath("/tmp/x.y", true));
    }

    @Test
    public void openVMSToUnix() {
        assertEquals("/dka0/users/me/a.obj", FileUtility.openVMSPathToUnixPath("dka0:[users.me]a.obj", false));
        assertEquals("/dka0/users/me", FileUtility.openVMSPathToUnixPath("dka0:[users.me]", true));
        assertEquals("/dka0/a.obj", FileUtility.openVMSPathToUnixPath("dka0:[000000]a.obj", false));
        // An empty bracket with no device starts the result with ".", so it stays relative to the
        // current directory.
        assertEquals("./a.obj", FileUtility.openVMSPathToUnixPath("[]a.obj", false));
        assertEquals("./sub/a.obj", FileUtility.openVMSPathToUnixPath("[.sub]a.obj", false));
        assertEquals("a.obj", FileUtility.openVMSPathToUnixPath("a.obj", false));
        // The split skips a dot preceded by a caret, so x^.y stays one directory and loses only
        // its caret.
        assertEquals("/tmp/x.y", FileUtility.openVMSPathToUnixPath("tmp:[x^.y]", true));
    }
}
