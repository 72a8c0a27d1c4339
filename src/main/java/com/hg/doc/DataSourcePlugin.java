package com.hg.doc;

import java.awt.Component;

/**
 * A data source tab of DataSelectDialog, loaded from the doc.xDataSelector setting.
 */
public interface DataSourcePlugin {
	String getTitle();

	Component getComponent();

	/**
	 * @return the data source text, or null to keep the dialog open
	 */
	String getData();
}
