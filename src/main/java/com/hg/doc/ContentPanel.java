package com.hg.doc;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import com.hg.swing.TextValueComponent;

/**
 * Panel showing a single content component.
 */
public class ContentPanel extends JPanel implements TextValueComponent
{


/*
 * constructor
 */
public ContentPanel()
{
	// BorderLayout lets the single content fill the panel.
	setLayout(new BorderLayout());
}


/**
 * Set the content to be used as main panel.
 */
public void setContent(JComponent comp)
{
	// show new content
	removeAll();
	// The old content is removed first, so only one component is ever shown.
	add(comp, BorderLayout.CENTER);
}


/**
 * This panel holds no text; the text is ignored.
 */
@Override
public void setValueText(String t)
{
}


@Override
public String getValueText()
{
	// Always empty, never null.
	return "";
}


}
