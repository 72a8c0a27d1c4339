package com.hg.swing;

import org.dom4j.Element;

/**
 * Takes the XML data of a document (Features.loadXdata hands it the data root).
 */
public interface DataCapture {

	void capture(Element data);
}
