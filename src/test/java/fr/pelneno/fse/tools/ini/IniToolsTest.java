/*
 * Checks IniTools loading, lookup, editing and saving on a sesam.ini in a temporary folder,
 * reading the saved file back.
 */
package fr.pelneno.fse.tools.ini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniToolsTest {

	@Test
	void loadGetSetAddSectionSave(@TempDir Path dossier) throws Exception {
		Path ini = dossier.resolve("sesam.ini");
		// Covers a key before any section, a comment line, spaces around "=", a value containing
		// "=" and an empty value.
		Files.writeString(ini, "cle=avant toute section\n; commentaire\n[SSV]\nRepertoireTable = /tables\ncle=a=b\nvide=\n");

		IniTools iniTools = new IniTools();
		iniTools.load(ini.toString());
		// Spaces around "=" are trimmed, only the first "=" splits, and an empty value reads as
		// null.
		assertEquals("/tables", iniTools.get("SSV", "RepertoireTable"));
		assertEquals("a=b", iniTools.get("SSV", "cle"));
		assertNull(iniTools.get("SSV", "vide"));
		assertNull(iniTools.get("SSV", "absente"));
		assertNull(iniTools.get("SRT", "cle"));

		// Setting a key in a section that does not exist is silently ignored until addSection
		// creates the section.
		iniTools.set("SRT", "cle", "ignoree");
		assertNull(iniTools.get("SRT", "cle"));
		iniTools.addSection("SRT");
		iniTools.set("SRT", "cle", "valeur");
		iniTools.set("SSV", "RepertoireTable", "/autres");
		iniTools.save(ini.toString());

		IniTools relu = new IniTools();
		// Reading back through the InputStream overload shows that edits and untouched keys both
		// reach the file.
		relu.load(Files.newInputStream(ini));
		assertEquals("valeur", relu.get("SRT", "cle"));
		assertEquals("/autres", relu.get("SSV", "RepertoireTable"));
		assertEquals("a=b", relu.get("SSV", "cle"));
	}
}
