/*
 * Checks three things about FsvTools. It rewrites the RepertoireTable folders in sesam.ini between
 * the 32-bit and 64-bit Program Files forms according to os.arch. It removes the common
 * santesocial folder under PUBLIC only once a delete marker is present. It derives Windows library
 * paths with w64 or w32 names. Tests change os.arch freely because it is put back after each one.
 */
package fr.pelneno.fse.tools.fsv.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelneno.fse.tools.ini.IniTools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Windows set-up. Run by the pom's "windows" execution, in a JVM whose os.name is "Windows 10",
 * with PUBLIC and ProgramFiles pointing under target/.
 */
class FsvToolsWindowsTest {

    /** Each section, its 32-bit RepertoireTable and its 64-bit one. */
    private static final String[][] VALEURS = {
        {"COMMUN", "C:\\Program Files (x86)\\santesocial\\tables", "C:\\Program Files\\santesocial\\tables"},
        {"SSV", "C:\\Program Files (x86)\\santesocial\\ssv", "C:\\Program Files\\santesocial\\ssv"},
        {"SRT", "%ProgramFiles(x86)%\\santesocial\\srt", "%ProgramFiles%\\santesocial\\srt"},
        {"STS", "%ProgramFiles(x86)%\\santesocial\\sts", "%ProgramFiles%\\santesocial\\sts"},
    };
    /**
     * Read when each test instance is built, before any test has changed it, so remettreArch can
     * restore the real value.
     */
    private final String arch = System.getProperty("os.arch");

    @AfterEach
    void remettreArch() {
        System.setProperty("os.arch", arch);
    }

    /**
     * Sets os.arch, lets FsvTools rewrite the sesam.ini at the given path for socle 1.40.14, then
     * reads the file back with a fresh IniTools so the assertions see what is on disk.
     */
    private static IniTools forcer(Path ini, String osArch) throws Exception {
        System.setProperty("os.arch", osArch);
        FsvTools.forceSesamIniConfigurationPath("1.40.14", ini.toString());
        IniTools relu = new IniTools();
        relu.load(ini.toString());
        return relu;
    }

    @Test
    void forceSesamIniConfigurationPathFollowsJvmBitness(@TempDir Path dossier) throws Exception {
        Path ini = dossier.resolve("sesam.ini");
        StringBuilder contenu = new StringBuilder();
        // Each section gets its 32-bit RepertoireTable plus an Autre key holding an x86 path,
        // which must survive every rewrite unchanged.
        for (String[] valeur : VALEURS) {
            contenu.append("[").append(valeur[0]).append("]\nRepertoireTable=").append(valeur[1])
                    .append("\nAutre=C:\\Program Files (x86)\\garde\n");
        }
        Files.writeString(ini, contenu);

        // The order matters. amd64 first turns the 32-bit paths into their 64-bit forms, then x86
        // turns them back, so en32 proves the rewrite works in both directions on the same file.
        IniTools en64 = forcer(ini, "amd64");
        IniTools en32 = forcer(ini, "x86");
        for (String[] valeur : VALEURS) {
            assertEquals(valeur[2], en64.get(valeur[0], "RepertoireTable"));
            // Only RepertoireTable is rewritten, so other keys keep their x86 path even in 64-bit
            // mode.
            assertEquals("C:\\Program Files (x86)\\garde", en64.get(valeur[0], "Autre"));
            assertEquals(valeur[1], en32.get(valeur[0], "RepertoireTable"));
        }

        // A section missing leaves the file as it was
        Files.writeString(ini, "[STS]\nRepertoireTable=C:\\Program Files (x86)\\santesocial\n");
        // With only STS present, even the STS value keeps its x86 form under amd64.
        assertEquals("C:\\Program Files (x86)\\santesocial", forcer(ini, "amd64").get("STS", "RepertoireTable"));
    }

    @Test
    void deleteMarkerThenCommonFolder() throws Exception {
        // Without a delete marker, deleteCommonFolder still reports success but leaves the
        // santesocial folder in place.
        File santeSocial = new File(System.getenv("PUBLIC"), "santesocial");
        santeSocial.mkdirs();
        assertTrue(FsvTools.deleteCommonFolder(true));
        assertTrue(santeSocial.isDirectory());

        // Once createDeleteFile has written the delete marker, the same call removes the whole
        // folder.
        assertTrue(FsvTools.createDeleteFile());
        assertTrue(new File(santeSocial, "delete").exists());
        assertTrue(FsvTools.deleteCommonFolder(true));
        assertFalse(santeSocial.exists());
    }

    @Test
    void windowsPaths() {
        System.setProperty("os.arch", "amd64");
        String santeSocial = System.getenv("ProgramFiles") + "\\santesocial";
        // The socle and santesocial folders are created first, so the paths checked below point at
        // existing directories.
        new File(santeSocial + "\\fsv\\1.40.14").mkdirs();
        new File(santeSocial).mkdirs();
        assertEquals(santeSocial, FsvTools.getSanteSocialPath());
        assertEquals(santeSocial + "\\fsv\\1.40.14", FsvTools.getFsvPath("1.40.14"));
        // MICA lives in a mica subfolder of santesocial, with the 64 suffix taken from amd64.
        assertEquals(new File(santeSocial, "mica/mica64.dll"), FsvTools.getMicaFileLibrary());
        // The folder passed in is joined to "/lib/..." as given, which leaves mixed separators in
        // the result.
        assertEquals(new File("C:\\fsv/lib/ssvw64.dll"), FsvTools.getSsvFileLibrary("C:\\fsv"));
        // Switching to x86 mid-test gives the w32 names at once, so os.arch is read on each call.
        System.setProperty("os.arch", "x86");
        assertEquals(new File("C:\\fsv/lib/srtw32.dll"), FsvTools.getSrtFileLibrary("C:\\fsv"));
        assertEquals(new File("C:\\fsv/lib/stsw32.dll"), FsvTools.getStsFileLibrary("C:\\fsv"));
    }
}
