package fr.pelneno.fse.tools.fsv.library;

import com.sun.jna.Memory;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import fr.pelneno.fse.tools.ini.IniTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;

/**
 * Utility methods to connect to Sesam Vitale
 */
@Slf4j
public class FsvTools {
    
    /**
     * Name of the marker file that createDeleteFile writes and deleteCommonFolder looks for inside
     * the public santesocial folder.
     */
    private static final String DELETE_FILE = "delete"; 

    /**
     * Get the file reference to the MICA library for the current OS
     *
     * @return a reference to the file
     */
    public static File getMicaFileLibrary() {
        // Stays null when the santesocial folder is absent on Windows or Linux, or when the OS is
        // none of the three handled. Callers must check for null.
        File lib = null;
        // os.arch describes the JVM, not the machine, so a 32-bit JVM on 64-bit Windows takes the
        // 32-bit branch and gets mica.dll.
        boolean is64bit = System.getProperty("os.arch").contains("64");
        String santeSocialPathValue = FsvTools.getSanteSocialPath();

        if (is64bit) {
            // For 64 bits OS Jar
            if (Platform.isWindows() && (santeSocialPathValue != null)) {
                lib = new File(
                        santeSocialPathValue + System.getProperty("file.separator") + "mica" + System.getProperty("file.separator") + "mica64.dll");
            } else
            // For Mac Jar
            if (Platform.isMac()) {
                // The macOS path is fixed. It does not depend on the santesocial folder and is the
                // same for both architectures.
                lib = new File("/usr/local/lib/libmica.dylib");
            } else
            // For Linux Jar
            if (Platform.isLinux() && (santeSocialPathValue != null)) {
                // Linux uses an upper-case "MICA" folder, while Windows uses "mica".
                lib = new File(santeSocialPathValue + "/MICA/lib/libmica64.so");
            }
        } else {
            // For 32 bits OS Jar
            if (Platform.isWindows() && (santeSocialPathValue != null)) {
                
                lib = new File(
                        santeSocialPathValue + System.getProperty("file.separator") + "mica" + System.getProperty("file.separator") + "mica.dll");
            } else
            // For Mac Jar
            if (Platform.isMac()) {
                lib = new File("/usr/local/lib/libmica.dylib");
            } else
            // For Linux Jar
            if (Platform.isLinux() && (santeSocialPathValue != null)) {
                lib = new File(santeSocialPathValue + "/MICA/lib/libmica.so");
            }
        }
        return lib;
    }

    /**
     * Get the file reference to the SSV library for the current OS
     *
     * @param fsvPathValue path of the FSV software
     * @return a reference to the file
     */
    public static File getSsvFileLibrary(String fsvPathValue) {
        // Null when the OS is none of the three handled. The file is not checked for existence.
        File lib = null;
        boolean is64bit = System.getProperty("os.arch").contains("64");

        if (is64bit) {
            if (Platform.isWindows()) {
                lib = new File(fsvPathValue + System.getProperty("file.separator") + "lib" + System.getProperty("file.separator") + "ssvw64.dll");
            } else
            if (Platform.isMac()) {
                // macOS uses one framework binary for both architectures.
                lib = new File(fsvPathValue + "/lib/ssvosx.framework/ssvosx");
            } else
            if (Platform.isLinux()) {
                lib = new File(fsvPathValue + "/lib/libssvlux64.so");
            }
        } else {
            if (Platform.isWindows()) {
                lib = new File(fsvPathValue + System.getProperty("file.separator") + "lib" + System.getProperty("file.separator") + "ssvw32.dll");
            } else
            if (Platform.isMac()) {
                lib = new File(fsvPathValue + "/lib/ssvosx.framework/ssvosx");
            } else
            if (Platform.isLinux()) {
                lib = new File(fsvPathValue + "/lib/libssvlux.so");
            }
        }
        return lib;
    }

    /**
     * Get the file reference to the SRT library for the current OS
     *
     * @param fsvPathValue path of the FSV software
     * @return a reference to the file
     */
    public static File getSrtFileLibrary(String fsvPathValue) {
        // Same selection rules as getSsvFileLibrary: null on other OSes, and no existence check.
        File lib = null;
        boolean is64bit = System.getProperty("os.arch").contains("64");

        if (is64bit) {
            if (Platform.isWindows()) {
                lib = new File(fsvPathValue + System.getProperty("file.separator") + "lib" + System.getProperty("file.separator") + "srtw64.dll");
            } else
            if (Platform.isMac()) {
                lib = new File(fsvPathValue + "/lib/srtosx.framework/srtosx");
            } else
            if (Platform.isLinux()) {
                lib = new File(fsvPathValue + "/lib/libsrtlux64.so");
            }
        } else {
            if (Platform.isWindows()) {
                lib = new File(fsvPathValue + System.getProperty("file.separator") + "lib" + System.getProperty("file.separator") + "srtw32.dll");
            } else
            if (Platform.isMac()) {
                lib = new File(fsvPathValue + "/lib/srtosx.framework/srtosx");
            } else
            if (Platform.isLinux()) {
                lib = new File(fsvPathValue + "/lib/libsrtlux.so");
            }
        }
        return lib;
    }

    /**
     * Get the file reference to the STS library for the current OS
     *
     * @param fsvPathValue path of the FSV software
     * @return a reference to the file
     */
    public static File getStsFileLibrary(String fsvPathValue) {
        // Same selection rules as getSsvFileLibrary: null on other OSes, and no existence check.
        File lib = null;
        boolean is64bit = System.getProperty("os.arch").contains("64");

        if (is64bit) {
            if (Platform.isWindows()) {
                lib = new File(fsvPathValue + System.getProperty("file.separator") + "lib" + System.getProperty("file.separator") + "stsw64.dll");
            } else
            if (Platform.isMac()) {
                lib = new File(fsvPathValue + "/lib/stsosx.framework/stsosx");
            } else
            if (Platform.isLinux()) {
                lib = new File(fsvPathValue + "/lib/libstslux64.so");
            }
        } else {
            if (Platform.isWindows()) {
                lib = new File(fsvPathValue + System.getProperty("file.separator") + "lib" + System.getProperty("file.separator") + "stsw32.dll");
            } else
            if (Platform.isMac()) {
                lib = new File(fsvPathValue + "/lib/stsosx.framework/stsosx");
            } else
            if (Platform.isLinux()) {
                lib = new File(fsvPathValue + "/lib/libstslux.so");
            }
        }
        return lib;
    }

    /**
     * Return the file path of the sesam.ini configuration file from the socle for the current OS
     *
     * @param socle the socle
     * @return the file path of the sesam.ini configuration file
     */
    public static String getSesamIni(String socle) {
        String pathValue = null;

        if (Platform.isWindows()) {
            // Only the major number is kept, so "10.0" gives 10 and "5.1" gives 5. Version 6 and
            // above keep shared data directly under ALLUSERSPROFILE; older versions use its
            // "Application Data" subfolder.
            int osMajorVersion = Integer.parseInt(System.getProperty("os.version").split( "\\.")[0]);
            String programData = null;
            if (osMajorVersion >= 6) {
                programData = System.getenv( "ALLUSERSPROFILE");
                if (programData==null) {
                    programData = "C:\\ProgramData";
                }
            } else {
                programData = System.getenv( "ALLUSERSPROFILE") + "\\Application Data";
            }
            pathValue = programData + "\\santesocial\\fsv\\" + socle + "\\conf\\sesam.ini";
        } else if (Platform.isMac()) {
            pathValue = "/Library/Preferences/santesocial/fsv/" + socle + "/conf/sesam.ini";
        } else if (Platform.isLinux()) {
            pathValue = "/etc/opt/santesocial/fsv/" + socle + "/conf/sesam.ini";
        }

        // A path to a missing file is returned as null, so callers only need a null test.
        File apiPathFile = new File(pathValue);
        if (!apiPathFile.exists()) {
            pathValue = null;
        }
        return pathValue;
    }

    /**
     * Return the file path of the santesocial folder for the current OS
     *
     * @return the file path of the santesocial folder
     */
    public static String getSanteSocialPath() {
        String pathValue = null;

        if (Platform.isWindows()) {
            // A 64-bit JVM uses ProgramFiles. A 32-bit JVM prefers ProgramFiles(x86) and falls
            // back to ProgramFiles when that variable is absent, as on 32-bit Windows.
            boolean is64bit = System.getProperty("os.arch").contains("64");
            String programFiles = System.getenv("ProgramFiles(x86)");
            if (is64bit || (programFiles == null)) {
                programFiles = System.getenv("ProgramFiles");
            }
            // Last resort when neither variable is set.
            if (programFiles == null) {
                programFiles = "C:\\Program Files";
            }

            pathValue = programFiles + "\\santesocial";

        } else if (Platform.isMac()) {
            pathValue = "/Library/Application Support/santesocial";
        } else if (Platform.isLinux()) {
            pathValue = "/opt/santesocial";
        }

        File apiPathFile = new File(pathValue);
        if (!apiPathFile.exists()) {
            pathValue = null;
        }
        return pathValue;
    }

    /**
     * Return the file path of the fsv folder for the current OS
     *
     * @param socle the socle
     * @return the file path of the FSV software
     */
    public static String getFsvPath(String socle) {
        // Null when either the santesocial folder or the socle subfolder does not exist.
        String pathValue = FsvTools.getSanteSocialPath();
        if (pathValue != null) {
            if (Platform.isWindows()) {
                pathValue = pathValue + "\\fsv\\" + socle;
            } else if (Platform.isMac()) {
                pathValue = pathValue + "/fsv/" + socle;
            } else if (Platform.isLinux()) {
                pathValue = pathValue + "/fsv/" + socle;
            }

            File apiPathFile = new File(pathValue);
            if (!apiPathFile.exists()) {
                pathValue = null;
            }
        }
        return pathValue;
    }

    /**
     * Return the defined socle name
     * 
     * @param defaultSocle Default socle name to use if no socle has been retrieve
     * @return the socle name read from socle.properties, or the default one
     */
    public static String getSocle(String defaultSocle) {
        // This is a relative name, so it is resolved against the process working directory.
        String propSocleFileName = "socle.properties";
        
        boolean soclePropError = false;
        String socleSesamVitale="";
        
        FileInputStream fis = null;
        
        try {
      
            Properties prop = new Properties();
            fis = new FileInputStream( new File(propSocleFileName));

            // load a properties file
            prop.load(fis);
                  
            // The stream is closed right after loading so the file is no longer open when it may
            // be deleted below.
            if (fis!=null)
            {
                try
                {                    
                fis.close();
                fis=null;
                }
                catch (Exception e)
                {
                    
                }
            }
            
            // A missing "socle" key makes trim throw. That lands in the catch below, which selects
            // the default.
            socleSesamVitale = prop.getProperty("socle").trim();

            if (socleSesamVitale == null) {
                
                socleSesamVitale = defaultSocle;
                soclePropError = true;
            } else if ( socleSesamVitale.length() < 3) {
                socleSesamVitale = defaultSocle;
                soclePropError = true;
            }
             
        } catch (Exception e) {
            
            socleSesamVitale = defaultSocle;
            soclePropError = true;
            
            if (fis!=null)
            {
                try
                {                    
                fis.close();
                fis=null;
                }
                catch (Exception e1)
                {
                    
                }
            }
            
        }
        
        // This branch is also taken when the file does not exist, in which case nothing is
        // deleted. The default is returned whether or not deletion succeeds.
        if( soclePropError)
        {
            
            // Remove the invalid properties file, or schedule its removal if it cannot be deleted now
            try
            {
                File fic = new File(propSocleFileName);
                if( fic.exists() && !fic.delete())
                {
                    fic.deleteOnExit();
                }
            }
            catch( Exception e)
            {
                
                try
                {
                    File fic = new File(propSocleFileName);
                    if( fic.exists())
                    {
                        fic.deleteOnExit();
                    }
                }
                catch( Exception e2)
                {
                    
                }
                
            }
        }
        
        return socleSesamVitale;
    }

    /**
     * Get the pointers reference for a list of byte arrays.
     * @param arrayByte
     * @return an array of pointers.
     */
    public static Pointer[] getArrayPointerFromByte(byte[][] arrayByte) {
        // Each array gets its own native block of its length, with no terminating zero added; an
        // empty array gets a one-byte block, since JNA refuses a zero-size allocation, and its size
        // stays 0 for the caller. JNA frees Memory when it is garbage-collected, so the caller must
        // keep the returned array reachable while native code uses the pointers.
        Pointer arrayPointers[] = new Pointer[arrayByte.length];
        for (int i = 0; i < arrayByte.length; i++) {
            arrayPointers[i] = new Memory(Math.max(arrayByte[i].length, 1));
            arrayPointers[i].write(0, arrayByte[i], 0, arrayByte[i].length);
        }
        return arrayPointers;
    }

    /**
     * Method used to update the following keys in the sesam.ini file so that their
     * Program Files paths match the architecture of the running JVM :
     * <ul>
     * <li>STS.RepertoireTable</li>
     * <li>SRT.RepertoireTable</li>
     * <li>COMMUN.RepertoireTable</li>
     * <li>SSV.RepertoireTable</li>
     * </ul>
     *
     * @param socle : the socle used by the software
     * @param sesamIniFilePath : the target sesam file
     */
    public static void forceSesamIniConfigurationPath(String socle, String sesamIniFilePath) {
        // Only Windows has the Program Files split. A null or empty path does nothing.
        if (Platform.isWindows() && (sesamIniFilePath != null) && !sesamIniFilePath.isEmpty()) {
            boolean is64bit = System.getProperty("os.arch").contains("64");
            try {
                IniTools iniTools = new IniTools();
                iniTools.load(sesamIniFilePath);

                String stsRepertoireTable = iniTools.get("STS", "RepertoireTable");
                String srtRepertoireTable = iniTools.get("SRT", "RepertoireTable");
                String comRepertoireTable = iniTools.get("COMMUN", "RepertoireTable");
                String ssvRepertoireTable = iniTools.get("SSV", "RepertoireTable");

                // Paths are rewritten to the Program Files folder matching the JVM's bitness,
                // since os.arch follows the JVM.
                if (is64bit) {
                    stsRepertoireTable = stsRepertoireTable.replace("%ProgramFiles(x86)%", "%ProgramFiles%");
                    srtRepertoireTable = srtRepertoireTable.replace("%ProgramFiles(x86)%", "%ProgramFiles%");
                    comRepertoireTable = comRepertoireTable.replace("%ProgramFiles(x86)%", "%ProgramFiles%");
                    ssvRepertoireTable = ssvRepertoireTable.replace("%ProgramFiles(x86)%", "%ProgramFiles%");

                    // Example on a 64-bit JVM: "C:\Program Files (x86)\santesocial\..." becomes
                    // "C:\Program Files\santesocial\...".
                    stsRepertoireTable = stsRepertoireTable.replace("Program Files (x86)", "Program Files");
                    srtRepertoireTable = srtRepertoireTable.replace("Program Files (x86)", "Program Files");
                    comRepertoireTable = comRepertoireTable.replace("Program Files (x86)", "Program Files");
                    ssvRepertoireTable = ssvRepertoireTable.replace("Program Files (x86)", "Program Files");
                } else {
                    stsRepertoireTable = stsRepertoireTable.replace("%ProgramFiles%", "%ProgramFiles(x86)%");
                    srtRepertoireTable = srtRepertoireTable.replace("%ProgramFiles%", "%ProgramFiles(x86)%");
                    comRepertoireTable = comRepertoireTable.replace("%ProgramFiles%", "%ProgramFiles(x86)%");
                    ssvRepertoireTable = ssvRepertoireTable.replace("%ProgramFiles%", "%ProgramFiles(x86)%");

                    // The trailing separator stops an existing "Program Files (x86)\" from
                    // matching, so running this again never doubles the suffix. Likewise
                    // "%ProgramFiles(x86)%" above does not contain "%ProgramFiles%", so it is not
                    // rewritten twice.
                    stsRepertoireTable = stsRepertoireTable.replace("Program Files\\", "Program Files (x86)\\");
                    srtRepertoireTable = srtRepertoireTable.replace("Program Files\\", "Program Files (x86)\\");
                    comRepertoireTable = comRepertoireTable.replace("Program Files\\", "Program Files (x86)\\");
                    ssvRepertoireTable = ssvRepertoireTable.replace("Program Files\\", "Program Files (x86)\\");

                    stsRepertoireTable = stsRepertoireTable.replace("Program Files/", "Program Files (x86)/");
                    srtRepertoireTable = srtRepertoireTable.replace("Program Files/", "Program Files (x86)/");
                    comRepertoireTable = comRepertoireTable.replace("Program Files/", "Program Files (x86)/");
                    ssvRepertoireTable = ssvRepertoireTable.replace("Program Files/", "Program Files (x86)/");
                }
                iniTools.set("STS", "RepertoireTable", stsRepertoireTable);
                iniTools.set("SRT", "RepertoireTable", srtRepertoireTable);
                iniTools.set("COMMUN", "RepertoireTable", comRepertoireTable);
                iniTools.set("SSV", "RepertoireTable", ssvRepertoireTable);

                // The file is saved only after all four values are set. An exception before this
                // point leaves the file as it was and is only logged.
                iniTools.save(sesamIniFilePath);
            } catch (Exception e) {
                log.error("Impossible de modifier le fichier sesam.ini !", e);
            }
        }
    }
    
    /**
     * Check if a windows common folder "%PUBLIC%" exists
     *
     * @return an absolute path of the folder or null 
     */
    public static String getPublicPath() {
        // Returns null for an unset or empty PUBLIC variable.
        String env = System.getenv("PUBLIC");
        if (env!=null && !env.isEmpty()) {
            return env;
        }
        return null;
    }
    
    /**
     * Create file "delete" in public santesocial folder
     * 
     * @return true if success false otherwise
     */
    public static boolean createDeleteFile() {
        try {
            // Off Windows, or without PUBLIC, there is nothing to do, and that counts as success.
            if (!Platform.isWindows()) {
                return true;
            }
            String publicFolder = getPublicPath();

            if (publicFolder==null || publicFolder.isEmpty()) {
                return true;
            }
            File dirSanteSocial = new File(publicFolder+FileSystems.getDefault().getSeparator()+"santesocial");
            // The marker is written only when the folder already exists. A missing folder still
            // returns true.
            if (dirSanteSocial.exists()) {
                File deleteFile = new File(dirSanteSocial.getAbsolutePath() + FileSystems.getDefault().getSeparator()+ DELETE_FILE);
                log.info("Generate {} - Next startup will delete automatically the parent folder", deleteFile.getAbsolutePath());
                // Create the file, truncating any existing one
                new FileOutputStream(deleteFile).close();
            }
        
            return true;
        } catch (IOException e) {
            log.error("Cannot create file into common santesocial folder ", e);
            return false;
        }
    }
        
    /**
     * Delete common santesocial folder 
     * @param checkFile If True check for presence of "delete" file before to continue with folder deletion  
     * @return true if success false otherwise
     */
    public static boolean deleteCommonFolder(boolean checkFile) {
        // Returns true even when nothing was deleted: on another OS, without PUBLIC, without the
        // folder, or when checkFile is set and the marker is missing.
        try {
            if (Platform.isWindows()) {
                String publicFolder = getPublicPath();
                if (publicFolder!=null && !publicFolder.isEmpty()) {
                    File dirSanteSocial = new File(publicFolder+FileSystems.getDefault().getSeparator()+"santesocial");
                    File deleteFile = new File(dirSanteSocial.getAbsolutePath() + FileSystems.getDefault().getSeparator()+ DELETE_FILE);
                    if (dirSanteSocial.exists() && dirSanteSocial.isDirectory()) {
                        // With checkFile false, the folder is deleted without any condition. The
                        // marker sits inside the folder, so it goes with it, and a later call with
                        // checkFile true does nothing.
                        if (!checkFile || deleteFile.exists()) {
                            log.info("Deleting folder : {}",dirSanteSocial.getAbsolutePath());
                            FileUtils.deleteDirectory(dirSanteSocial);
                        }
                    }
                }
            }
        
            return true;
        } catch (IOException e) {
            log.error("Cannot delete common santesocial folder ", e);
            return false;
        }
    }
 
    
}
