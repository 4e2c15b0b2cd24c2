/*
 * Drives FsvWrapper and FsvLibrary against the SSV, SRT, STS and MICA modules installed for socle
 * 1.40.14, checking the error code and the Base64 buffer that each call returns. Every test begins
 * from a closed wrapper set up again for all three modules, so a terminated module, a changed
 * socle or a nulled MICA field does not carry over. Console output is captured by swapping
 * System.err. One case starts a second JVM on this class's main to watch an initialisation that
 * ends the process.
 */
package fr.pelneno.fse.tools.fsv.library;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start, module selection, socle choice, lifecycle and every SSV, SRT, STS and MICA call, through
 * FsvWrapper and FsvLibrary, against the stand-in modules that stubs/install.sh installs for
 * socle 1.40.14.
 */
class FsvWrapperTest {

    /**
     * The sesam.ini of socle 1.40.14, whose path or content several modules echo back in their
     * replies.
     */
    private static final String SESAM_INI = "/etc/opt/santesocial/fsv/1.40.14/conf/sesam.ini";
    /**
     * The input zone sent to most calls, expected verbatim at the end of the echoed reply.
     */
    private static final byte[] ENTREE = "FACT-1".getBytes(StandardCharsets.US_ASCII);

    @BeforeEach
    void nouvelleLibrairie() {
        // Closing first drops whatever library the previous test left. Calling setup with all
        // three flags then makes SSV, SRT and STS available again for the next call.
        FsvWrapper.close();
        FsvWrapper.setupLibraryInitializer(true, true, true);
    }

    /** The buffer of a call that succeeded, decoded. */
    private static String texte(StreamSV stream) {
        assertEquals(0, stream.getError());
        // The error is asserted to be 0 before decoding, so a failed call stops the test here
        // rather than at a confusing text comparison. ISO-8859-1 turns each byte into exactly one
        // char.
        return new String(Base64.getDecoder().decode(stream.getBuffer()), StandardCharsets.ISO_8859_1);
    }

    /** What slf4j-simple writes on the console while the action runs. */
    private static String console(Runnable action) {
        // System.err is swapped for a buffer and restored in finally, so output stays captured
        // even if the action throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    /** Started in a JVM of its own by startLogsInitAndCloseCodes: initialises SSV alone for the socle given. */
    public static void main(String[] args) {
        // Only SSV is chosen, so a missing SSV_InitLIB2 surfaces without SRT or STS being
        // involved.
        new FsvLibrary(args[0], true, false, false).initLib();
    }

    @Test
    void startLogsInitAndCloseCodes() throws Exception {
        // FsvLibrary.main with no arguments initialises and closes all three modules and logs both
        // sets of codes.
        String log = console(() -> FsvLibrary.main(new String[0]));
        assertTrue(log.contains("initialization result with SSV=0, SRT=0, STS=0"), log);
        assertTrue(log.contains("closing result with SSV=0, SRT=0, STS=0"), log);

        // A socle whose SSV module lacks SSV_InitLIB2: the JVM ends with an error status
        Path lib = Path.of("/opt/santesocial/fsv/0.0.1/lib");
        Files.createDirectories(lib);
        // The MICA library is copied under SSV's file name, so loading succeeds but the
        // SSV_InitLIB2 lookup fails.
        Files.copy(Path.of(FsvTools.getMicaFileLibrary().getPath()), lib.resolve("libssvlux64.so"), StandardCopyOption.REPLACE_EXISTING);
        try {
            // The child uses the same java binary and classpath and starts this class's main with
            // socle 0.0.1. Its stderr is merged into stdout, so a single read collects the linker
            // error.
            Process jvm = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), FsvWrapperTest.class.getName(), "0.0.1")
                    .redirectErrorStream(true).start();
            // Reading to end of stream before waitFor keeps the child from blocking on a full
            // output pipe.
            String sortie = new String(jvm.getInputStream().readAllBytes());
            assertTrue(sortie.contains("undefined symbol: SSV_InitLIB2"), sortie);
            assertEquals(1, jvm.waitFor());
        } finally {
            // Removes the whole 0.0.1 socle folder, not just lib, so later tests see no such
            // socle.
            FileUtils.deleteDirectory(lib.getParent().toFile());
        }
    }

    @Test
    void moduleLeftOutIsNeitherLoadedNorCalled() {
        // With only SSV chosen, the SRT and STS instances are never loaded.
        FsvLibrary fsv = new FsvLibrary(FsvLibrary.SOCLE_1_40_14, true, false, false);
        assertNull(fsv.getSrtInstance());
        assertNull(fsv.getStsInstance());
        // Modules left out report non-zero codes rather than being called.
        assertTrue(console(fsv::initLib).contains("SSV=0, SRT=57088, STS=54784"));
        fsv.termLib();

        // Now only SRT is set up. SSV and STS calls fall back to their not-initialised error
        // constants without a loaded instance, while SRT answers normally.
        FsvWrapper.setupLibraryInitializer(false, true, false);
        assertEquals(FsvWrapper.SSV_NOT_INITIALIZED_ERROR, FsvWrapper.ssvLireConfig().getError());
        assertEquals(FsvWrapper.STS_NOT_INITIALIZED_ERROR, FsvWrapper.stsLireVersion().getError());
        assertNull(FsvWrapper.getFsvLibrary().getSsvInstance());
        assertTrue(texte(FsvWrapper.srtLireVersion()).contains(SESAM_INI));
    }

    @Test
    void setSocleRunsOnModulesInitialisedAgain(@TempDir Path dossier) throws Exception {
        assertEquals(0, FsvWrapper.ssvLireConfig().getError());
        // setSocle re-initialises the modules on the socle given, after which SSV still returns
        // that socle's sesam.ini content.
        FsvWrapper.setSocle(FsvLibrary.SOCLE_1_40_14);
        assertEquals(Files.readString(Path.of(SESAM_INI)), texte(FsvWrapper.ssvLireConfig()));
        assertEquals(FsvLibrary.SOCLE_1_40_14, FsvWrapper.getSocle());

        File bon = dossier.resolve("socle.properties").toFile();
        Files.writeString(bon.toPath(), "socle = 1.40.14\n");
        // A well-formed socle file is used and kept on disk.
        assertEquals(FsvLibrary.SOCLE_1_40_14, FsvWrapper.initializeSocleFromFile(bon));
        assertTrue(bon.exists());
        assertEquals(0, FsvWrapper.ssvLireConfig().getError());

        // A value that is not a version, or a file without the socle key, yields the default socle
        // and the file is deleted.
        for (String contenu : new String[] {"socle=ab\n", "autre=1.40.15\n"}) {
            File mauvais = dossier.resolve("mauvais.properties").toFile();
            Files.writeString(mauvais.toPath(), contenu);
            assertEquals(FsvLibrary.SOCLE_1_40_14, FsvWrapper.initializeSocleFromFile(mauvais));
            assertFalse(mauvais.exists(), contenu);
        }

        // With no socle.properties in the working directory, getSocle gives back the value passed
        // to it.
        assertFalse(new File("socle.properties").exists());
        assertEquals("9.9.9", FsvTools.getSocle("9.9.9"));
    }

    @Test
    void lifecycleTermAndInitAgain() {
        assertEquals(0, FsvWrapper.ssvTermLib().getError());
        // After SSV_TermLib, SSV calls fail with 0xF001 and an empty buffer until SSV is
        // initialised again, either through ssvInitLib2 or reinitializeSsvLibrary.
        assertEquals(0xF001, FsvWrapper.ssvLireConfig().getError());
        assertEquals("", FsvWrapper.ssvLireConfig().getBuffer());
        assertEquals(0, FsvWrapper.ssvInitLib2(SESAM_INI).getError());
        assertEquals(0, FsvWrapper.ssvLireConfig().getError());
        FsvWrapper.ssvTermLib();
        FsvWrapper.reinitializeSsvLibrary();
        assertEquals(0, FsvWrapper.ssvLireConfig().getError());

        // SRT and STS codes are read as unsigned 16-bit values
        assertEquals(0, FsvWrapper.srtTermLib().getError());
        assertEquals(0xC001, FsvWrapper.srtLireVersion().getError());
        // Re-initialising SRT from a sesam.ini that does not exist fails with its own code, and
        // reinitializeSrtLibrary restores it.
        assertEquals(0xC002, FsvWrapper.srtInitLib2("/nulle/part/sesam.ini").getError());
        FsvWrapper.reinitializeSrtLibrary();
        assertEquals(0, FsvWrapper.srtLireVersion().getError());

        assertEquals(0, FsvWrapper.stsTermLib().getError());
        assertEquals(0xC011, FsvWrapper.stsLireVersion().getError());
        assertEquals(0, FsvWrapper.stsInitLib2(SESAM_INI).getError());
        assertEquals(0, FsvWrapper.stsLireVersion().getError());

        FsvWrapper.close();
        // Even after close, the next SRT call succeeds, so the wrapper sets the library up again
        // on first use.
        assertEquals(0, FsvWrapper.srtLireVersion().getError());
    }

    @Test
    void ssvConfigurationAndReader() throws Exception {
        // SSV_LireConfig returns the full sesam.ini content of the socle.
        assertEquals(Files.readString(Path.of(SESAM_INI)), texte(FsvWrapper.ssvLireConfig()));
        assertEquals(0, FsvWrapper.ssvMajDateLecteur("LECTEUR", "202612161030").getError());
        // The reader date comes back as plain text, not Base64, and matches what was written just
        // before.
        assertEquals("202612161030", FsvWrapper.ssvLireDateLecteur("LECTEUR").getBuffer());
        assertEquals(0, FsvWrapper.ssvChargerAppli("LECTEUR", ENTREE).getError());
    }

    @Test
    void ssvCardsNeverEchoTheCardholderCode() {
        // The echoed reply lists the PS and reader arguments but never "1234", the cardholder code
        // passed alongside them.
        assertEquals("SSV_LireCartePS|PS|LECTEUR", texte(FsvWrapper.ssvLireCartePS("PS", "LECTEUR", "1234")));
        assertEquals("SSV_LireDroitsVitale|PS|LECTEUR|20261216", texte(FsvWrapper.ssvLireDroitsVitale("PS", "LECTEUR", "1234", "20261216")));
    }

    @Test
    void ssvInvoices() {
        // The two ssvFormaterFactures overloads reach the same native function with different
        // argument sets, as their echoes show.
        assertEquals("SSV_FormaterFactures|1|2|3|FACT-1", texte(FsvWrapper.ssvFormaterFactures((byte) 1, (byte) 2, (byte) 3, ENTREE)));
        assertEquals("SSV_FormaterFactures|PS|LECTEUR|1|2|FACT-1",
                texte(FsvWrapper.ssvFormaterFactures("PS", "LECTEUR", "1234", (byte) 1, (byte) 2, ENTREE)));
        assertEquals("SSV_ChiffrerFacture|FACT-1", texte(FsvWrapper.ssvChiffrerFacture(ENTREE)));
        assertEquals("SSV_SignerFactureVitale|VITALE|FACT-1", texte(FsvWrapper.ssvSignerFactureVitale("VITALE", ENTREE)));
        assertEquals("SSV_CalculerHashFactureAssure|0042|FACT-1", texte(FsvWrapper.ssvCalculerHashFactureAssure("0042", ENTREE)));
        assertEquals("SSV_AjouterSignatureAssureFacture|FACT-1", texte(FsvWrapper.ssvAjouterSignatureAssureFacture(ENTREE)));
        assertEquals("SSV_SignerFactureCPS|PS|LECTEUR|4|FACT-1", texte(FsvWrapper.ssvSignerFactureCPS("PS", "LECTEUR", "1234", (byte) 4, ENTREE)));
        assertEquals("SSV_SecuriserFacture|PS|LECTEUR|4|F1|FACT-1",
                texte(FsvWrapper.ssvSecuriserFacture("PS", "LECTEUR", "1234", (byte) 4, "F1", ENTREE)));
        // A null input is sent as an empty one
        assertEquals("SSV_TraduireFSE|", texte(FsvWrapper.ssvTraduireFSE(null)));
    }

    @Test
    void ssvLotsAndFiles() {
        // Lot, file and ARL calls echo their arguments and the input zone in call order.
        assertEquals("SSV_FormaterLot|1|FACT-1", texte(FsvWrapper.ssvFormaterLot(ENTREE)));
        assertEquals("SSV_FormaterLot|PS|LECTEUR|1|FACT-1", texte(FsvWrapper.ssvFormaterLot("PS", "LECTEUR", "1234", ENTREE)));
        assertEquals("SSV_SignerLotCPS|PS|LECTEUR|4|1|FACT-1", texte(FsvWrapper.ssvSignerLotCPS("PS", "LECTEUR", "1234", (byte) 4, ENTREE)));
        assertEquals("SSV_FormaterFichier|FACT-1", texte(FsvWrapper.ssvFormaterFichier(ENTREE)));
        assertEquals("SSV_TraduireARL|1|FACT-1", texte(FsvWrapper.ssvTraduireARL(ENTREE)));
    }

    @Test
    void ssvNullInputGivesOneEmptyZone() {
        // Even with a null input, the reply keeps its "1|" field followed by an empty one instead
        // of failing.
        assertEquals("SSV_TraduireARL|1|", texte(FsvWrapper.ssvTraduireARL(null)));
        assertEquals("SSV_FormaterLot|1|", texte(FsvWrapper.ssvFormaterLot(null)));
        assertEquals(0, FsvWrapper.ssvChargerDonneesTLA("LECTEUR", null).getError());
    }

    @Test
    void ssvTla() {
        // TLA calls take the reader and, where needed, the PS and code. The code is again missing
        // from each echo.
        assertEquals("SSV_IdentifierTLA|LECTEUR|0400", texte(FsvWrapper.ssvIdentifierTLA("LECTEUR", "0400")));
        assertEquals(0, FsvWrapper.ssvChargerDonneesTLA("LECTEUR", ENTREE).getError());
        assertEquals("SSV_ChargerFacturesPdT|LECTEUR|F1|1|FACT-1", texte(FsvWrapper.ssvChargerFacturesPdt("LECTEUR", "F1", ENTREE)));
        assertEquals("SSV_DechargerFacturesPdT|PS|LECTEUR|F1|1|FACT-1",
                texte(FsvWrapper.ssvDechargerFacturesPdt("PS", "LECTEUR", "1234", "F1", ENTREE)));
        assertEquals("SSV_DechargerFSETLA|PS|LECTEUR|F1", texte(FsvWrapper.ssvDechargerFseTLA("PS", "LECTEUR", "1234", "F1")));
        assertEquals("SSV_DechargerFSETLANC|PS|LECTEUR|F1", texte(FsvWrapper.ssvDechargerFseTLANC("PS", "LECTEUR", "1234", "F1")));
        assertEquals("SSV_DechargerBeneficiaires|PS|LECTEUR|F1", texte(FsvWrapper.ssvDechargerBeneficiaires("PS", "LECTEUR", "1234", "F1")));
        assertEquals(0, FsvWrapper.ssvEffacerTLA("PS", "LECTEUR", "1234", "F1", "T").getError());
    }

    @Test
    void srtReferential() {
        // The version text includes the sesam.ini path that SRT was initialised with.
        assertEquals("SRT stand-in 1.0|" + SESAM_INI, texte(FsvWrapper.srtLireVersion()));
        assertEquals(0, FsvWrapper.srtSauvegarderReferentiel("sauvegarde").getError());
        assertEquals("SRT_RechercherParMotCle|acte|7", texte(FsvWrapper.srtRechercherParMotCle("acte", 7L)));
        assertEquals("SRT_RechercherParFiltre|filtre", texte(FsvWrapper.srtRechercherParFiltre("filtre")));
        assertEquals("SRT_ConsulterDonnee|ID|20261216|FACT-1", texte(FsvWrapper.srtConsulterDonnees("ID", "20261216", ENTREE)));
        assertEquals(0, FsvWrapper.srtModifierDonnees("ID", "20261216", ENTREE).getError());
        assertEquals(0, FsvWrapper.srtAnnulerModification("ID", ENTREE).getError());
        // Control output is raw bytes, so it is decoded and compared as an array rather than
        // through texte.
        assertArrayEquals(new byte[] {6}, Base64.getDecoder().decode(FsvWrapper.srtControlerDonnees("ID", "20261216", new byte[] {1, 2, 3}).getBuffer()));
        assertEquals("SRT_AppliquerRegle|REGLE|FACT-1", texte(FsvWrapper.srtAppliquerRegle("REGLE", ENTREE)));
        assertEquals("SRT_ControleComplet|FACT-1", texte(FsvWrapper.srtControleComplet(ENTREE)));
    }

    @Test
    void sts() {
        assertEquals("STS stand-in 1.0|" + SESAM_INI, texte(FsvWrapper.stsLireVersion()));
        // The char and short arguments reach STS and are echoed as "A" and "2".
        assertEquals("STS_Assistance|A|2|FACT-1", texte(FsvWrapper.stsAssistance('A', (short) 2, ENTREE)));
        assertEquals("STS_Tarification|T|FACT-1", texte(FsvWrapper.stsTarification('T', ENTREE)));
    }

    @Test
    void mica() {
        assertEquals(0, FsvWrapper.micaInit().getError());
        // MICA returns its version as plain text, not Base64.
        assertEquals("01.00.00", FsvWrapper.micaLireVersion().getBuffer());
        // The reply is JSON parsed by MicaControleCarte. Without a serial given, a 20-digit one is
        // returned with state 6. Given "0042", the same serial comes back.
        MicaControleCarte carte = new MicaControleCarte(FsvWrapper.micaControlePresenceCarteVitale("VITALE", null).getBuffer());
        assertTrue(carte.getNumSerie().matches("[0-9]{20}"), carte.getNumSerie());
        assertEquals(6, carte.getEtatCarte());
        assertEquals("0042", new MicaControleCarte(FsvWrapper.micaControlePresenceCarteVitale("VITALE", "0042").getBuffer()).getNumSerie());
        assertEquals(0, FsvWrapper.micaTerminer().getError());
        String log = console(() -> {
            // Calling FsvLibrary directly logs MICA's own init and close codes, separately from
            // SSV, SRT and STS.
            FsvWrapper.getFsvLibrary().micaInitLib();
            FsvWrapper.getFsvLibrary().micaTermLib();
        });
        assertTrue(log.contains("initialization result with MICA=0") && log.contains("closing result with MICA=0"), log);

        // A library without the MICA module
        FsvWrapper.getFsvLibrary().mica = null;
        StreamSV absent = FsvWrapper.micaControlePresenceCarteVitale("VITALE", null);
        assertEquals(-1, absent.getError());
        assertEquals("MICA library not loaded", absent.getBuffer());
    }
}
