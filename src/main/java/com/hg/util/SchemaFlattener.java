/*
 * Turns an XSD document into a plain element tree in which references are replaced by the content
 * they name. flatten first runs buildSchema to copy the schema into a temporary tree of named
 * elements, attributes and ref markers, then expandElement walks that tree from its first
 * top-level entry, copying into a new document and substituting each ref with the definition found
 * by XPath. The expanding field holds the chain of definitions currently being expanded, shared
 * across the recursion to stop cycles.
 */
package com.hg.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Flattens an XSD by expanding all references.
 */
public class SchemaFlattener {
  
  private Document document;
  
  /**
   * Pushed before and popped after each nested expansion, so it only holds the current chain of
   * definitions.
   */
  private List expanding = new ArrayList();
    
  public SchemaFlattener(Document document) {
    this.document = document;
  }
  
  /**
   * Example: a top-level element order of type OrderType plus a complexType OrderType whose
   * sequence holds element id builds tmpRoot/order/ref(ref=OrderType, type=type) and
   * tmpRoot/OrderType/id; expanding merges OrderType's children into the order root, giving order
   * containing id. A schema with no top-level entries yields an empty document.
   */
  public Document flatten() throws CloneNotSupportedException {
    Document fdoc = DocumentHelper.createDocument();
    
    Element root = document.getRootElement();
    Element tmpRoot = DocumentHelper.createElement("tmpRoot");
    buildSchema(tmpRoot, root);
    List rootElements = tmpRoot.elements();
    if (rootElements.size() > 0) {
      Document tdoc = DocumentHelper.createDocument();
      // tmpRoot has to belong to a document so the //name XPath lookups in expandElement can
      // search the whole temporary tree.
      tdoc.add(tmpRoot);
      Element froot = fdoc.addElement(((Element)rootElements.get(0)).getName());
      expandElement(tdoc, (Element)rootElements.get(0), froot);
    }
    
    return fdoc;
  }
  
  private void expandElement(Document tdoc, Element telem, Element felem) throws CloneNotSupportedException {
    for (Iterator it = telem.attributeIterator(); it.hasNext(); ) {
      Attribute atr = (Attribute)it.next();
      felem.add((Attribute)atr.clone());
    }
    for (Iterator it = telem.elementIterator(); it.hasNext(); ) {
      Element elem = (Element)it.next();
      // A ref node is replaced by the first element anywhere in the temporary tree named like its
      // ref attribute; a reference matching nothing adds nothing.
      if (elem.getName().equals("ref")) {
        try {
          Element refElem = null;
          Node refNode = tdoc.selectSingleNode("//" + elem.attributeValue("ref"));
          if (refNode != null) {
            refElem = (Element)refNode;
          }
          if (refElem != null) {
            Element referrer;
            // Element references get their own child named after the reference, while type, group,
            // complexType and attributeGroup references merge the definition's attributes and
            // children into the current element.
            if (elem.attributeValue("type").equals("element")) {
              referrer = felem.addElement(elem.attributeValue("ref"));
            } else {
              referrer = felem;
            }
            
            // make sure not to recurse endlessly
            if (expanding.contains(refElem)) {
              refElem = null;
            }
            // Also skips the expansion when an ancestor of the referrer already carries the
            // definition's name, cutting recursion through definitions reached under the same
            // name.
            for (Element p = referrer.getParent(); refElem != null && p != null; p = p.getParent()) {
              if (p.getName().equals(refElem.getName())) {
                refElem = null;
                break;
              }
            }
            
            if (refElem != null) {
              expanding.add(refElem);
              try {
                expandElement(tdoc, refElem, referrer);
              } finally {
                expanding.remove(expanding.size() - 1);
              }
            }
          }
        } catch (Exception e) {
          // The failure is printed and the remaining children are still expanded.
          e.printStackTrace();
        }
      } else {
        // Non-ref nodes are copied by name, then their attributes and children are copied in the
        // recursive call.
        Element felem2 = felem.addElement(elem.getName());
        expandElement(tdoc, elem, felem2);
      }
    }
  }

  /**
   * Parses the schema document and creates virtual elements for each
   * schema element, attribute, and reference. Named elements, groups,
   * complex types and attribute groups become elements carrying their
   * declared name. Default and fixed values of elements and attributes
   * are preserved. References to other definitions are recorded as
   * <code>ref</code> nodes holding the referenced name and its kind.
   */
  private Element buildSchema(Element v, Element xsd) {
    // alle elements durchiterieren und folgende arten von tags behandeln
    for (Iterator i = xsd.elementIterator(); i.hasNext(); ) {
      // Each child is classified by local name; an element child with neither name nor ref matches
      // no branch, so its subtree is skipped.
      Element tmp = (Element)i.next();
      
      // ----------------------------------------------------
      // ### <xs:element>
      // ----------------------------------------------------
      if (tmp.getName().equals("element")) {
        // xs:element IMMER in v
        if (tmp.attributeValue("name") != null) {
          // das element hat einen bezeichner und eine eigene definition
          Element elem = v.addElement(tmp.attributeValue("name"));
          // fixed takes precedence over default; with neither, the null default leaves the text
          // unset.
          String fdef = getFixedOrDefault(tmp, (String)null);
          if (fdef != null) {
            elem.setText(fdef);
          }
          buildSchema(elem, tmp);
            
          // wenn element ein type-definition ist, dann als referenz hinzufügen
          if (tmp.attributeValue("type") != null) {
            String type = tmp.attributeValue("type");
            // typen hierbei nur dann, wenn sie NICHT im schema-namespace liegen
            if (!type.startsWith("xs:") && !type.startsWith("xsd:")) {
              // Built-in xs: and xsd: types get no ref; any other type becomes a type ref whose
              // content is later merged into this element.
              Element ref = elem.addElement("ref");
              ref.addAttribute("ref", tmp.attributeValue("type"));
              ref.addAttribute("type", "type");
            }
          }
          
        } else if (tmp.attributeValue("ref") != null) {
          // das element referenziert ein anderes
          Element ref = v.addElement("ref");
          ref.addAttribute("ref", tmp.attributeValue("ref"));
          ref.addAttribute("type", "element");
        }
      } // <xs:element>
      
      
      // ----------------------------------------------------
      // ### <xs:attribute>
      // ----------------------------------------------------
      else if (tmp.getName().equals("attribute") && tmp.attributeValue("name") != null) {
        // das element hat einen bezeichner und eine eigene definition
        if (v != null) {
          // Named attributes land on the current element with their fixed or default value, else
          // an empty string; attributes without a name fall to the final branch, which only scans
          // their children.
          v.addAttribute(tmp.attributeValue("name"), getFixedOrDefault(tmp, ""));
        }
      } // <xs:attribute>
      
      
      // ----------------------------------------------------
      // ### <xs:group>
      // ----------------------------------------------------
      else if (tmp.getName().equals("group")) {
        if (tmp.attributeValue("name") != null) {
          // A named group becomes an element of that name holding its content, a ref becomes a
          // group ref, and an anonymous group is folded into the current element; the complexType
          // and attributeGroup branches follow the same pattern.
          Element weird = v.addElement(tmp.attributeValue("name"));
          buildSchema(weird, tmp);
        } else if (tmp.attributeValue("ref") != null) {
          Element ref = v.addElement("ref");
          ref.addAttribute("ref", tmp.attributeValue("ref"));
          ref.addAttribute("type", "group");
        } else {
          buildSchema(v, tmp);
        }
      } // <xs:group>
      
      
      // ----------------------------------------------------
      // ### <xs:complexType>
      // ----------------------------------------------------
      else if (tmp.getName().equals("complexType")) {
        if (tmp.attributeValue("name") != null) {
          Element weird = v.addElement(tmp.attributeValue("name"));
          buildSchema(weird, tmp);
        } else if (tmp.attributeValue("ref") != null) {
          Element ref = v.addElement("ref");
          ref.addAttribute("ref", tmp.attributeValue("ref"));
          ref.addAttribute("type", "complexType");
        } else {
          buildSchema(v, tmp);
        }
      } // <xs:complexType>
      
      
      // ----------------------------------------------------
      // ### <xs:attributeGroup>
      // ----------------------------------------------------
      else if (tmp.getName().equals("attributeGroup")) {
        if (tmp.attributeValue("name") != null) {
          Element weird = v.addElement(tmp.attributeValue("name"));
          buildSchema(weird, tmp);
        } else if (tmp.attributeValue("ref") != null) {
          Element ref = v.addElement("ref");
          ref.addAttribute("ref", tmp.attributeValue("ref"));
          ref.addAttribute("type", "attributeGroup");
        } else {
          buildSchema(v, tmp);
        }
      } // <xs:attributeGroup>
      
      
      // ----------------------------------------------------
      // ### alle sonstigen tags rekursiv testen
      // ----------------------------------------------------
      else {
        // Structural tags such as schema, sequence or choice add nothing themselves; their
        // children attach to the current element.
        buildSchema(v, tmp);
      }
              
    }
    
    return v;
  }
  
  private String getFixedOrDefault(Element xsdelem, String def) {
    String str = xsdelem.attributeValue("fixed");
    if (str == null) str = xsdelem.attributeValue("default");
    if (str == null) str = def;
    return str;      
  }
    
}
