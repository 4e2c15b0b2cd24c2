package fr.pelneno.fse.tools.fsv.library;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * MicaControleCarte Class : CardId and State
 */
@Slf4j
@Getter
public class MicaControleCarte {

    String numSerie = "";
    int etatCarte = 0;

    /**
     * Create MicaControleCard
     * @param numSerie
     * @param etatCarte
     */
    public MicaControleCarte(String numSerie, int etatCarte) {
        this.numSerie = numSerie;
        this.etatCarte = etatCarte;
    }

    /**
     * Instantiate MicaControleCarte from JSON string representation
     *
     * @param jsonObj
     */
    public MicaControleCarte(String jsonObj) {
        // Minimal parser for a flat object: braces and quotes are stripped, then the text is split
        // into pairs on "," and ":". Values containing either character, or nested objects, are
        // not supported. Example: {"numSerie":"0042","etatCarte":3} gives numSerie "0042" and
        // etatCarte 3.
        String[] parts = jsonObj.replaceFirst("\\{", "").replaceFirst("}", "").replaceAll("\"", "").split(",");
        try{
            for (String part : parts) {
                String[] keyValue = part.split(":");
                // Keys are matched by containment. Unknown keys are ignored, and absent ones keep
                // "" and 0.
                if (keyValue[0].contains("numSerie")) {
                    this.numSerie = keyValue[1] ;
                } else if (keyValue[0].contains("etatCarte")) {
                    this.etatCarte = Integer.parseInt(keyValue[1]);
                }
            }
        } catch (Exception e) {
            // Any parse error resets both fields instead of keeping a partial result.
            log.error("Error with MicaContreCarte Method : " + jsonObj, e);
            this.numSerie = "";
            this.etatCarte = 0;
        }
    }

    /**
     * Get JSON string representation of the MicaControleCarte
     * @return JSON string representation of the MicaControleCarte
     */
    public String toJson() {
        return "{\"numSerie\":\"" + numSerie + "\",\"etatCarte\":" + etatCarte + "}" ;
    }

    /**
     * Unit test
     *
     * @param args
     */
    public static void main(String[] args) {
        String jsonTest = "{\"numSerie\":\"00000000000468943442\",\"etatCarte\":0}";

        new MicaControleCarte(jsonTest);

        System.out.println("OK");
    }

}
