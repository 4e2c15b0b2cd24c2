/*
 * Holds one named INI section whose properties sit in a map keyed by property name.
 */
package fr.pelneno.fse.tools.ini;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Section {
		
	String name;
	Map<String,Property> properties;
	
	public Section(final String name) {
		this.name = name;
		this.properties = new HashMap<String,Property>();
	}

	/**
	 * Adding a property whose name already exists replaces the earlier one.
	 */
	public void addProperty(final Property property) {
		properties.put(property.getName(),property);
	}
}
