package org.com.valdarex.tempo.mine.cloud.autobase;

import java.util.Collections;

/**
 * Plays the platform's web side: an argument "id:<algorithmId>" asks for that algorithm's parameter
 * form, any other argument lists the algorithms of that type.
 */
public class AutoBaseXmlExample {
	public static void main(String[] args) {
		AutoBaseXml autoBase = new AutoBaseXml();
		for (String arg : args) {
			if (arg.startsWith("id:")) {
				String id = arg.substring(3);
				System.out.println("parmeter(" + id + "):\n" + autoBase.parmeter(Collections.singletonMap("algorithmId", id)));
			} else {
				System.out.println("tree(" + arg + "): " + autoBase.tree(arg));
			}
		}
	}
}
