package fr.pelneno.fse.tools.ini;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IniTools {

	private final Map<String,Section> iniFileMap = new HashMap<>();
	
	/**
	 * Chargement d'un fichier ini dans la map.
	 *  
	 * @param ips
	 * @throws Exception
	 */
	public void load(final InputStream ips) throws Exception {
		
		String ligne = null;
		
		// Obligé de lire le fichier ligne à ligne pour la gestion des commentaires 
		final InputStreamReader ipsr = new InputStreamReader(ips);
		final BufferedReader br= new BufferedReader(ipsr);
		
		// Section courante
		Section sectionNow = null;
		
		// Lines before the first section header are skipped, because properties are only stored
		// once a section is current.
		while ((ligne = br.readLine()) != null) {
			
			// Ignore les lignes commençant par un ; (commentaire) ou commençant par un saut de ligne
			if (!ligne.isEmpty() && !ligne.substring(0,1).equals(";")) {
			
				// Si on tombe sur une ligne correspondant à un nom de section
				if (ligne.substring(0,1).equals("[") ) {
					
					// On crée un objet section
					String[] tab = ligne.substring(1).split("]");
					// A bare "[]" splits into an empty array and is ignored. A repeated section
					// name replaces the earlier section and all its properties.
					if (tab.length > 0) {
						final Section maSection = new Section(tab[0]);
						iniFileMap.put(tab[0],maSection);
						sectionNow = maSection;
					}					
				} else {
					
					// On crée un objet property dans la section courante
					if (sectionNow != null) {
						// The value is all the text after the first '=', so "a=b=c" gives value "b=c".
						// A line like "key=" yields one part and is skipped.
						String[] tab = ligne.split("=");
						if (tab.length > 1) {
							final Property property = new Property(tab[0].trim(),ligne.substring(tab[0].length() + 1).trim());
							sectionNow.addProperty(property);
						}
					}
				}	
			}
		}
		
		// Fermeture
		br.close();
		// This also closes the caller's stream.
		ipsr.close();
	}
	
	/**
	 * Chargement d'un fichier ini dans la map.
	 *  
	 * @param fileName
	 * @throws Exception
	 */
	public void load(final String fileName) throws Exception {
		
		final InputStream ips = new FileInputStream(fileName);
		load(ips);
	}
	
	/**
	 * Sauvergarde puis dans un fichier INI la map.
	 * 
	 * @param fileName
	 * @throws Exception
	 */
	public void save(final String fileName) throws Exception {
		
		final OutputStream ops = new FileOutputStream(fileName);
		// The platform default charset is used here and when reading.
		final OutputStreamWriter opsw = new OutputStreamWriter(ops);
		final BufferedWriter bw = new BufferedWriter(opsw);
		
		// Load section  
		final Iterator<Section> itFicIni = iniFileMap.values().iterator();
		// HashMap iteration gives no fixed order, so sections and properties are not written in
		// load order.
		while (itFicIni.hasNext()) {			
			final Section maSection = itFicIni.next();
			// Lines always end with CRLF, whatever the platform.
			bw.write("[" + maSection.getName() + "]\r\n");
			bw.flush();
			// Load property
			final Iterator<Property> itSectionProperties = maSection.getProperties().values().iterator();
			while (itSectionProperties.hasNext()) {
				final Property property = itSectionProperties.next();
				bw.write(property.getName() + "=" + property.getValue() + "\r\n");
				bw.flush();
			}
			// Ajout d'une ligne blanche si encore une section
			if (itFicIni.hasNext()) {
				bw.write("\r\n");
				bw.flush();
			}
		}
		
		// Fermeture
		bw.close();
		opsw.close();
		ops.close();
	}
	
	/**
	 * Ajout d'une section.
	 * 
	 * @param sectionName nom de la section
	 */
	public void addSection(final String sectionName) {
		
		final Section mySection = new Section(sectionName);

		// An existing section of this name is replaced, losing its properties.
		iniFileMap.put(sectionName, mySection);
	}
		
	/**
	 * Ajout d'une propriété à une section (si elle existe dans la map)
	 * 
	 * @param sectionName
	 * @param propertyName
	 * @param propertyValue
	 */
	public void set(final String sectionName, final String propertyName, final String propertyValue) {
				
		Section mySection = iniFileMap.get(sectionName);
		// Does nothing unless addSection was called first.
		if (mySection != null) {
			final Property myProperty = new Property(propertyName,propertyValue);
			mySection.addProperty(myProperty);
		}	
	}
	
	/**
	 * Récupération d'une propriété.
	 * 
	 * @param sectionName
	 * @param propertyName
	 * @return
	 */
	public String get(final String sectionName, final String propertyName) {
		
		Section mySection = iniFileMap.get(sectionName);
		if (mySection != null) {
			final Property myProperty = mySection.getProperties().get(propertyName);
			if (myProperty != null) {
				return myProperty.getValue();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
}
