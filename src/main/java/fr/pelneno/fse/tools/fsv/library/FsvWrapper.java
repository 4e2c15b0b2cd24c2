/*
 * Exposes the native SSV, SRT, STS and MICA functions as static synchronized calls that each
 * return a StreamSV holding the native return code and either a text part or the native output
 * holders. Every native call goes through getFsvLibrary, which lazily builds one shared FsvLibrary
 * from the current socle and module flags and runs its initLib. SSV, SRT and STS wrappers first
 * check their module flag and, when it is off, return a fixed error code without touching the
 * library; MICA wrappers instead test whether the library exposes a MICA instance. close and
 * setSocle terminate and drop the shared instance, and the next native call or the setSocle call
 * itself builds a new one. setupLibraryInitializer therefore has to run before the first native
 * call, or be followed by close, for its flags to reach the loaded library.
 */
package fr.pelneno.fse.tools.fsv.library;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import java.io.File;
import java.io.FileInputStream;
import java.util.Base64;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * Classe JAVA wrapper de la DLL FSV.
 */
@Slf4j
public class FsvWrapper {

    /**
     * Single shared library handle for the whole JVM. It is null until the first native call
     * builds it, and close and setSocle set it back to null so that the next use rebuilds it.
     * Every read and write of this field happens inside a synchronized static method, so all of
     * them lock on the class.
     */
    private static FsvLibrary fsvLibrary = null;

    /**
     * Socle value handed to the FsvLibrary constructor. It stays null until setSocle stores a
     * value or getFsvLibrary copies back the value the library reports after initLib. Once it is
     * non-null, getSocle returns it without loading anything.
     */
    private static String socle = null;

    /**
     * Module flags, all true by default. They are read at two moments: once when getFsvLibrary
     * builds the instance, and again by each SSV, SRT or STS wrapper at call time. A later
     * setupLibraryInitializer call therefore changes the guards at once, while the loaded library
     * keeps the flags it was built with.
     */
    private static boolean initializeSSV = true;
    private static boolean initializeSRT = true;
    private static boolean initializeSTS = true;

    //Constantes
    public static final int SSV_NOT_INITIALIZED_ERROR = 62976;
    /**
     * Like the SSV code above, these values come back in place of a native return code when the
     * SRT or STS flag is false. They are paired with an empty string and are never produced by the
     * library.
     */
    public static final int SRT_NOT_INITIALIZED_ERROR = 57088;
    public static final int STS_NOT_INITIALIZED_ERROR = 54784;

    /**
     * Builds the shared instance from the socle value and module flags current at that moment.
     * Changes to them made later take effect only after close() or setSocle drops the instance.
     * After initLib the socle is overwritten with the value the library reports, so getSocle
     * returns that value.
     */
    protected static synchronized FsvLibrary getFsvLibrary() {
        // Lazy creation inside a synchronized method, so two concurrent first calls cannot both
        // build and initialise an instance. Later calls return the cached one.
        if ( fsvLibrary == null ) {
            fsvLibrary = new FsvLibrary(socle, initializeSSV, initializeSRT, initializeSTS);
            fsvLibrary.initLib();
            // The socle is read back only after initLib has run, so the cached value is the one
            // the initialised library reports, whatever was passed to the constructor, including
            // null.
            socle = fsvLibrary.getSocle();
        }
        return fsvLibrary;
    }

    /**
     * This method only stores the flags and does not touch a loaded library. Because each wrapper
     * checks the flag when it is called, disabling a module here makes its wrappers return the
     * not-initialized code straight away, even while a library built with that module on is still
     * loaded.
     */
    public static void setupLibraryInitializer(boolean initializeSSV, boolean initializeSRT, boolean initializeSTS) {
        log.info("Setup FSV Library Initializer -> SSV={}, SRT={}, STS={}", initializeSSV, initializeSRT, initializeSTS);
        FsvWrapper.initializeSSV = initializeSSV;
        FsvWrapper.initializeSRT = initializeSRT;
        FsvWrapper.initializeSTS = initializeSTS;
    }

    /**
     * When a value is already known it is returned without loading anything. Otherwise the call
     * forces getFsvLibrary, which builds and initialises the library and fills the socle cache as
     * a side effect, and the value then comes from that library.
     */
    public static String getSocle() {
        if (socle != null) {
            return socle;
        } else {
            return getFsvLibrary().getSocle();
        }
    }

    /**
     * Terminates and drops any loaded library and stores the value. It then calls getFsvLibrary,
     * which builds and initialises a library with this value.
     */
    public static synchronized void setSocle(String socleAPI) {
        // The old instance is terminated before its reference is dropped, so two instances are
        // never alive at once. Without this step the new library below would be built while the
        // old one was still initialised.
        if (fsvLibrary != null) {
            fsvLibrary.termLib();
            fsvLibrary = null;
        }
        socle = socleAPI;
        // The library is rebuilt here rather than at the next wrapper call. As a result, socle is
        // immediately replaced by the value the new library reports.
        getFsvLibrary();
    }

    /**
     * Reads the "socle" key from a properties file and, if the value is usable, applies it through
     * setSocle. A missing key, a trimmed value shorter than three characters, or any read error
     * deletes the file instead and leaves the current socle in place. Either way the method
     * returns getSocle(), which may load the library. Example: socle= abc yields abc and a rebuilt
     * library, while socle=ab deletes the file and returns the previous value.
     */
    public static String initializeSocleFromFile(File soclePropertiesFile) {
        FileInputStream fis = null;
        String socleValue = null;
        boolean soclePropError = false;
        log.info("Initialize API Socle from file : {}", soclePropertiesFile.getAbsolutePath());
        try {
            //Chargement du fichier contenant la configuration du Socle
            Properties prop = new Properties();
            // The stream is closed right after load and set to null. As a result, the catch block
            // below closes it only when load itself failed, and a file that could not be opened
            // leaves fis null.
            fis = new FileInputStream(soclePropertiesFile);
            prop.load(fis);
            if (fis != null) {
                try {
                    fis.close();
                    fis = null;
                } catch (Exception err) {}
            }

            //Lecture du socle
            socleValue = prop.getProperty("socle").trim();
            // A missing key never reaches this test, because calling trim on the null property
            // throws and the catch below handles it. Only the length decides here: after trimming,
            // "abc" passes, while "ab" or an empty value marks the file as bad.
            if ((socleValue != null) && (socleValue.length() >= 3)) {
                log.info("Read socle from file : {}", socleValue);
            } else {
                //Supression secteur configuration corrompu
                soclePropError = true;
            }
        } catch (Exception err) {
            // Suppression du fichier socle.properties
            log.error("Fichier invalide : {} - Utilisation de la configuration par défaut", soclePropertiesFile.getAbsolutePath());
            // Any exception is treated like an invalid value, including a failed open, a failed
            // load or the trim of a missing key. The flag set here sends the file to deletion
            // below and skips setSocle.
            soclePropError = true;
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {}
            }
        }
        // On error the socle cache is left unchanged and the library is not rebuilt. The only
        // effect is the removal of the bad file.
        if (soclePropError) {
            try {
                // A file that cannot be deleted now is deleted when the JVM exits.
                if (soclePropertiesFile.exists() && !soclePropertiesFile.delete()) {
                    soclePropertiesFile.deleteOnExit();
                }
            } catch (Exception ex) {
                // If the deletion attempt itself throws, for example with a SecurityException from
                // delete, deletion at JVM exit is tried once more. Any failure during that second
                // attempt is swallowed.
                log.error("Impossible de supprimer le fichier socle.properties");
                try {
                    if (soclePropertiesFile.exists()) {
                        soclePropertiesFile.deleteOnExit();
                    }
                } catch (Exception e) {}
            }
        } else {
            // Only a value that passed the length check reaches this point. setSocle then
            // terminates any loaded library and rebuilds it with this value.
            setSocle(socleValue);
        }

        // Returns the effective socle. After setSocle this is the value the rebuilt library
        // reports. After an error it is the previous cached value or, if none was known, the value
        // from a library built now by getSocle.
        return getSocle();
    }

    /**
     * Terminates and forgets the shared instance. The call does nothing when no library is loaded,
     * so calling it twice is harmless. The socle cache and the flags are kept, so the next native
     * call rebuilds with them.
     */
    public static synchronized void close() {
        log.info("Unload FSV Library -> <ssvTermLib>, <srtTermLib>, <stsTermLib>");
        if ( fsvLibrary != null ) {
            // Here getFsvLibrary only returns the existing instance, because the null check above
            // rules out a rebuild.
            getFsvLibrary().termLib();
            fsvLibrary = null;
        }
    }

    /**
     * Restarts only the SSV module of an already loaded library, reusing the SESAM ini path held
     * by the library. Nothing happens when no library is loaded or the SSV flag is off, so this
     * method never triggers a first load. The method returns void, so the codes of the term and
     * init calls are not reported to the caller.
     */
    public static synchronized void reinitializeSsvLibrary() {
        log.info("Reinitializing SSV Library -> <ssvTermLib>, <ssvInitLib2>");
        if ( fsvLibrary != null && initializeSSV ) {
            getFsvLibrary().getSsvInstance().SSV_TermLIB();
            getFsvLibrary().getSsvInstance().SSV_InitLIB2(getFsvLibrary().getSesamIniPath());
        }
    }

    /**
     * Same term-then-init sequence for the SRT module, using the library's ini path. It runs only
     * when a library is loaded and the SRT flag is set.
     */
    public static synchronized void reinitializeSrtLibrary() {
        log.info("Reinitializing SRT Library -> <srtTermLib>, <srtInitLib2>");
        if ( fsvLibrary != null && initializeSRT ) {
            getFsvLibrary().getSrtInstance().SRT_TermLIB();
            getFsvLibrary().getSrtInstance().SRT_InitLIB2(getFsvLibrary().getSesamIniPath());
        }
    }

    /**
     * Re-initialises SSV on the shared instance with a directory chosen by the caller, and
     * getFsvLibrary builds that instance first if needed. The native code is returned unchanged
     * with an empty text part.
     */
    public static synchronized StreamSV ssvInitLib2(String pcRepSesamIni) {

        log.info("Calling FSV <ssvInitLib2> with pcRepSesamIni={}", pcRepSesamIni);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            // The guard returns before getFsvLibrary is reached, so a call to a disabled module
            // never loads the library. Every SSV, SRT and STS wrapper below opens with the same
            // guard.
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        int cr = getFsvLibrary().getSsvInstance().SSV_InitLIB2(pcRepSesamIni);

        return new StreamSV(cr, "");
    }

    /**
     * Terminates the SSV module but keeps the shared instance cached. Later SSV calls therefore
     * reach the same module until ssvInitLib2 or reinitializeSsvLibrary initialises it again.
     */
    public static synchronized StreamSV ssvTermLib() {

        log.info("Calling FSV <ssvTermLib>");
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        int cr = getFsvLibrary().getSsvInstance().SSV_TermLIB();

        return new StreamSV(cr, "");
    }

    public static synchronized StreamSV ssvLireConfig() {

        log.info("Calling FSV <ssvLireConfig>");
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        // Output pattern used by the buffer-returning calls. The size holder starts at 0 and the
        // pointer holder empty, the native function fills both, and StreamSV receives the holders
        // themselves rather than copied data.
        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_LireConfig(zDonneesSortie, tTailleDonneesSortie);

        // StreamSV is built even when cr reports an error. If the native side wrote nothing, the
        // holders still contain size 0 and a null pointer.
        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    /**
     * Reads the card through the named PS and reader resources. codePorteurPS is forwarded to the
     * native call but is not written to the log line.
     */
    public static synchronized StreamSV ssvLireCartePS(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS) {

        log.info("Calling FSV <ssvLireCartePS> with nomRessourcePS={}, nomRessourceLecteur={}", nomRessourcePS, nomRessourceLecteur);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_LireCartePS(
                nomRessourcePS, nomRessourceLecteur, codePorteurPS, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    /**
     * Takes the same resource arguments as ssvLireCartePS, plus a consultation date given as text.
     * No parsing or format check happens here, so the string reaches the native call unchanged.
     */
    public static synchronized StreamSV ssvLireDroitsVitale(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS
            , String dateConsultation) {

        log.info("Calling FSV <ssvLireDroitsVitale> with nomRessourcePS={}, nomRessourceLecteur={}, dateConsultation={}"
                , nomRessourcePS, nomRessourceLecteur, dateConsultation);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_LireDroitsVitale(
                nomRessourcePS, nomRessourceLecteur, codePorteurPS, dateConsultation
                , zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    /**
     * One of two overloads: this one takes a flux type byte and no card resources, while the next
     * one takes the PS and reader resources and has no flux type. Both send the input array
     * together with its length.
     */
    public static synchronized StreamSV ssvFormaterFactures(byte factureACreer, byte modeSecur, byte typeFlux, byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvFormaterFactures>");
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        // A null input becomes an empty array, so that zDonneesEntree.length below is defined and
        // the native call receives a length of 0. Each wrapper with an input array repeats this
        // step.
        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_FormaterFactures(
                factureACreer, modeSecur, typeFlux, zDonneesEntree, zDonneesEntree.length, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    /**
     * Older form: the card resources and codePorteurPS are forwarded, and there is no typeFlux
     * argument. The log line marks this overload as deprecated.
     */
    public static synchronized StreamSV ssvFormaterFactures(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, byte factureACreer
            , byte modeSecur, byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvFormaterFactures> (Deprecated) with nomRessourcePS={}, nomRessourceLecteur={}", nomRessourcePS, nomRessourceLecteur);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_FormaterFactures(
                nomRessourcePS, nomRessourceLecteur, codePorteurPS, factureACreer, modeSecur, zDonneesEntree, zDonneesEntree.length
                , zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    /**
     * Single-buffer form: the input bytes and their length go in, and the output pointer and size
     * come back.
     */
    public static synchronized StreamSV ssvChiffrerFacture(byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvChiffrerFacture>");
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_ChiffrerFacture(zDonneesEntree, zDonneesEntree.length
                , zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    /**
     * Signs the input bytes with the card named by nomRessourceVitale, and only that resource name
     * is logged.
     */
    public static synchronized StreamSV ssvSignerFactureVitale(String nomRessourceVitale, byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvSignerFactureVitale> with nomRessourceVitale={}", nomRessourceVitale);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_SignerFactureVitale(nomRessourceVitale, zDonneesEntree, zDonneesEntree.length
                , zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    /**
     * numSerie is forwarded as text together with the input bytes and their length. The result
     * comes back through the output holders.
     */
    public static synchronized StreamSV ssvCalculerHashFactureAssure(String numSerie, byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvCalculerHashFactureAssure> with numSerie={}", numSerie);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_CalculerHashFactureAssure(numSerie
                , zDonneesEntree, zDonneesEntree.length, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    /**
     * Same single-buffer shape as ssvChiffrerFacture, with no resource or text arguments.
     */
    public static synchronized StreamSV ssvAjouterSignatureAssureFacture(byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvAjouterSignatureAssureFacture>");
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_AjouterSignatureAssureFacture(zDonneesEntree, zDonneesEntree.length
                , zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    /**
     * noLogSituation is forwarded as a raw byte. A caller-side value of 200 therefore arrives here
     * as -56, with the same bit pattern.
     */
    public static synchronized StreamSV ssvSignerFactureCPS(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, byte noLogSituation,
                                                            byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvSignerFactureCPS> with nomRessourcePS={}, nomRessourceLecteur={}", nomRessourcePS, nomRessourceLecteur);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_SignerFactureCPS(nomRessourcePS, nomRessourceLecteur, codePorteurPS, noLogSituation,
                zDonneesEntree, zDonneesEntree.length, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV ssvFormaterLot(byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvFormaterLot>");
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        // The native call takes a list of zones, and this wrapper always sends exactly one zone
        // that holds the whole input. arrayPointers comes from FsvTools.getArrayPointerFromByte
        // applied to the one-element byte matrix, so index 0 of the pointer array and of
        // tailleZoneEntree describe the same zone. For example, 500 input bytes give a count of 1,
        // sizes {500} and one pointer.
        short nbZonesEntree = 1;
        byte[][] zoneEntree = {zDonneesEntree};
        long[] tailleZoneEntree = {zDonneesEntree.length};
        Pointer[] arrayPointers = FsvTools.getArrayPointerFromByte(zoneEntree);

        // Passed by reference with a starting value of 1. This wrapper does not read the value the
        // native side writes back.
        ShortByReference nbZonesSortie = new ShortByReference((short) 1);

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_FormaterLot(
                nbZonesEntree, arrayPointers, tailleZoneEntree, nbZonesSortie, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    /**
     * Uses the same one-zone packing as the overload above, preceded by the card resource
     * arguments; the log line marks it as deprecated.
     */
    public static synchronized StreamSV ssvFormaterLot(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvFormaterLot> (Deprecated) with nomRessourcePS={}, nomRessourceLecteur={}", nomRessourcePS, nomRessourceLecteur);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        short nbZonesEntree = 1;
        byte[][] zoneEntree = {zDonneesEntree};
        long[] tailleZoneEntree = {zDonneesEntree.length};
        Pointer[] arrayPointers = FsvTools.getArrayPointerFromByte(zoneEntree);

        ShortByReference nbZonesSortie = new ShortByReference((short) 1);

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_FormaterLot(nomRessourcePS, nomRessourceLecteur, codePorteurPS,
                nbZonesEntree, arrayPointers, tailleZoneEntree, nbZonesSortie, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV ssvSignerLotCPS(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, byte noLogSituation, byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvSignerLotCPS> with nomRessourcePS={}, nomRessourceLecteur={}", nomRessourcePS, nomRessourceLecteur);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        // Unlike ssvFormaterLot, a zone count of 1 is sent here, but the data goes as the raw
        // array plus its length instead of a pointer array.
        short nbZonesEntree = 1;
        ShortByReference nbZonesSortie = new ShortByReference((short) 1);

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_SignerLotCPS(nomRessourcePS, nomRessourceLecteur, codePorteurPS, noLogSituation,
                nbZonesEntree, zDonneesEntree, zDonneesEntree.length, nbZonesSortie, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    /**
     * Single-buffer form with no resource arguments: input bytes and length in, output holders
     * out.
     */
    public static synchronized StreamSV ssvFormaterFichier(byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvFormaterFichier>");
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_FormaterFichier(zDonneesEntree, zDonneesEntree.length,
                zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV ssvTraduireARL(byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvTraduireARL>");
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        // Reuses the one-zone packing from ssvFormaterLot but passes no output zone count.
        short nbZonesEntree = 1;
        byte[][] zoneEntree = {zDonneesEntree};
        long[] tailleZoneEntree = {zDonneesEntree.length};
        Pointer[] arrayPointers = FsvTools.getArrayPointerFromByte(zoneEntree);

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_TraduireARL(nbZonesEntree, arrayPointers,
                tailleZoneEntree, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    /**
     * Takes no input buffer. The reader resource and a version string go in, and the reply comes
     * back through the output holders.
     */
    public static synchronized StreamSV ssvIdentifierTLA(String nomRessourceLecteur, String numVersionCDC) {

        log.info("Calling FSV <ssvIdentifierTLA> with nomRessourceLecteur={}", nomRessourceLecteur);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        IntByReference tTailleDonneesSortie = new IntByReference(0);
        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_IdentifierTLA(nomRessourceLecteur, numVersionCDC,
                zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV ssvChargerDonneesTLA(String nomRessourceLecteur, byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvChargerDonneesTLA> with nomRessourceLecteur={}", nomRessourceLecteur);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        // Load call: one input zone goes in and only the native code comes back, paired with an
        // empty string.
        short nbZonesEntree = 1;
        byte[][] zoneEntree = {zDonneesEntree};
        long[] tailleZoneEntree = {zDonneesEntree.length};
        Pointer[] arrayPointers = FsvTools.getArrayPointerFromByte(zoneEntree);

        int cr = getFsvLibrary().getSsvInstance().SSV_ChargerDonneesTLA(nomRessourceLecteur, nbZonesEntree, arrayPointers,
                tailleZoneEntree);

        return new StreamSV(cr, "");
    }

    public static synchronized StreamSV ssvChargerFacturesPdt(String nomRessourceLecteur, String numFact, byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvChargerFacturesPdt> with nomRessourceLecteur={}, numFact={}", nomRessourceLecteur, numFact);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        // One-zone packing together with the reader resource and numFact. The output zone count
        // starts at 1 and is not read afterwards.
        short nbZonesEntree = 1;
        byte[][] zoneEntree = {zDonneesEntree};
        long[] tailleZoneEntree = {zDonneesEntree.length};
        Pointer[] arrayPointers = FsvTools.getArrayPointerFromByte(zoneEntree);

        ShortByReference nbZonesSortie = new ShortByReference((short) 1);

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_ChargerFacturesPdT(nomRessourceLecteur, numFact,
                nbZonesEntree, arrayPointers, tailleZoneEntree, nbZonesSortie, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV ssvDechargerFacturesPdt(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS
            , String numFact, byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvDechargerFacturesPdt> with nomRessourcePS={}, nomRessourceLecteur={}, numFact={}",
                nomRessourcePS, nomRessourceLecteur, numFact);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        // Same packing as ssvChargerFacturesPdt, preceded by the PS resource, reader resource and
        // codePorteurPS.
        short nbZonesEntree = 1;
        byte[][] zoneEntree = {zDonneesEntree};
        long[] tailleZoneEntree = {zDonneesEntree.length};
        Pointer[] arrayPointers = FsvTools.getArrayPointerFromByte(zoneEntree);

        ShortByReference nbZonesSortie = new ShortByReference((short) 1);

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_DechargerFacturesPdT(nomRessourcePS, nomRessourceLecteur, codePorteurPS,
                numFact, nbZonesEntree, arrayPointers, tailleZoneEntree, nbZonesSortie, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV ssvDechargerFseTLA(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, String numFact) {

        log.info("Calling FSV <ssvDechargerFseTLA> with nomRessourcePS={}, nomRessourceLecteur={}, numFact={}",
                nomRessourcePS, nomRessourceLecteur, numFact);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        // Takes no input data. This call and the two that follow share the same shape: card
        // resources and numFact go in, a buffer comes out, and the zone count passed by reference
        // is not read.
        ShortByReference nbZonesSortie = new ShortByReference((short) 1);

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_DechargerFSETLA(nomRessourcePS, nomRessourceLecteur, codePorteurPS,
                numFact, nbZonesSortie, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV ssvDechargerFseTLANC(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, String numFact) {

        log.info("Calling FSV <ssvDechargerFseTLANC> with nomRessourcePS={}, nomRessourceLecteur={}, numFact={}",
                nomRessourcePS, nomRessourceLecteur, numFact);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        // Same shape as ssvDechargerFseTLA, with only the native function differing.
        ShortByReference nbZonesSortie = new ShortByReference((short) 1);

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_DechargerFSETLANC(nomRessourcePS, nomRessourceLecteur, codePorteurPS,
                numFact, nbZonesSortie, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV ssvDechargerBeneficiaires(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, String numFact) {

        log.info("Calling FSV <ssvDechargerBeneficiaires> with nomRessourcePS={}, nomRessourceLecteur={}, numFact={}",
                nomRessourcePS, nomRessourceLecteur, numFact);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        // Same shape again, returning the buffer produced by SSV_DechargerBeneficiaires.
        ShortByReference nbZonesSortie = new ShortByReference((short) 1);

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        int cr = getFsvLibrary().getSsvInstance().SSV_DechargerBeneficiaires(nomRessourcePS, nomRessourceLecteur, codePorteurPS,
                numFact, nbZonesSortie, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV ssvEffacerTLA(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, String numFact,
                                                      String typeDonnee) {

        log.info("Calling FSV <ssvEffacerTLA> with nomRessourcePS={}, nomRessourceLecteur={}, numFact={}, typeDonnee={}",
                nomRessourcePS, nomRessourceLecteur, numFact, typeDonnee);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        // Erase call with the typeDonnee selector passed as text. Only the native code is
        // returned, together with an empty string.
        int cr = getFsvLibrary().getSsvInstance().SSV_EffacerTLA(nomRessourcePS, nomRessourceLecteur, codePorteurPS, numFact, typeDonnee);

        return new StreamSV(cr, "");
    }

    public static synchronized StreamSV ssvSecuriserFacture(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS,
                                                            byte noLogSituation, String numFact, byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvSecuriserFacture> with nomRessourcePS={}, nomRessourceLecteur={}, numFact={}",
                nomRessourcePS, nomRessourceLecteur, numFact);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        ShortByReference nbZonesSortie = new ShortByReference((short) 1);

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        // The input goes as array plus length, and noLogSituation and numFact are forwarded
        // unchanged. The result comes back through the two output holders.
        int cr = getFsvLibrary().getSsvInstance().SSV_SecuriserFacture(nomRessourcePS, nomRessourceLecteur, codePorteurPS,
                noLogSituation, numFact, zDonneesEntree, zDonneesEntree.length, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV ssvTraduireFSE(byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvTraduireFSE>");
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        IntByReference tTailleDonneesSortie = new IntByReference(0);

        PointerByReference zDonneesSortie = new PointerByReference();

        // Single-buffer translation call with no other arguments.
        int cr = getFsvLibrary().getSsvInstance().SSV_TraduireFSE(zDonneesEntree, zDonneesEntree.length, zDonneesSortie,
                tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV ssvLireDateLecteur(String nomRessourceLecteur) {

        log.info("Calling FSV <ssvLireDateLecteur> with nomRessourceLecteur={}", nomRessourceLecteur);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        //Buffer de sortie
        byte[] dateLecteur = new byte[12];

        // The native side writes into the fixed 12-byte buffer above, in place.
        int cr = getFsvLibrary().getSsvInstance().SSV_LireDateLecteur(nomRessourceLecteur, dateLecteur);

        // new String decodes all 12 bytes with the platform default charset. Any bytes the native
        // side left at zero therefore remain in the text part as NUL characters, and an error code
        // still comes with this text.
        return new StreamSV(cr, new String(dateLecteur));
    }

    public static synchronized StreamSV ssvMajDateLecteur(String nomRessourceLecteur, String dateHeure) {

        log.info("Calling FSV <ssvMajDateLecteur> with nomRessourceLecteur={}, dateHeure={}", nomRessourceLecteur, dateHeure);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        // The date and time text goes to the reader unchanged, and only the native code is
        // returned.
        int cr = getFsvLibrary().getSsvInstance().SSV_MajDateLecteur(nomRessourceLecteur, dateHeure);

        return new StreamSV(cr, "");
    }

    public static synchronized StreamSV ssvChargerAppli(String nomRessourceLecteur, byte[] zDonneesEntree) {

        log.info("Calling FSV <ssvChargerAppli> with nomRessourceLecteur={}", nomRessourceLecteur);
        //SSV n'est pas initialisée - ERREUR
        if (!initializeSSV) {
            return new StreamSV(SSV_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        // Same one-zone packing as ssvChargerDonneesTLA, and the result carries an empty text
        // part.
        short nbZonesEntree = 1;
        byte[][] zoneEntree = {zDonneesEntree};
        long[] tailleZoneEntree = {zDonneesEntree.length};
        Pointer[] arrayPointers = FsvTools.getArrayPointerFromByte(zoneEntree);

        int cr = getFsvLibrary().getSsvInstance().SSV_ChargerAppli(nomRessourceLecteur, nbZonesEntree, arrayPointers,
                tailleZoneEntree);

        return new StreamSV(cr, "");
    }

    public static synchronized StreamSV srtInitLib2(String pcRepSesamIni) {

        log.info("Calling FSV <srtInitLib2> with pcRepSesamIni={}", pcRepSesamIni);
        //SRT n'est pas initialisée - ERREUR
        if (!initializeSRT) {
            // SRT wrappers follow the SSV pattern but check initializeSRT and report
            // SRT_NOT_INITIALIZED_ERROR instead.
            return new StreamSV(SRT_NOT_INITIALIZED_ERROR, "");
        }

        // SRT functions return a short, which StreamSV reads as unsigned.
        short cr = getFsvLibrary().getSrtInstance().SRT_InitLIB2(pcRepSesamIni);

        return new StreamSV(cr, "");
    }

    public static synchronized StreamSV srtTermLib() {

        log.info("Calling FSV <srtTermLib>");
        //SRT n'est pas initialisée - ERREUR
        if (!initializeSRT) {
            return new StreamSV(SRT_NOT_INITIALIZED_ERROR, "");
        }

        // Terminates the SRT module without dropping the shared instance, like ssvTermLib does for
        // SSV.
        short cr = getFsvLibrary().getSrtInstance().SRT_TermLIB();

        return new StreamSV(cr, "");
    }

    public static synchronized StreamSV srtLireVersion() {

        log.info("Calling FSV <srtLireVersion>");
        //SRT n'est pas initialisée - ERREUR
        if (!initializeSRT) {
            return new StreamSV(SRT_NOT_INITIALIZED_ERROR, "");
        }

        // SRT and STS size holders are NativeLong, whose width follows the platform's C long. The
        // SSV calls use int holders instead.
        NativeLongByReference tTailleDonneesSortie = new NativeLongByReference(new NativeLong(0));

        PointerByReference zDonneesSortie = new PointerByReference();

        short cr = getFsvLibrary().getSrtInstance().SRT_LireVersion(zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV srtSauvegarderReferentiel(String commentaire) {

        log.info("Calling FSV <srtSauvegarderReferentiel> with commentaire={}", commentaire);
        //SRT n'est pas initialisée - ERREUR
        if (!initializeSRT) {
            return new StreamSV(SRT_NOT_INITIALIZED_ERROR, "");
        }

        // Only the comment text goes to the native side, and only the code comes back.
        short cr = getFsvLibrary().getSrtInstance().SRT_SauvegarderReferentiel(commentaire);

        return new StreamSV(cr, "");
    }

    public static synchronized StreamSV srtRechercherParMotCle(String motCle, long cadreRecherche) {

        log.info("Calling FSV <srtRechercherParMotCle> with motCle={}, cadreRecherche={}", motCle, cadreRecherche);
        //SRT n'est pas initialisée - ERREUR
        if (!initializeSRT) {
            return new StreamSV(SRT_NOT_INITIALIZED_ERROR, "");
        }

        NativeLongByReference tTailleDonneesSortie = new NativeLongByReference(new NativeLong(0));

        PointerByReference zDonneesSortie = new PointerByReference();

        // cadreRecherche is narrowed to int, so only its low 32 bits reach the native call. For
        // example, 4294967297L arrives as 1.
        short cr = getFsvLibrary().getSrtInstance().SRT_RechercherParMotCle(motCle, (int) cadreRecherche, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV srtRechercherParFiltre(String filtre) {

        log.info("Calling FSV <srtRechercherParFiltre> with filtre={}", filtre);
        //SRT n'est pas initialisée - ERREUR
        if (!initializeSRT) {
            return new StreamSV(SRT_NOT_INITIALIZED_ERROR, "");
        }

        NativeLongByReference tTailleDonneesSortie = new NativeLongByReference(new NativeLong(0));

        PointerByReference zDonneesSortie = new PointerByReference();

        // Same output holders as srtLireVersion, with the filter text passed unchanged.
        short cr = getFsvLibrary().getSrtInstance().SRT_RechercherParFiltre(filtre, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV srtConsulterDonnees(String identifiant, String dateReference, byte[] zDonneesEntree) {

        log.info("Calling FSV <srtConsulterDonnees> with identifiant={}, dateReference={}", identifiant, dateReference);
        //SRT n'est pas initialisée - ERREUR
        if (!initializeSRT) {
            return new StreamSV(SRT_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        NativeLongByReference tTailleDonneesSortie = new NativeLongByReference(new NativeLong(0));

        // The input size goes by value as a NativeLong built from the array length, which is 0
        // when the input was null.
        NativeLong tTailleDonneesEntree = new NativeLong(zDonneesEntree.length);

        PointerByReference zDonneesSortie = new PointerByReference();

        short cr = getFsvLibrary().getSrtInstance().
                SRT_ConsulterDonnee(identifiant, dateReference, zDonneesEntree, tTailleDonneesEntree, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV srtModifierDonnees(String identifiant, String dateEffet, byte[] zDonneesEntree) {

        log.info("Calling FSV <srtModifierDonnees> with identifiant={}, dateEffet={}", identifiant, dateEffet);
        //SRT n'est pas initialisée - ERREUR
        if (!initializeSRT) {
            return new StreamSV(SRT_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        NativeLong tTailleDonneesEntree = new NativeLong(zDonneesEntree.length);

        // Write call with no output buffer, so the text part of the result is empty.
        short cr = getFsvLibrary().getSrtInstance().
                SRT_ModifierDonnee(identifiant, dateEffet, zDonneesEntree, tTailleDonneesEntree);

        return new StreamSV(cr, "");
    }

    public static synchronized StreamSV srtAnnulerModification(String identifiant, byte[] zDonneesEntree) {

        log.info("Calling FSV <srtAnnulerModification> with identifiant={}", identifiant);
        //SRT n'est pas initialisée - ERREUR
        if (!initializeSRT) {
            return new StreamSV(SRT_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        NativeLong tTailleDonneesEntree = new NativeLong(zDonneesEntree.length);

        // Same shape as srtModifierDonnees, without a date argument.
        short cr = getFsvLibrary().getSrtInstance().
                SRT_AnnulerModification(identifiant, zDonneesEntree, tTailleDonneesEntree);

        return new StreamSV(cr, "");
    }

    public static synchronized StreamSV srtControlerDonnees(String identifiant, String dateReference, byte[] zDonneesEntree) {

        log.info("Calling FSV <srtControlerDonnees> with identifiant={}, dateReference={}", identifiant, dateReference);
        //SRT n'est pas initialisée - ERREUR
        if (!initializeSRT) {
            return new StreamSV(SRT_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        NativeLong tTailleDonneesEntree = new NativeLong(zDonneesEntree.length);

        // The native side writes its single result byte into this one-byte buffer.
        byte[] resultat = new byte[1];

        short cr = getFsvLibrary().getSrtInstance().
                SRT_ControlerDonnees(identifiant, dateReference, zDonneesEntree, tTailleDonneesEntree, resultat);

        // The result byte is returned as Base64 text. One byte always encodes to four characters;
        // for example, 0x01 becomes "AQ==".
        return new StreamSV(cr, Base64.getEncoder().encodeToString(resultat));
    }

    public static synchronized StreamSV srtAppliquerRegle(String identifiant, byte[] zDonneesEntree) {

        log.info("Calling FSV <srtAppliquerRegle> with identifiant={}", identifiant);
        //SRT n'est pas initialisée - ERREUR
        if (!initializeSRT) {
            return new StreamSV(SRT_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        NativeLong tTailleDonneesEntree = new NativeLong(zDonneesEntree.length);

        NativeLongByReference tTailleDonneesSortie = new NativeLongByReference(new NativeLong(0));

        PointerByReference zDonneesSortie = new PointerByReference();

        // Input goes by value with its NativeLong size, and output comes back through the two
        // holders.
        short cr = getFsvLibrary().getSrtInstance().
                SRT_AppliquerRegle(identifiant, zDonneesEntree, tTailleDonneesEntree, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV srtControleComplet(byte[] zDonneesEntree) {

        log.info("Calling FSV <srtControleComplet>");
        //SRT n'est pas initialisée - ERREUR
        if (!initializeSRT) {
            return new StreamSV(SRT_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        NativeLong tTailleDonneesEntree = new NativeLong(zDonneesEntree.length);

        NativeLongByReference tTailleDonneesSortie = new NativeLongByReference(new NativeLong(0));

        PointerByReference zDonneesSortie = new PointerByReference();

        // Same holders as srtAppliquerRegle, without an identifier.
        short cr = getFsvLibrary().getSrtInstance().
                SRT_ControleComplet(zDonneesEntree, tTailleDonneesEntree, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV stsInitLib2(String pcRepSesamIni) {

        log.info("Calling FSV <stsInitLib2> with pcRepSesamIni={}", pcRepSesamIni);
        //STS n'est pas initialisée - ERREUR
        if (!initializeSTS) {
            // STS wrappers check initializeSTS and report STS_NOT_INITIALIZED_ERROR, and otherwise
            // mirror the SRT ones.
            return new StreamSV(STS_NOT_INITIALIZED_ERROR, "");
        }

        // STS also returns a short, read as unsigned by StreamSV.
        short cr = getFsvLibrary().getStsInstance().STS_InitLIB2(pcRepSesamIni);

        return new StreamSV(cr, "");
    }

    public static synchronized StreamSV stsTermLib() {

        log.info("Calling FSV <stsTermLib>");
        //STS n'est pas initialisée - ERREUR
        if (!initializeSTS) {
            return new StreamSV(STS_NOT_INITIALIZED_ERROR, "");
        }

        // Terminates STS on the shared instance, which stays cached.
        short cr = getFsvLibrary().getStsInstance().STS_TermLIB();

        return new StreamSV(cr, "");
    }

    public static synchronized StreamSV stsLireVersion() {

        log.info("Calling FSV <stsLireVersion>");
        //STS n'est pas initialisée - ERREUR
        if (!initializeSTS) {
            return new StreamSV(STS_NOT_INITIALIZED_ERROR, "");
        }

        NativeLongByReference tTailleDonneesSortie = new NativeLongByReference(new NativeLong(0));

        PointerByReference zDonneesSortie = new PointerByReference();

        short cr = getFsvLibrary().getStsInstance().STS_LireVersion(zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV stsAssistance(char motifAppel, short porteeAppel, byte[] zDonneesEntree) {

        log.info("Calling FSV <stsAssistance> with motifAppel={}, porteeAppel={}", motifAppel, porteeAppel);
        //STS n'est pas initialisée - ERREUR
        if (!initializeSTS) {
            return new StreamSV(STS_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        NativeLong tTailleDonneesEntree = new NativeLong(zDonneesEntree.length);

        NativeLongByReference tTailleDonneesSortie = new NativeLongByReference(new NativeLong(0));

        PointerByReference zDonneesSortie = new PointerByReference();

        // motifAppel and porteeAppel are logged and forwarded unchanged, together with the input
        // bytes and their NativeLong size.
        short cr = getFsvLibrary().getStsInstance().
                STS_Assistance(motifAppel, porteeAppel, zDonneesEntree, tTailleDonneesEntree, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    public static synchronized StreamSV stsTarification(char motifAppel, byte[] zDonneesEntree) {

        log.info("Calling FSV <stsTarification> with motifAppel={}", motifAppel);
        //STS n'est pas initialisée - ERREUR
        if (!initializeSTS) {
            return new StreamSV(STS_NOT_INITIALIZED_ERROR, "");
        }

        if (zDonneesEntree == null) {
            zDonneesEntree = new byte[0];
        }

        NativeLong tTailleDonneesEntree = new NativeLong(zDonneesEntree.length);

        NativeLongByReference tTailleDonneesSortie = new NativeLongByReference(new NativeLong(0));

        PointerByReference zDonneesSortie = new PointerByReference();

        // Same holders as stsAssistance, without the porteeAppel argument.
        short cr = getFsvLibrary().getStsInstance().
                STS_Tarification(motifAppel, zDonneesEntree, tTailleDonneesEntree, zDonneesSortie, tTailleDonneesSortie);

        return new StreamSV(cr, tTailleDonneesSortie, zDonneesSortie);
    }

    //MICA
    public static synchronized StreamSV micaInit() {

        log.info("Calling MICA <micaInit>");
        // MICA n'est pas chargée - ERREUR
        FsvLibrary.MicaLibrary micaInstance = getFsvLibrary().getMicaInstance();
        // MICA has no module flag: availability depends only on getMicaInstance returning
        // non-null, and getFsvLibrary may build the library first. When MICA is absent, -1 and a
        // message are returned instead of a native code.
        if (micaInstance != null) {
            int cr = micaInstance.MICA_Init(null);
            return new StreamSV(cr, "");
        }
        return new StreamSV(-1, "MICA library not loaded");
    }

    public static synchronized StreamSV micaTerminer() {

        log.info("Calling MICA <micaTerminer>");
        // MICA n'est pas chargée - ERREUR
        FsvLibrary.MicaLibrary micaInstance = getFsvLibrary().getMicaInstance();
        if (micaInstance != null) {
            // Only the code of MICA_Terminer is returned, and the shared instance stays cached.
            int cr = micaInstance.MICA_Terminer();
            return new StreamSV(cr, "");
        }
        return new StreamSV(-1, "MICA library not loaded");
    }

    public static synchronized StreamSV micaLireVersion() {

        log.info("Calling MICA <micaLireVersion>");

        FsvLibrary.MicaLibrary micaInstance = getFsvLibrary().getMicaInstance();
        if (micaInstance != null) {
            // The buffer is sized by FsvLibrary.MICA_VERSION_LENGTH. MICA_Init is called first and
            // its code is discarded, so the result carries only the code of MICA_LireVersion, and
            // the whole buffer is decoded as text.
            byte[] versionMica = new byte[FsvLibrary.MICA_VERSION_LENGTH];
            //Initialisation de la MICA
            micaInstance.MICA_Init(null);
            //Lire la version de la MICA
            int cr = micaInstance.MICA_LireVersion(versionMica);
            return new StreamSV(cr, new String(versionMica));
        }
        return new StreamSV(-1, "MICA library not loaded");
    }

    public static synchronized StreamSV micaControlePresenceCarteVitale(String nomRessourceVitale, String numSerie) {

        log.info("Calling MICA <micaControlePresenceCarteVitale> with numSerie={}", numSerie);

        FsvLibrary.MicaLibrary micaInstance = getFsvLibrary().getMicaInstance();
        if (micaInstance != null) {
            // Both buffers start zeroed at their FsvLibrary lengths. A non-empty numSerie replaces
            // the serial buffer with its default-charset bytes, whose length is that of the string
            // rather than MICA_NUM_SERIE_LENGTH; a null or empty numSerie keeps the zeroed buffer.
            byte[] numSerieBytes = new byte[FsvLibrary.MICA_NUM_SERIE_LENGTH];
            byte[] etatCarte = new byte[FsvLibrary.MICA_ETAT_CARTE_LENGTH];
            if (numSerie != null && !numSerie.isEmpty()) {
                numSerieBytes = numSerie.getBytes();
            }

            //Initialisation de la MICA
            micaInstance.MICA_Init(null);
            //Contrôle de la présence de la carte Vitale
            int cr = micaInstance.MICA_ControlePresenceCarteVitale(nomRessourceVitale, numSerieBytes, etatCarte);

            // Built after the native call, so it holds the serial buffer as it stands then,
            // decoded whole, and the first byte of etatCarte as the card state. The result text is
            // its JSON form, and the code of the earlier MICA_Init is discarded.
            MicaControleCarte micaControleCarte = new MicaControleCarte(new String(numSerieBytes), etatCarte[0]);

            return new StreamSV(cr, micaControleCarte.toJson());
        }

        return new StreamSV(-1, "MICA library not loaded");
    }

}
