/*
 * Declares no members of its own: a package-private JComponent that only inherits Swing behaviour.
 */
package com.hg.doc;

import javax.swing.JComponent;

class DocComponent extends JComponent
{
}
