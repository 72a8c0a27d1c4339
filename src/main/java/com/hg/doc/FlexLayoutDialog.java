/*
 * Modal dialog that edits a layout spec of the form "flex:dir,wrap,halign,valign,ialign" through
 * five combo fields with a live preview. editFlex loads the spec's parts into the fields, blocks
 * on setVisible and returns flexValue. That value stays null unless confirm stores the rebuilt
 * spec or the clear button stores an empty string. Every field change rebuilds the spec and
 * applies it to a sample document to redraw the preview.
 */
package com.hg.doc;

import com.hg.swing.ActionHandler;
import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.ChartTypeItem;
import com.hg.swing.ErrorReporter;
import com.hg.swing.FormField;
import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class FlexLayoutDialog extends DialogBase
{
	String flexValue;

	public String editFlex(String flexSpec)
	{
		String text=flexSpec;
		// A spec without the prefix, including an empty one, falls back to horizontal, no wrap and
		// stretch on all three alignments.
		if(!text.startsWith("flex:"))
			text="flex:h,,stretch,stretch,stretch";
		text=text.substring("flex:".length());
		// Parts are assigned by position. For example, "flex:v,w,center" sets dir=v, wrap=w and
		// halign=center, and leaves valign and ialign as they were. The empty wrap in the default
		// survives split because it is not trailing.
		String[] split=text.split(",");
		int i=0;
		if(split.length>i)
			this.setItemValue("dir",split[i++]);
		if(split.length>i)
			this.setItemValue("wrap",split[i++]);
		if(split.length>i)
			this.setItemValue("halign",split[i++]);
		if(split.length>i)
			this.setItemValue("valign",split[i++]);
		if(split.length>i)
			this.setItemValue("ialign",split[i++]);
		// Cleared before showing so that a value from an earlier call is not returned unless
		// confirm or the clear button runs this time.
		flexValue=null;
		this.setVisible(true);
		return flexValue;
	}

	public FlexLayoutDialog(DocBuilder app)
	{
		super(app);
		this.checkInputs();
		// Modality makes setVisible in editFlex block until the dialog closes, so editFlex returns
		// the user's choice.
		this.setModal(true);
	}

	public void checkInputs()
	{
		this.setTitle("浮动图形排版");
		ActionListener listener=new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				FlexLayoutDialog.this.refreshPreview();
			}
		};
		ChartTypeComboBox dir=new ChartTypeComboBox();
		dir.addItem(new ChartTypeItem("h","水平"));
		dir.addItem(new ChartTypeItem("hr","水平反向"));
		dir.addItem(new ChartTypeItem("v","垂直"));
		dir.addItem(new ChartTypeItem("vr","垂直反向"));
		dir.addActionListener(listener);
		ChartTypeComboBox wrap=new ChartTypeComboBox();
		wrap.addItem(new ChartTypeItem("",""));
		wrap.addItem(new ChartTypeItem("w","折行"));
		wrap.addItem(new ChartTypeItem("wr","反向折行"));
		wrap.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				refreshPreview();
			}
		});
		wrap.addActionListener(listener);
		ChartTypeComboBox halign=new ChartTypeComboBox();
		halign.addItem(new ChartTypeItem("left","左对齐"));
		halign.addItem(new ChartTypeItem("center","居中"));
		halign.addItem(new ChartTypeItem("right","右对齐"));
		halign.addItem(new ChartTypeItem("distribute","分散对齐"));
		halign.addItem(new ChartTypeItem("stretch","拉伸"));
		halign.addActionListener(listener);
		ChartTypeComboBox valign=new ChartTypeComboBox();
		valign.addItem(new ChartTypeItem("top","上对齐"));
		valign.addItem(new ChartTypeItem("center","居中"));
		valign.addItem(new ChartTypeItem("bottom","下对齐"));
		valign.addItem(new ChartTypeItem("distribute","分散对齐"));
		valign.addItem(new ChartTypeItem("stretch","拉伸"));
		valign.addActionListener(listener);
		ChartTypeComboBox ialign=new ChartTypeComboBox();
		ialign.addItem(new ChartTypeItem("top","上对齐"));
		ialign.addItem(new ChartTypeItem("center","居中"));
		ialign.addItem(new ChartTypeItem("bottom","下对齐"));
		ialign.addItem(new ChartTypeItem("distribute","分散对齐"));
		ialign.addItem(new ChartTypeItem("stretch","拉伸"));
		ialign.addActionListener(listener);

		JSplitPane splitPane = new JSplitPane();

		this.items.add(new FormField("dir","方向",dir));
		this.items.add(new FormField("wrap","折行",wrap));
		this.items.add(new FormField("halign","水平对齐",halign));
		this.items.add(new FormField("valign","垂直对齐",valign));
		this.items.add(new FormField("ialign","元素对齐",ialign));
		FormField f=new FormField("","",new JLabel());
		f.kind=100;
		this.items.add(f);
		splitPane.setLeftComponent(this.buildFormPanel());
		splitPane.setDividerSize(6);
		splitPane.setDividerLocation(160);
		
		// The viewer must exist before the refreshPreview call below, which draws the initial spec
		// into it.
		preview = new ImageViewer();
		splitPane.setRightComponent(preview);

		this.refreshPreview();

		this.getContentPane().add(splitPane,BorderLayout.CENTER);
		this.getContentPane().add(this.createButtonPanel(),BorderLayout.SOUTH);
		this.setSize(400,260);
		this.centerOnScreen();
	}
	private ImageViewer preview;
	protected void refreshPreview()
	{
		//预览
		try
		{
			// The sample file is reread on every refresh, and the spec goes onto its first
			// element, which must be a Cell2. Any failure is reported rather than thrown, and the
			// preview keeps its last shape.
			Document2 doc = AttributeUtil.readDocument(Res.getResStream("conf/rectLayout.xdoc"));
			Cell2 table=(Cell2)doc.elements.get(0);
			table.flexSpec=this.buildFlexString();
			this.preview.setShape(Cell2.toShape(table));
		}
		catch (Exception ex)
		{
			ErrorReporter.report(ex);
		}
	}
	private String buildFlexString()
	{
		// Parts are joined in the order editFlex reads them, so a spec built here parses back to
		// the same field values.
		return new StringBuffer("flex:").append(this.getItemValue("dir"))
			.append(",").append(this.getItemValue("wrap"))
			.append(",").append(this.getItemValue("halign"))
			.append(",").append(this.getItemValue("valign"))
			.append(",").append(this.getItemValue("ialign")).toString();
	}
	public void confirm()
	{
		// Stored before the base confirm, so the value is in place when editFlex resumes.
		this.flexValue=this.buildFlexString();
		super.confirm();
	}
	public BufferedImage toImage(Object shape)
	{
		return ImageUtil.toImage((Shape)shape);
	}
	protected JPanel createButtonPanel()
	{
		JPanel buttonPanel=super.createButtonPanel();

		JButton resetBtn=new JButton(Messages.getText("swing.Clear"),Resource.getIcon("clear"));
		resetBtn.addActionListener(new ActionHandler(this)
		{
			public void actionPerformed(ActionEvent e)
			{
				// Goes through superConfirm rather than confirm, because this class's confirm
				// would overwrite the empty string with the rebuilt spec.
				flexValue="";
				FlexLayoutDialog.this.superConfirm();
			}
		});
		// Index 0 places the clear button ahead of the base class's buttons.
		buttonPanel.add(resetBtn,0);

		return buttonPanel;
	}
	private void superConfirm()
	{
		super.confirm();
	}
}
