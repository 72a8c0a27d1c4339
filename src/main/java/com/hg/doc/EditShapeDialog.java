/*
 * Builds a modal shape-editing dialog around one ShapeEditor. A toolbar of toggle buttons picks
 * the drawing tool, while plain buttons send point conversion, direction change, merge, undo and
 * redo, clipboard, selection and zoom commands to the editor. A checkbox toggles grid snapping and
 * saves it in AppSettings, and a read-only field under the editor shows its status text. Callers
 * pass shape data to setContent, which loads it and shows the dialog, then read the edited shape
 * back through getContent.
 */
package com.hg.doc;

import com.hg.swing.InputField;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.swing.ToolBarPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import com.hg.util.Messages;

/**
 * 编辑形状的对话框。
 */
public class EditShapeDialog extends DialogBase {
	/**
	 * One editor shared by every toolbar listener; it is assigned near the end of the constructor,
	 * and listeners only use it when clicked, after construction has finished.
	 */
	private ShapeEditor editor;

	public EditShapeDialog(final DocBuilder document) {
		super(document);
		setTitle(Messages.getText("doc.EditShape")); //$NON-NLS-1$
		JPanel p = new JPanel(new BorderLayout());
		/* 工具栏 */
		final OverflowToolBar toolBar = new OverflowToolBar();
		toolBar.setRollover(true);
		// Every tool toggle goes into this one ButtonGroup, so only one tool button is pressed at
		// a time; the select button starts pressed.
		ButtonGroup group = new ButtonGroup();
		/* 编辑工具 */
		final JToggleButton selectButton = new JToggleButton(
				Resource.getIcon("select"), true); //$NON-NLS-1$
		selectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Tool numbers passed to selectTool run 0 to 7 in toolbar order: select, line,
				// ellipse, rectangle, polygon, text, path and image.
				selectTool(0);
			}
		});
		selectButton.setToolTipText(Messages.getText("doc.CompSelect")); //$NON-NLS-1$
		group.add(selectButton);
		toolBar.add(selectButton);
		final JToggleButton lineButton = new JToggleButton(Resource
				.getIcon("line")); //$NON-NLS-1$
		lineButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectTool(1);
			}
		});
		lineButton.setToolTipText(Messages.getText("doc.CompLine")); //$NON-NLS-1$
		group.add(lineButton);
		toolBar.add(lineButton);
		/* 添加形状 */
		final JToggleButton ellipseButton = new JToggleButton(Resource
				.getIcon("ellipse")); //$NON-NLS-1$
		ellipseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectTool(2);
			}
		});
		ellipseButton.setToolTipText(Messages.getText("doc.CompEllipse")); //$NON-NLS-1$
		group.add(ellipseButton);
		toolBar.add(ellipseButton);
		final JToggleButton rectButton = new JToggleButton(Resource
				.getIcon("rectangle")); //$NON-NLS-1$
		rectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectTool(3);
			}
		});
		rectButton.setToolTipText(Messages.getText("doc.CompRect")); //$NON-NLS-1$
		group.add(rectButton);
		toolBar.add(rectButton);
		final JToggleButton polygonButton = new JToggleButton(Resource
				.getIcon("polygon"));
		polygonButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectTool(4);
			}
		});
		polygonButton.setToolTipText(Messages.getText("doc.CompPolygon"));
		group.add(polygonButton);
		toolBar.add(polygonButton);

		final JToggleButton textButton = new JToggleButton(Resource
				.getIcon("stext"));
		textButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectTool(5);
			}
		});
		textButton.setToolTipText(Messages.getText("doc.CompSText"));
		group.add(textButton);
		toolBar.add(textButton);

		final JToggleButton pathButton = new JToggleButton(Resource
				.getIcon("path"));
		pathButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectTool(6);
			}
		});
		pathButton.setToolTipText(Messages.getText("doc.CompPath"));
		group.add(pathButton);
		toolBar.add(pathButton);

		// The image tool is added only when ImageToShapeDialog reports it available, so otherwise
		// tool 7 cannot be picked from this toolbar.
		if (ImageToShapeDialog.isAvailable()) {
			final JToggleButton imageButton = new JToggleButton(Resource
					.getIcon("img"));
			imageButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					selectTool(7);
				}
			});
			imageButton.setToolTipText(Messages.getText("doc.CompImage"));
			group.add(imageButton);
			toolBar.add(imageButton);
		}

		SwingUtil.addToolBarSeparator(toolBar);

		// From here on the buttons are plain JButtons outside the group: each runs a one-off
		// command on the editor and leaves the current tool unchanged.
		final JButton arcPointButton = new JButton(Resource
				.getIcon("apoint"));
		arcPointButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button with the apoint icon passes true to convertPoints and the one with
				// the lpoint icon passes false.
				editor.convertPoints(true);
			}
		});
		arcPointButton.setToolTipText(Messages.getText("doc.toArcPoint"));
		toolBar.add(arcPointButton);

		final JButton arrowPointButton = new JButton(Resource
				.getIcon("lpoint"));
		arrowPointButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editor.convertPoints(false);
			}
		});
		arrowPointButton.setToolTipText(Messages.getText("doc.toArrowPoint"));
		toolBar.add(arrowPointButton);

		final JButton rotateButton = new JButton(Resource
				.getIcon("rotate"));
		rotateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editor.changeDirection();
			}
		});
		rotateButton.setToolTipText(Messages.getText("doc.ChangeDirection"));
		toolBar.add(rotateButton);

		final JButton mergeButton = new JButton(Resource
				.getIcon("smerge"));
		mergeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editor.merge();
			}
		});
		toolBar.add(mergeButton);

		SwingUtil.addToolBarSeparator(toolBar);

		final JButton undoButton = new JButton(Resource
				.getIcon("undo"));
		undoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editor.undo();
			}
		});
		undoButton.setToolTipText(Messages.getText("swing.Undo"));
		toolBar.add(undoButton);

		final JButton redoButton = new JButton(Resource
				.getIcon("redo"));
		redoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editor.redo();
			}
		});
		redoButton.setToolTipText(Messages.getText("swing.Redo"));
		toolBar.add(redoButton);

		final JButton copyButton = new JButton(Resource
				.getIcon("copy"));
		copyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editor.copy();
			}
		});
		copyButton.setToolTipText(Messages.getText("swing.Copy"));
		toolBar.add(copyButton);

		final JButton pasteButton = new JButton(Resource
				.getIcon("paste"));
		pasteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editor.paste();
			}
		});
		pasteButton.setToolTipText(Messages.getText("swing.Paste"));
		toolBar.add(pasteButton);
		final JButton deleteButton = new JButton(Resource
				.getIcon("delete"));
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editor.delete();
			}
		});
		deleteButton.setToolTipText(Messages.getText("swing.Delete"));
		toolBar.add(deleteButton);

		final JButton selectAllButton = new JButton(Resource
				.getIcon("selectall"));
		selectAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editor.selectAll();
			}
		});
		selectAllButton.setToolTipText(Messages.getText("swing.SelectAll"));
		toolBar.add(selectAllButton);

		SwingUtil.addToolBarSeparator(toolBar);

		final JButton zoomOutButton = new JButton(Resource
				.getIcon("zoomout"));
		zoomOutButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editor.zoomIn();
			}
		});
		zoomOutButton.setToolTipText(Messages.getText("doc.ZoomIn"));
		toolBar.add(zoomOutButton);

		final JButton zoomInButton = new JButton(Resource
				.getIcon("zoomin"));
		zoomInButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editor.zoomOut();
			}
		});
		zoomInButton.setToolTipText(Messages.getText("doc.ZoomOut"));
		toolBar.add(zoomInButton);

		SwingUtil.addToolBarSeparator(toolBar);

		// The checkbox starts from the saved alignGrid setting, defaulting to false, and each
		// click both updates the editor and writes the new state back under the same key.
		final JCheckBox snapBox = new JCheckBox(Messages
				.getText("doc.SnapToGrid"), AppSettings.getBoolean("alignGrid",
				false));
		snapBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editor.setSnapToGrid(((JCheckBox) e.getSource())
						.isSelected());
				AppSettings.setProperty("alignGrid", String
						.valueOf(((JCheckBox) e.getSource()).isSelected()));
			}
		});
		toolBar.add(snapBox);
		// The editor is created after the checkbox so its snapping can be set from the checkbox's
		// starting state on the next line.
		editor = new ShapeEditor(document);
		
		editor.setSnapToGrid(snapBox.isSelected());
		p.add(new JScrollPane(editor), BorderLayout.CENTER);
		InputField statusInfo = new InputField();
		statusInfo.setEditable(false);
		// The field is given to the editor directly so the editor can write its own messages into
		// this read-only line.
		editor.statusField = statusInfo;
		ToolBarPanel toolPanel = new ToolBarPanel(toolBar);
		p.add(toolPanel, BorderLayout.NORTH);
		p.add(statusInfo, BorderLayout.SOUTH);
		getContentPane().add(p, BorderLayout.CENTER);

		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		// Because the dialog is modal, setVisible(true) in setContent blocks until the dialog
		// closes, so callers can read getContent right after it returns.
		setModal(true);
		setSize(new Dimension(760, 580));
		centerOnScreen();
		toolPanel.setWindow(this);
	}

	/**
	 * Forwards the number sent by a toggle button; the editor decides what each number means.
	 */
	protected void selectTool(int type) {
		editor.setTool(type);
	}

	/**
	 * Returns whatever the editor holds at the time of the call, so it reflects the user's edits
	 * once setContent has returned.
	 */
	public String getContent() {
		return editor.getShape();
	}

	/**
	 * The data is loaded before the dialog is shown, so it opens with the shape in place; the call
	 * returns only when the user closes the dialog.
	 */
	public void setContent(String data) {
		editor.setShape(data);
		setVisible(true);
	}
}
