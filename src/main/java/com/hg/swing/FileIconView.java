/*
 * Supplies file chooser icons: directories keep the look-and-feel's icon, while other files get a
 * name-based icon from SwingUtil.
 */
package com.hg.swing;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

class FileIconView extends FileView {

    public Icon getIcon(File f) {
        if (f.isDirectory()) {
            return super.getIcon(f);
        }
        return SwingUtil.getFileIcon(f.getName());
    }
}
