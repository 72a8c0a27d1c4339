/*
 * Resolves every external XML entity to an empty input, so a parser given the shared INSTANCE
 * reads nothing from the referenced location.
 */
package com.hg.util;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class EmptyEntityResolver implements EntityResolver {

	public static EmptyEntityResolver INSTANCE = new EmptyEntityResolver();

	public InputSource resolveEntity(String publicId, String systemId){
		return new InputSource(new StringReader(""));
	}
}
