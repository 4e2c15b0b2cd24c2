/*
 * A name and value pair, with Lombok getters and a constructor taking both.
 */
package fr.pelneno.fse.tools.ini;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Property {

	String name;
	String value;
}
