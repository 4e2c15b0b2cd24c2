package fr.pelneno.fse.tools.fsv.library;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import java.io.File;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FsvLibrary {
	public static final String SOCLE_1_40_14 = "1.40.14";
	private final String defaultSocle = SOCLE_1_40_14;
	private String socle = null;
	private String fsvPath = null;
	private String sesamIniPath = null;

	// Librairies d'accès aux modules FSV
	private static File ssvFileLibrary = null;
	/**
	 * Static and shared by every instance: each constructor call overwrites them, and the library
	 * interfaces read them only when first loaded.
	 */
	private static File srtFileLibrary = null;
	private static File stsFileLibrary = null;
	private static File micaFileLibrary = null;

	// Méthodes d'accès (Singleton) aux modules FSV
	private final SsvLibrary ssv;
	private final SrtLibrary srt;
	private final StsLibrary sts;

	// Méthode d'accès (Singleton) au module MICA
	public MicaLibrary mica = null;

	// Constantes d'accès au module MICA : tailles de buffer à allouer
	/**
	 * Taille du numéro de série de la carte (20 caractères)
	 */
	public static final int MICA_NUM_SERIE_LENGTH = 20;
	/**
	 * Taille de la version du module (8 caractères)
	 */
	public static final int MICA_VERSION_LENGTH = 8;
	/**
	 * Taille de l'état de la carte (1 caractère)
	 */
	public static final int MICA_ETAT_CARTE_LENGTH = 1;

	protected SsvLibrary getSsvInstance() {
		return ssv;
	}

	protected SrtLibrary getSrtInstance() {
		return srt;
	}

	protected StsLibrary getStsInstance() {
		return sts;
	}

	protected MicaLibrary getMicaInstance() {
		return mica;
	}

	protected String getSocle() {
		return socle;
	}

	protected String getFsvPath() {
		return fsvPath;
	}

	protected String getSesamIniPath() {
		return sesamIniPath;
	}

	/**
	 * Loads all three FSV modules with socle 1.40.14, then initializes and closes them once.
	 */
	public static void main(String[] args) {
		FsvLibrary fsv = new FsvLibrary(SOCLE_1_40_14);
		fsv.initLib();
		fsv.termLib();
	}

	public FsvLibrary(String socleAPI) {
		this(socleAPI, true, true, true);
	}

	/**
	 * Each flag decides whether that module is loaded; a false flag leaves the field null, and
	 * initLib and termLib then skip the module.
	 */
	public FsvLibrary(String socleAPI, boolean initializeSSV, boolean initializeSRT, boolean initializeSTS) {
		// A null or empty socleAPI falls back to FsvTools.getSocle with 1.40.14 as its default.
		socle = socleAPI != null && !socleAPI.isEmpty() ? socleAPI : FsvTools.getSocle(defaultSocle);
		fsvPath = FsvTools.getFsvPath(socle);
		sesamIniPath = FsvTools.getSesamIni(socle);
		// These paths must be assigned before the INSTANCE references below, since loading each
		// interface reads them.
		ssvFileLibrary = FsvTools.getSsvFileLibrary(fsvPath);
		srtFileLibrary = FsvTools.getSrtFileLibrary(fsvPath);
		stsFileLibrary = FsvTools.getStsFileLibrary(fsvPath);
		micaFileLibrary = FsvTools.getMicaFileLibrary();
		
		log.info("FsvLibrary initializer with socle={}, fsvPath={}, sesamIniPath={}, ssvFileLibrary={}, srtFileLibrary={}, stsFileLibrary={}, micaFileLibrary={}",
				socle, fsvPath, sesamIniPath, ssvFileLibrary, srtFileLibrary, stsFileLibrary, micaFileLibrary);

		// Runs before any native call, so the modules are only used once FsvTools has applied the
		// sesam.ini path for this socle.
		FsvTools.forceSesamIniConfigurationPath(socle, sesamIniPath);
		FsvTools.deleteCommonFolder(true);

		// Modules FSV
		ssv = initializeSSV ? SsvLibrary.INSTANCE : null;
		srt = initializeSRT ? SrtLibrary.INSTANCE : null;
		sts = initializeSTS ? StsLibrary.INSTANCE : null;

		// Module MICA, chargé uniquement si la librairie est présente
		if (micaFileLibrary != null && micaFileLibrary.exists()) {
			// mica stays null when the file is missing, so micaInitLib and micaTermLib then throw
			// NullPointerException; check getMicaInstance() first.
			mica = MicaLibrary.INSTANCE;
		}
	}

	/*
	 * **************************************************************
	 *                          MICA
	 * **************************************************************
	 */

	public void micaInitLib() {
		// The init result is only logged, never checked, so a failed init does not stop later MICA
		// calls.
		int crMica = mica.MICA_Init(null);
		log.info("MicaLibrary initialization result with MICA={}", crMica);
	}

	public void micaTermLib() {
		int crMica = mica.MICA_Terminer();
		log.info("MicaLibrary closing result with MICA={}", crMica);
	}

	/**
	 * Initialise les librairies SSV, SRT et STS ; les codes retour par défaut
	 * sont utilisés pour les modules non chargés.
	 */
	public void initLib() {
		try {
			// A module left out in the constructor is not called; its fixed code is logged in
			// place of a result.
			int crSSV = ssv != null ? ssv.SSV_InitLIB2(sesamIniPath) : FsvWrapper.SSV_NOT_INITIALIZED_ERROR;
			// SRT and STS return a short; masking with 0xffff logs it as unsigned, e.g. short
			// -2560 becomes 62976 (0xF600) instead of a negative value. SSV already returns an int
			// and is not masked.
			int crSRT = srt != null ? (srt.SRT_InitLIB2(sesamIniPath) & 0xffff) : FsvWrapper.SRT_NOT_INITIALIZED_ERROR;
			int crSTS = sts != null ? (sts.STS_InitLIB2(sesamIniPath) & 0xffff) : FsvWrapper.STS_NOT_INITIALIZED_ERROR;
			log.info("FsvLibrary initialization result with SSV={}, SRT={}, STS={}", crSSV, crSRT, crSTS);
		} catch (UnsatisfiedLinkError e) {
			log.error("FsvLibrary initialization error - Library not found or incompatible architecture - ", e);
			// Every failure path ends the JVM with exit status 1.
			System.exit(1);
		} catch (Error e) {
			log.error("FsvLibrary initialization error - Native library error - ", e);
			// Only this branch calls createDeleteFile before exiting.
			FsvTools.createDeleteFile();
			System.exit(1);
		} catch (Throwable t) {
			log.error("FsvLibrary initialization error - Native library error - ", t);
			System.exit(1);
		}
	}

	/**
	 * Results are only logged; nothing here checks them or resets the fields, so the instances
	 * remain usable objects afterwards.
	 */
	public void termLib() {
		// Modules that were not loaded are logged as 0 on close; SRT and STS are masked to
		// unsigned 16 bits as in initLib.
		int crSSV = ssv != null ? ssv.SSV_TermLIB() : 0x0;
		int crSRT = srt != null ? (srt.SRT_TermLIB() & 0xffff) : 0x0;
		int crSTS = sts != null ? (sts.STS_TermLIB() & 0xffff) : 0x0;
		log.info("FsvLibrary closing result with SSV={}, SRT={}, STS={}", crSSV, crSRT, crSTS);
	}

	/*
	 * MODULE FONCTIONNEL : MICA
 	 */
	public interface MicaLibrary extends Library {
		/**
		 * Static fields are set when the interface is first used and read micaFileLibrary at that
		 * moment, so the constructor must have set it, and only checks that the file exists,
		 * before INSTANCE is touched.
		 */
		MicaLibrary INSTANCE = Native.load(micaFileLibrary.getAbsolutePath(), MicaLibrary.class);

		/**
		 * Initialise le module MICA.
		 */
		int MICA_Init(Pointer[] pointers);

		/**
		 * Termine le module MICA.
		 */
		int MICA_Terminer();

		/**
		 * Lit la version du module MICA dans le buffer fourni.
		 */
		int MICA_LireVersion(byte[] version);

		/**
		 * Contrôle la présence d'une carte Vitale.
		 */
		int MICA_ControlePresenceCarteVitale(String nomRessourceVitale, byte[] numSerie, byte[] etatCarte);
	}

	/*
	 * **************************************************************
	 *                          FSV
	 * **************************************************************
	 */
	/*
	 * MODULE FONCTIONNEL : SSV
	 */
	public interface SsvLibrary extends Library {
		/**
		 * Loaded once per JVM from whatever ssvFileLibrary holds on first access; a later
		 * FsvLibrary with another socle rewrites the path field but keeps this already loaded
		 * instance.
		 */
		SsvLibrary INSTANCE = Native.load(ssvFileLibrary.getAbsolutePath(), SsvLibrary.class);

		// SSV - Initialiser la librairie
		int SSV_InitLIB2(String pcRepSesamIni);

		// SSV - Libération de l'accès et des ressources du module
		int SSV_TermLIB();

		// SSV - Lire la configuration
		int SSV_LireConfig(PointerByReference buffer, IntByReference bufferSize);

		// SSV - Lire la date du lecteur
		int SSV_LireDateLecteur(String nomRessourceLecteur, byte[] dateLecteur);

		// SSV - Mettre à jour la date du lecteur
		int SSV_MajDateLecteur(String nomRessourceLecteur, String dateHeure);

		// SSV - Charger une application
		int SSV_ChargerAppli(String nomRessourceLecteur, short count, Pointer[] inputBuffers, long[] inputSizes);

		// SSV - Lire la carte PS
		int SSV_LireCartePS(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, PointerByReference buffer, IntByReference bufferSize);

		// SSV - Lire les droits Vitale
		int SSV_LireDroitsVitale(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, String dateConsultation, PointerByReference buffer, IntByReference bufferSize);

		/*
		 * SSV - Formater des factures
		 */
		int SSV_FormaterFactures(byte factureACreer, byte modeSecur, byte typeFlux, byte[] input, long inputSize, PointerByReference buffer, IntByReference bufferSize);

		/*
		 * SSV - Chiffrer une facture
		 */
		int SSV_ChiffrerFacture(byte[] input, long inputSize, PointerByReference buffer, IntByReference bufferSize);

		/*
		 * SSV - Signer une facture Vitale
		 */
		int SSV_SignerFactureVitale(String nomRessourceVitale, byte[] input, long inputSize, PointerByReference buffer, IntByReference bufferSize);

		/*
		 * SSV - Calculer le hash de la facture assuré
		 */
		int SSV_CalculerHashFactureAssure(String numSerie, byte[] input, long inputSize, PointerByReference buffer, IntByReference bufferSize);

		/*
		 * SSV - Ajouter la signature assuré à une facture
		 */
		int SSV_AjouterSignatureAssureFacture(byte[] input, long inputSize, PointerByReference buffer, IntByReference bufferSize);

		/*
		 * SSV - Signer une facture avec la CPS
		 */
		int SSV_SignerFactureCPS(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, byte noLogSituation, byte[] input, long inputSize, PointerByReference buffer, IntByReference bufferSize);

		// SSV - Formater un lot
		int SSV_FormaterLot(short count, Pointer[] inputBuffers, long[] inputSizes, ShortByReference outputCount, PointerByReference buffer, IntByReference bufferSize);

		// SSV - Signer un lot avec la CPS
		int SSV_SignerLotCPS(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, byte noLogSituation, short count, byte[] input, long inputSize, ShortByReference outputCount, PointerByReference buffer, IntByReference bufferSize);

		// SSV - Formater un fichier
		int SSV_FormaterFichier(byte[] input, long inputSize, PointerByReference buffer, IntByReference bufferSize);

		// SSV - Traduire un ARL
		int SSV_TraduireARL(short count, Pointer[] inputBuffers, long[] inputSizes, PointerByReference buffer, IntByReference bufferSize);

		/*
		 * SSV - Formater des factures
		 */
		int SSV_FormaterFactures(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, byte factureACreer, byte modeSecur, byte[] input, long inputSize, PointerByReference buffer, IntByReference bufferSize);

		// SSV - Formater un lot
		int SSV_FormaterLot(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, short count, Pointer[] inputBuffers, long[] inputSizes, ShortByReference outputCount, PointerByReference buffer, IntByReference bufferSize);

		// SSV - Identifier le TLA
		int SSV_IdentifierTLA(String nomRessourceLecteur, String numVersionCDC, PointerByReference buffer, IntByReference bufferSize);

		/*
		 * SSV - Charger des données dans le TLA
		 */
		int SSV_ChargerDonneesTLA(String nomRessourceLecteur, short count, Pointer[] inputBuffers, long[] inputSizes);

		// SSV - Charger des factures PdT
		int SSV_ChargerFacturesPdT(String nomRessourceLecteur, String numFact, short count, Pointer[] inputBuffers, long[] inputSizes, ShortByReference outputCount, PointerByReference buffer, IntByReference bufferSize);

		// SSV - Décharger des factures PdT
		int SSV_DechargerFacturesPdT(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, String numFact, short count, Pointer[] inputBuffers, long[] inputSizes, ShortByReference outputCount,
				PointerByReference buffer, IntByReference bufferSize);

		// SSV - Décharger les FSE d'un TLA
		int SSV_DechargerFSETLA(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, String numFact, ShortByReference outputCount, PointerByReference buffer, IntByReference bufferSize);

		// SSV - Décharger les FSE NC d'un TLA
		int SSV_DechargerFSETLANC(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, String numFact, ShortByReference outputCount, PointerByReference buffer,
				IntByReference bufferSize);

		/*
		 * SSV - Décharger les bénéficiaires d'un TLA
		 */
		int SSV_DechargerBeneficiaires(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, String numFact, ShortByReference outputCount, PointerByReference buffer,
				IntByReference bufferSize);

		/*
		 * SSV - Effacer un TLA
		 */
		int SSV_EffacerTLA(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, String numFact, String typeDonnee);

		/*
		 * SSV - Sécuriser une facture
		 */
		int SSV_SecuriserFacture(String nomRessourcePS, String nomRessourceLecteur, String codePorteurPS, byte noLogSituation, String numFact, byte[] input, long inputSize, PointerByReference buffer, IntByReference bufferSize);

		// SSV - Traduire une FSE
		int SSV_TraduireFSE(byte[] input, long inputSize, PointerByReference buffer, IntByReference bufferSize);

	}

	/*
	 * MODULE FONCTIONNEL : SRT
	 */
	public interface SrtLibrary extends Library {
		/**
		 * Same rule as SSV: the path is read once, on first access, and srtFileLibrary must
		 * already be set by the constructor.
		 */
		SrtLibrary INSTANCE = Native.load(srtFileLibrary.getAbsolutePath(), SrtLibrary.class);

		// SRT - Initialiser la librairie
		short SRT_InitLIB2(String pcRepSesamIni);

		// SRT - Libérer les ressources de SRT
		short SRT_TermLIB();

		// SRT - Lire la version du référentiel
		short SRT_LireVersion(PointerByReference buffer, NativeLongByReference bufferSize);

		/*
		 * SRT - Sauvegarder un référentiel
		 */
		short SRT_SauvegarderReferentiel(String commentaire);

		// SRT - Rechercher par mot clé
		short SRT_RechercherParMotCle(String motCle, int cadreRecherche, PointerByReference buffer, NativeLongByReference bufferSize);

		// SRT - Rechercher par filtre
		short SRT_RechercherParFiltre(String filtre, PointerByReference buffer, NativeLongByReference bufferSize);

		// SRT - Consulter une donnée
		short SRT_ConsulterDonnee(String identifiant, String dateReference, byte[] input, NativeLong inputSize, PointerByReference buffer, NativeLongByReference bufferSize);

		// SRT - Modifier une donnée
		short SRT_ModifierDonnee(String identifiant, String dateEffet, byte[] input, NativeLong inputSize);

		// SRT - Annuler une modification
		short SRT_AnnulerModification(String identifiant, byte[] input, NativeLong inputSize);

		// SRT - Contrôler les données
		short SRT_ControlerDonnees(String identifiant, String dateReference, byte[] input, NativeLong inputSize, byte[] resultat);

		// SRT - Appliquer une règle
		short SRT_AppliquerRegle(String identifiant, byte[] input, NativeLong inputSize, PointerByReference buffer, NativeLongByReference bufferSize);

		// SRT - Contrôle complet
		short SRT_ControleComplet(byte[] input, NativeLong inputSize, PointerByReference buffer, NativeLongByReference bufferSize);

	}

	/*
	 * MODULE FONCTIONNEL : STS
	 */
	public interface StsLibrary extends Library {
		/**
		 * Same rule as SSV: the path is read once, on first access, and stsFileLibrary must
		 * already be set by the constructor.
		 */
		StsLibrary INSTANCE = Native.load(stsFileLibrary.getAbsolutePath(), StsLibrary.class);

		// STS - Initialiser la librairie
		short STS_InitLIB2(String pcRepSesamIni);

		// STS - Libérer les ressources de STS
		short STS_TermLIB();

		// STS - Lire la version
		short STS_LireVersion(PointerByReference buffer, NativeLongByReference bufferSize);

		// STS - Assistance
		short STS_Assistance(char motifAppel, short porteeAppel, byte[] input, NativeLong inputSize, PointerByReference buffer, NativeLongByReference bufferSize);

		// STS - Tarification
		short STS_Tarification(char motifAppel, byte[] input, NativeLong inputSize, PointerByReference buffer, NativeLongByReference bufferSize);

	}

}
