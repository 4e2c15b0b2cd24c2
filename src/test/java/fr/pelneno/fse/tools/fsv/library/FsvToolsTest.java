/*
 * Checks the Linux paths that FsvTools derives for socle 1.40.14: the install root, the socle
 * folder, its sesam.ini, and the SSV, SRT, STS and MICA library files. It runs first under the
 * JVM's own os.arch and then with os.arch forced to i386.
 */
package fr.pelneno.fse.tools.fsv.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Path resolution on Linux, with the stand-in installed for socle 1.40.14. */
class FsvToolsTest {

    @Test
    void linuxPaths() {
        String fsv = "/opt/santesocial/fsv/1.40.14";
        assertEquals("/opt/santesocial", FsvTools.getSanteSocialPath());
        assertEquals(fsv, FsvTools.getFsvPath("1.40.14"));
        // An installed socle gives its folder and its sesam.ini path, while the unknown 0.0.0
        // gives null for both.
        assertNull(FsvTools.getFsvPath("0.0.0"));
        assertEquals("/etc/opt/santesocial/fsv/1.40.14/conf/sesam.ini", FsvTools.getSesamIni("1.40.14"));
        assertNull(FsvTools.getSesamIni("0.0.0"));
        // These names carry the 64 suffix, so they hold only when the JVM's own os.arch is a
        // 64-bit value.
        assertEquals(fsv + "/lib/libssvlux64.so", FsvTools.getSsvFileLibrary(fsv).getPath());
        assertEquals(fsv + "/lib/libsrtlux64.so", FsvTools.getSrtFileLibrary(fsv).getPath());
        assertEquals(fsv + "/lib/libstslux64.so", FsvTools.getStsFileLibrary(fsv).getPath());
        assertEquals("/opt/santesocial/MICA/lib/libmica64.so", FsvTools.getMicaFileLibrary().getPath());

        // The real os.arch is kept and restored in finally, because later tests in the same JVM
        // build paths from this property.
        String arch = System.getProperty("os.arch");
        System.setProperty("os.arch", "i386");
        try {
            // With i386 the 64 drops out of both the SSV and the MICA file names.
            assertEquals(fsv + "/lib/libssvlux.so", FsvTools.getSsvFileLibrary(fsv).getPath());
            assertEquals("/opt/santesocial/MICA/lib/libmica.so", FsvTools.getMicaFileLibrary().getPath());
        } finally {
            System.setProperty("os.arch", arch);
        }
    }
}
