package com.hg.doc;

import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.ChartTypeItem;
import com.hg.swing.ColorField;
import com.hg.swing.FormField;
import com.hg.swing.Resource;
import com.hg.util.Messages;
import com.hg.xdoc.XImgFilter;
import com.hg.xdoc.XImgFilterEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for filters
 */
public class FilterDialog extends DialogBase implements ActionListener {
  /**
   * The model comes from the filter combo; each entry is a ChartTypeItem whose value is the
   * value written to ":filter".
   */
  private JList filterList;

  private JSplitPane splitPane;

  private JCheckBox autoApplyBox;
  
  private DocBuilder owner;
  
  /**
   * One editor per filter name, built on first selection and kept while the dialog lives. Values
   * entered in an editor survive switching filters and closing the dialog.
   */
  private HashMap editors = new HashMap();
  
  /**
   * Always the editor of the filter last passed to getEditorComponent; null only before the first
   * editor is built.
   */
  private XImgFilterEditor currentEditor;

  /** Set while selectFilter shows a component's own filter, whose parameters it sets itself. */
  private boolean selecting;

  /**
   * Selects the active filter.
   * 
   * @param aFilter the filter
   * @param aParams the parameters
   */
  public void selectFilter(String aFilter, String aParams) {
    // Entries are matched by value. If no entry matches, nothing is selected and aParams is
    // dropped. Empty aParams open a new editor on the filter's defaults.
    ListModel lm = filterList.getModel();
    for (int i = 0; i < lm.getSize(); i++) {
      if (((ChartTypeItem)lm.getElementAt(i)).value.equals(
        aFilter)) {
        if (aParams.length() == 0) {
          editors.remove(aFilter);
        }
        // Changing the selection fires the list listener, which also writes the filter name to the
        // active component when auto apply is on.
        selecting = true;
        filterList.setSelectedIndex(i);
        selecting = false;
        filterList.scrollRectToVisible(filterList.getCellBounds(
          i, i));
        // This must run before setParam, because getEditorComponent is what points currentEditor
        // at this filter's editor.
        splitPane.setRightComponent(getEditorComponent(
          (ChartTypeItem)lm.getElementAt(i)));
        if (aParams.length() > 0) {
          currentEditor.setParam(aParams);
        }
        break;
      }
    }
  }

  /** 
   * Creates a dialog for image filters.
   * 
   * @param aOwner the parent window
   */
  public FilterDialog(DocBuilder aOwner) {
    super(aOwner);
    owner = aOwner;
    // The dialog is not modal, so the user can keep working in the owner. Every apply goes to
    // whichever component is active at that moment.
    setModal(false);
    setTitle(Messages.getText("doc.Filter"));
    setSize(460, 240);

    splitPane = new JSplitPane();
    filterList = new JList();
    // The listener reads autoApplyBox, which is created further down, so no selection may change
    // before then.
    filterList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Replacing the right component can move the divider; the saved position is restored so
        // the list width stays put.
        int divPos = splitPane.getDividerLocation();
        if (filterList.getSelectedValue() == null) {
          return;
        }
        splitPane.setRightComponent(getEditorComponent(
          (ChartTypeItem)filterList.getSelectedValue()));
        if (autoApplyBox.isSelected()) {
          owner.getActiveComponent().setAttribute(":filter", 
            ((ChartTypeItem)filterList.getSelectedValue()).
              value);
          // a filter the user picks takes its editor's parameters along
          if (!selecting)
            owner.getActiveComponent().setAttribute(":filterParam", 
              currentEditor.getParam());
        }
        splitPane.setDividerLocation(divPos);
      }
    });
    
	  // The model must have at least one entry. Only the first entry's label is blanked; its
	  // value, the one that gets applied, is unchanged.
	  filterList.setModel(DocPropertyPanel.createFilterCombo().getModel());
	  ((ChartTypeItem)filterList.getModel().getElementAt(0)).label = " ";
    splitPane.setLeftComponent(new JScrollPane(filterList));
 	  splitPane.setDividerSize(6);
    splitPane.setDividerLocation(120);
  	getContentPane().add(splitPane, BorderLayout.CENTER);
  	  	  	
  	JPanel buttonPanel = new JPanel();
  	autoApplyBox = new JCheckBox(Messages.getText("doc.AutoApply"));
  	autoApplyBox.setSelected(true);
  	buttonPanel.add(autoApplyBox);
  	
  	JButton applyButton = new JButton(Messages.getText(
  	  "doc.Apply"), Resource.getIcon("ok"));
  	applyButton.addActionListener(new ActionListener() {
  	  public void actionPerformed(ActionEvent aEvent) {
	      // Apply writes the filter name whenever an entry is selected. The params and the
	      // re-selection happen only when an editor exists.
	      if (filterList.getSelectedValue() == null) {
	        return;
	      }
	      owner.getActiveComponent().setAttribute(":filter", 
	        ((ChartTypeItem)filterList.getSelectedValue()).
	          value);
  	  	if (currentEditor != null) {
          owner.getActiveComponent().setAttribute(":filterParam", 
            currentEditor.getParam());
	        owner.selectComponent(owner.getActiveComponent(), 
	          true);
         }
	    }
  	});
  	buttonPanel.add(applyButton);  	

   	JButton clsButton = new JButton(Messages.getText(
    	"swing.Close"), Resource.getIcon("cancel")); 	
  	clsButton.addActionListener(new ActionListener() {
  	  public void actionPerformed(ActionEvent aEvent) {
  	  	// Hidden, not disposed, so the cached editors and their values are still there the next
  	  	// time the dialog is shown.
  	  	setVisible(false);
        owner.selectComponent(owner.getActiveComponent(), true);
	    }
  	});
  	buttonPanel.add(clsButton);
  	getContentPane().add(buttonPanel, BorderLayout.SOUTH);  	
  	centerOnScreen();
  }

  /**
   * Returns the edit component for the given filter.
   * 
   * @param aFilter the filter
   * @return the edit component
   */
  private Component getEditorComponent(ChartTypeItem aFilter) {
    // Editors are built once per filter name. A filter in ImageFilters.filters with the same name
    // supplies its own editor. Otherwise, or when createEditor returns null, the built-in param
    // editor is used.
    if (!editors.containsKey(aFilter.value)) {
      // Reset so that an editor left over from another filter is not cached under this name.
      currentEditor = null;
      if (ImageFilters.filters != null) {
        for (int i = 0; i < ImageFilters.filters.size(); i++) {
          XImgFilter filter = (XImgFilter)ImageFilters.filters.get(i);
          if (aFilter.value.equals(filter.getName())) {
            currentEditor = filter.createEditor();
            break;
          }
        }
      }
      if (currentEditor == null) {
        currentEditor = new FilterParamEditor(this, aFilter.value);
      }
      // FilterParamEditor ignores this listener and applies through applyIfAuto instead. Editors
      // from ImageFilters report their changes to actionPerformed here.
      currentEditor.setChangeListener(this);
      editors.put(aFilter.value, currentEditor);
    }
    // This also covers the cached case, so on return currentEditor always belongs to aFilter.
    currentEditor = (XImgFilterEditor)editors.get(aFilter.value);
    return currentEditor.getComp();
  }

  /**
   * Creates a label field placed after the params of a filter.
   * 
   * @return the form field
   */
  private FormField createLabelParam() {
    // Added as the last field of every built-in editor. getParam stops one short of the end, so
    // this field never appears in the param string.
    FormField result = new FormField("", "", new JLabel());
    result.kind = 100;
    return result;
  }

  /**
   * Event listener: filter attribute changed.
   * 
   * @param aEvent the action event
   */
  public void actionPerformed(ActionEvent aEvent) {
    // Writes the params whether or not auto apply is checked.
    owner.getActiveComponent().setAttribute(":filterParam", 
          currentEditor.getParam());
  }

  /** Panel for filter parameters. */  
  static class FilterParamEditor implements XImgFilterEditor {
    /** The parameter panel. */
    private JPanel panel;	
  	/** The parameter values. */
    private ArrayList params;
    
    /** The parent dialog. */
    final FilterDialog dialog;
    
    /**
     * Constructor.
     * 
     * @param aOwner the filter dialog
     * @param aFilter the filter
     */
    public FilterParamEditor(FilterDialog aOwner, 
      String aFilter) {
      // dialog.items is shared by all editors: buildFormPanel, getItemValue and setItemValue all
      // read it. Each editor must point it at its own params before using these.
      dialog = aOwner;
      // buildParams also stores the list in params, which getParam and setParam rely on.
      dialog.items = buildParams(aFilter);
      panel = dialog.buildFormPanel();
      dialog.items = null;
    }
    
    /**
     * Creates the parameter fields of a filter
     * 
     * @param aFilter the filter
     * @return the parameters
     */
    private ArrayList buildParams(String aFilter) {
      params = new ArrayList();
      // Field names run p0, p1 and so on, in the order the fields are added. setParam maps the
      // n-th comma-separated value to pn, so this order is the order of the param string.
      int pno = 0;
      // An unknown filter name gets no fields, only the label, and getParam then returns an empty
      // string.
      if (aFilter.equals("transparent")) {
        // SliderParam arguments are from, to, initial, major step and minor step.
        params.add(new FormField("p" + pno++, Messages.getText(
          "doc.fp.Transparency"), new SliderParam(this, 0, 255, 128, 50, 10)));
      } else if (aFilter.equals("quantize")) {
        params.add(new FormField("p" + pno++, Messages.getText(
          "doc.fp.ColorCount"), new ChoiceParam(this,
		      new String[] { "2", "4", "8", "16", "32", "64", "128",
		      "256" }, "256")));
      } else if (aFilter.equals("gradual")) {
        params.add(new FormField("p" + pno++, Messages.getText(
          "doc.a.Gradual"), new SliderParam(this, 1, 20, 1, 1, -1)));
      } else if (aFilter.equals("bin") || aFilter.equals("edge")) {
          params.add(new FormField(
            "p" + pno++, Messages.getText("doc.fp.Brightness"), 
            new SliderParam(this, 0, 255, 128, 50, 10)));
          params.add(new FormField(
            "p" + pno++, Messages.getText("doc.fp.FrontColor"), 
            new ColorParam(this, Color.BLACK)));
          params.add(new FormField(
            "p" + pno++, Messages.getText("doc.fp.BackColor"), 
            new ColorParam(this, Color.WHITE)));
      } else if (aFilter.equals("replace")) {
        params.add(new FormField("p" + pno++, Messages.getText(
          "doc.fp.Similar"), new SliderParam(this, 0, 255, 128, 50, 10)));
        params.add(new FormField("p" + pno++, Messages.getText(
          "doc.fp.SourceColor"), new ColorParam(this, Color.WHITE)));
        params.add(new FormField("p" + pno++, Messages.getText(
          "doc.fp.TargetColor"), new ColorParam(this, new Color(255, 255, 255, 0))));
      } else if (aFilter.equals("contrast")) {
        params.add(new FormField("p" + pno++, Messages.getText(
          "doc.fp.Contrast"), new SliderParam(this, 0, 100, 0, 10, -1)));
      } else if (aFilter.equals("rotate") || aFilter.equals("shear")) {
        params.add(new FormField("p" + pno++, 
          Messages.getText("doc.fp.Angle"), 
          new SliderParam(this, 0, 360, 0, 90, 30)));
      } else if (aFilter.equals("twirl")) {
        params.add(new FormField("p" + pno++, 
          Messages.getText("doc.fp.Angle"), 
          new SliderParam(this, 0, 360, 90, 90, 30)));
      } else if (aFilter.equals("light")) {
        params.add(new FormField("p" + pno++, 
          Messages.getText("doc.fp.Angle"), 
          new SliderParam(this, 0, 360, 150, 90, 30)));
      } else if (aFilter.equals("blur")) {
        params.add(new FormField("p" + pno++, 
          Messages.getText("doc.fp.Radius"), 
          new SliderParam(this, 0, 50, 5, 10, 5)));
      } else if (aFilter.equals("3d")) {
        params.add(new FormField("p" + pno++, 
          Messages.getText("doc.fp.depth"), 
          new ChoiceParam(this,
            new String[] { "5", "10", "15", "20", "25", "30" }, "10")));
        params.add(new FormField("p" + pno++, 
          Messages.getText("doc.fp.XCoefficient"), 
          new ChoiceParam(this,
            new String[] { "-2", "-1", "0", "1", "2" }, "1")));
        params.add(new FormField("p" + pno++, 
          Messages.getText("doc.fp.YCoefficient"), 
          new ChoiceParam(this,
            new String[] { "-2", "-1", "0", "1", "2" }, "1")));
      } else if (aFilter.equals("glint")) {
        params.add(new FormField("p" + pno++, 
          Messages.getText("doc.fp.Start"), 
          new SliderParam(this, 0, 100, 0, 10, 80)));
      } else if (aFilter.equals("emboss")) {
        params.add(new FormField("p" + pno++, 
          Messages.getText("doc.fp.Angle"), 
          new SliderParam(this, 0, 360, 90, 90, -90)));
        params.add(new FormField("p" + pno++, 
          Messages.getText("doc.fp.BackColor"), 
          new ColorParam(this, new Color(127, 127, 127))));
      } else if (aFilter.equals("shadow")) {
        // Example: shadow has fields p0 to p3 plus the label, so its param string is four values
        // joined by three commas.
        params.add(new FormField("p" + pno++, 
          Messages.getText("doc.fp.Distance"), 
          new SliderParam(this, 0, 100, 5, 10, 5)));
        params.add(new FormField("p" + pno++, 
          Messages.getText("doc.fp.Angle"), 
          new SliderParam(this, 0, 360, 315, 90, 30)));
        params.add(new FormField("p" + pno++, 
          Messages.getText("doc.fp.Radius"), 
          new SliderParam(this, 0, 50, 5, 10, 5)));
        params.add(new FormField("p" + pno++, 
          Messages.getText("doc.fp.Color"), 
          new ColorParam(this, Color.BLACK)));
      } else if (aFilter.equals("glow")) {
        params.add(new FormField("p" + pno++, 
          Messages.getText("doc.fp.Radius"), 
          new SliderParam(this, 0, 50, 5, 10, 10)));
      } else if (aFilter.equals("dissolve")) {
        params.add(new FormField("p" + pno++, 
          Messages.getText("doc.fp.Dissolve"), 
          new SliderParam(this, 0, 100, 0, 10, 80)));
      } else if (aFilter.equals("scale")) {
        params.add(new FormField("p" + pno++,
          "X", new ChoiceParam(this,
          new String[] { "0.1", "0.2", "0.3", "0.4",
          "0.5", "0.6", "0.7", "0.8", "0.9", "1" }, "1")));
        params.add(new FormField("p" + pno++,
          "Y", new ChoiceParam(this,
          new String[] { "0.1", "0.2", "0.3", "0.4",
          "0.5", "0.6", "0.7", "0.8", "0.9", "1" }, "1")));
      }
      params.add(dialog.createLabelParam());
      return params;
    }
    
    /** 
     * Applies the filter if auto apply is selected.
     */
    protected void applyIfAuto() {
      // The auto apply flag is checked on every single field change.
      if (dialog.autoApplyBox.isSelected()) {  	  
        dialog.owner.getActiveComponent().setAttribute(":filterParam", 
          getParam());
      }  	
    }

    /**
     * Returns the edit component.
     * 
     * @return the component
     */
    public Component getComp() {
      return panel;
    }
    
    /**
     * Sets the action listener for parameter changes.
     * 
     * @param aListener the listener
     */
    public void setChangeListener(ActionListener aListener) {
    }

    /**
     * Merges the parameter into a single string.
     * 
     * @return a string containing the concatenated parameters
     */
    public String getParam() {
      dialog.items = params;
      StringBuffer buffer = new StringBuffer();
      // size() - 1 skips the trailing label field. A value containing a comma would be split apart
      // again by setParam.
      for (int i = 0; i < params.size() - 1; i++) {
        if (i > 0) {
          buffer.append(",");
        }
        buffer.append(dialog.getItemValue(
          ((FormField)params.get(i)).name));
      }
      return buffer.toString();
    }

    /**
     * Splits the parameter string and put the values to the editor
     * fields.
     * 
     * @param aValue the parameter string
     */
    public void setParam(String aValue) {
      // aValue must not be null. An empty string splits into one empty item, which is set into p0.
      String[] items = aValue.split(",");
      dialog.items = params;
      for (int i = 0; i < items.length; i++) {
        dialog.setItemValue("p" + i, items[i]);
      }
    }

    /** Filter param that accepts a color. */
    static class ColorParam extends ColorField {
      /** The parent editor. */
      final FilterParamEditor editor;
      
      /**
       * Constructor.
       * 
       * @param aOwner the parent parameter editor
       * @param aColor the initial color
       */
      public ColorParam(FilterParamEditor aOwner, Color aColor) {
        super(aColor);
        editor = aOwner;
      }
      
      /** 
       * Event listener: color changed.
       * 
       * @param aColor the color
       */
      public void onColorChanged(Color aColor) {
        editor.applyIfAuto();
      }
    }
    
    /** Filter param that accepts combo box values. */
    static class ChoiceParam extends ChartTypeComboBox {
      /** The parent filter editor. */
      final FilterParamEditor editor;
      
      /**
       * Constructor.
       * 
       * @param aOwner the parent parameter editor
       * @param aValues the possible values
       * @param aInitial the initial value
       */
      public ChoiceParam(FilterParamEditor aOwner, String[] aValues, 
        String aInitial) {
        super();
        editor = aOwner;
    	  // Editable, so a value outside aValues can be typed in or set through setParam.
    	  setEditable(true);
        for (int i = 0; i < aValues.length; i++) {
          addItem(aValues[i]);
        }
        if (aInitial != null) {
          setSelectedItem(aInitial);
        }
        // The listener is added after the initial selection, so building the field does not
        // trigger an apply.
        addActionListener(new ChoiceActionListener(this));
      }  
    }
    
    /** Filter param that accepts integer values. */
    static class SliderParam extends JSlider {    
      /** The parent filter editor. */
      final FilterParamEditor editor;
      
      /**
       * Constructor.
       * 
       * @param aOwner the parent parameter editor
       * @param aFrom the start of the range
       * @param aTo the end of the range
       * @param aInitial the initial value
       * @param aMajorStep the major step
       * @param aMinorStep the minor step
       */
      public SliderParam(FilterParamEditor aOwner, int aFrom, int aTo,
        int aInitial, int aMajorStep, int aMinorStep) {
        super(aFrom, aTo, aInitial);
        editor = aOwner;
        setPaintLabels(true);
      	setMajorTickSpacing(aMajorStep);
      	// Minor ticks are set only for a positive step, so -1 or -90 leaves them off.
      	if (aMinorStep > 0) {
      	  setMinorTickSpacing(aMinorStep);
      	}
      	setPaintTicks(true);
        // Registered last, so the initial value and the tick settings do not trigger an apply.
        addChangeListener(new SliderChangeListener(this));
      }
    }
  }
}
