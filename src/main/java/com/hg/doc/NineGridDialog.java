/*
 * Modal dialog around an ImageGrid built from the given image: the grid's toolbar sits on top, and
 * a split pane holds the scrollable grid with a size slider on the left and the grid's canvas
 * inside an internal frame on the right. After the dialog closes, getSelectedName gives the grid's
 * selected name.
 */
package com.hg.doc;

import com.hg.swing.ToolBarPanel;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NineGridDialog extends DialogBase {
	private ImageGrid grid;

	public NineGridDialog(Component parent, BufferedImage image) {
		super(parent);
		this.grid = new ImageGrid(image);
		setTitle(Messages.getText("doc.9GridBorder"));

		getContentPane().add(new ToolBarPanel(grid.getToolBar(), this), BorderLayout.NORTH);
		getContentPane().add(buildFormPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(760, 520);
		centerOnScreen();
		setModal(true);
	}

	protected JPanel buildFormPanel() {
		JSplitPane split = new JSplitPane();
		// Smaller images start with a larger grid size: width 32 or less gives 4, up to 64 gives
		// 3, up to 96 gives 2, and wider images keep the grid's default.
		if (grid.getImage().getWidth() <= 32) {
			grid.setGridSize(4); 
		}
		else if (grid.getImage().getWidth() <= 64) {
			grid.setGridSize(3); 
		}
		else if (grid.getImage().getWidth() <= 96) {
			grid.setGridSize(2); 
		}
		
		// Runs after the size choice so the divider follows the grid's resulting width, clamped to
		// 100 through 300; a grid 450 wide puts it at 300.
		split.setDividerLocation((int)Math.min(300, Math.max(100, grid.getPreferredSize().getWidth())));
		split.setDividerSize(6);
		JScrollPane scroll = new JScrollPane(grid);
		scroll.setBorder(BorderFactory.createEmptyBorder());

		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.add(scroll, BorderLayout.CENTER);
		JSlider gridSizeSlider = new JSlider();
		gridSizeSlider.setPreferredSize(new Dimension(0, 60));
		gridSizeSlider.setPaintTicks(true);
		gridSizeSlider.setPaintLabels(true);
		gridSizeSlider.setMinimum(1);
		gridSizeSlider.setMaximum(5);
		gridSizeSlider.setMajorTickSpacing(1);
		// Starts at the size chosen above and sets the grid size on every move, within 1 to 5.
		gridSizeSlider.setValue(grid.getGridSize());
		gridSizeSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				grid.setGridSize(((JSlider)e.getSource()).getValue());
			}
		});
		leftPanel.add(gridSizeSlider, BorderLayout.SOUTH);
		split.setLeftComponent(leftPanel);
		
		JDesktopPane desktop = new JDesktopPane();
		// The canvas lives in a resizable, maximizable 200 by 200 frame at the desktop's top-left
		// corner.
		JInternalFrame internalFrame = new JInternalFrame();
		Container internalPanel = internalFrame.getContentPane();
		internalPanel.setLayout(new BorderLayout());
		internalPanel.add(grid.getCanvas(), BorderLayout.CENTER);
		internalFrame.setMaximizable(true);
		internalFrame.setResizable(true);
		internalFrame.setLocation(0,0);
		internalFrame.setSize(200,200);
		internalFrame.setVisible(true);
		desktop.add(internalFrame);
		
		split.setRightComponent(desktop);
		

		JPanel resultPanel = new JPanel(new BorderLayout());
		resultPanel.add(split, BorderLayout.CENTER);
		
		return resultPanel;
	}
	
	public String getSelectedName() {
		return grid.getSelectedName();
	}
}
