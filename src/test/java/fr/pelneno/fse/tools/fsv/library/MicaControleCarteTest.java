/*
 * Checks that MicaControleCarte reads back its own JSON, falls back to an empty serial and state 0
 * when the text is malformed, and that its main prints OK.
 */
package fr.pelneno.fse.tools.fsv.library;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MicaControleCarteTest {

    @Test
    void jsonReadBackAndMalformedText() {
        MicaControleCarte carte = new MicaControleCarte(new MicaControleCarte("00000000000468943442", 3).toJson());
        assertEquals("00000000000468943442", carte.getNumSerie());
        assertEquals(3, carte.getEtatCarte());

        // The unquoted x makes the whole parse fail, so even the valid serial is dropped.
        MicaControleCarte malforme = new MicaControleCarte("{\"numSerie\":\"0042\",\"etatCarte\":x}");
        assertEquals("", malforme.getNumSerie());
        assertEquals(0, malforme.getEtatCarte());

        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // System.out is swapped and restored in finally to capture what main prints.
        System.setOut(new PrintStream(console, true));
        try {
            MicaControleCarte.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("OK", console.toString().trim());
    }
}
