/*
 * Models one node of a document tree: a generated or supplied name, string attributes, a child
 * list and the subset of attributes whose values are templates. Elements are duplicated by
 * reflection through each subclass's public (Document2, HashMap) constructor, so attributes, not
 * fields, carry state into copies. render builds such a copy for the outer document of a
 * connection, resolves its attribute values against that connection, then renders each child and
 * merges the result into the copy. How a child is merged depends on its class and target type: it
 * is added whole, flattened into its children, wrapped as a GroupRef, or split into paragraphs.
 * expandTemplates resolves template values against the element's own document instead of a
 * connection.
 */
package com.hg.doc;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.awt.Point;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Element3 implements Cloneable
{
    /**
     * Shared by every element in every document; nextId is synchronized so concurrent
     * constructions never get the same number.
     */
    private static int idCounter = 0;
    public static final String TYPE_TEXT = "TEXT";

    private static synchronized int nextId()
    {
        return idCounter++;
    }

    public String kind;
    public Document2 context;
    /**
     * Raw list; every method here casts each entry to Element3, so nothing else may be stored in
     * it.
     */
    public ArrayList children = new ArrayList();
    public String name;

    /**
     * Holds only keys whose values pass ListTextLookup.hasValue; setAttributes removes a key whose
     * new value does not.
     */
    protected HashMap attributes = new HashMap();
    /**
     * Always a subset of attributes: the entries whose values ListTextLookup.isTemplate flags,
     * kept in step by setAttributes.
     */
    protected HashMap templateAttributes = new HashMap();
    protected Element3 parent;
    /**
     * Null until applyAttributes first runs on this element; after that it holds this element's
     * attributes overlaid by the values resolved in the last render.
     */
    protected HashMap computedAttributes;

    /**
     * Goes through createCopy rather than super.clone, so the result is a new instance with the
     * same attributes and name but an empty child list.
     */
    public Object clone()
    {
        return createCopy(context);
    }

    /**
     * The name is generated before initDefaults, so every element has one even when no map
     * supplies it. Because initDefaults runs inside this constructor, a subclass's own field
     * initializers run after it and overwrite any field an override sets that also has an
     * initializer.
     */
    public Element3(Document2 document)
    {
        context = document;
        generateName();
        initDefaults();
    }

    /**
     * Sets kind and the field defaults; runs in the constructor before any attributes are loaded.
     */
    protected void initDefaults()
    {
    }

    /**
     * The map is applied after the defaults, so its values win, and a "name" key replaces the
     * generated name.
     */
    public Element3(Document2 document, HashMap map)
    {
        this(document);
        setAttributes(map);
    }

    protected void generateName()
    {
        // Names are "x" plus the counter, e.g. "x0" for the first element created; a copy later
        // overwrites this with the source's name.
        name = new StringBuffer("x").append(nextId()).toString();
    }

    /**
     * Rebinds the whole subtree, since each child recurses into its own children.
     */
    public void setContext(Document2 document)
    {
        context = document;
        for(int i = 0; i < children.size(); ++i)
            ((Element3) children.get(i)).setContext(document);
    }

    /**
     * The copy belongs to the outer document for cn, not to this.context. Its attributes are
     * resolved before renderChildren fills it, so the merge rules there see the rendered copy and
     * the rendered children.
     */
    public Element3 render(DbConnection cn) throws HgException
    {
        Document2 tmp = DocContext2.getOuterDoc(cn);
        Element3 copy = createCopy(tmp);
        applyAttributes(cn, copy);
        renderChildren(cn, copy);
        return copy;
    }

    /**
     * Only keys whose stored value contains "$[" are resolved. A "param" value is parsed into
     * pairs, each pair value resolved on its own, and the pairs written back as one param string.
     */
    public void expandTemplates()
    {
        if(templateAttributes.size() > 0)
        {
            HashMap values = new HashMap();
            String key, value;
            HashMap params, paramValues;
            for(Iterator it = templateAttributes.keySet().iterator(); it.hasNext();)
            {
                key = (String) it.next();
                value = (String) templateAttributes.get(key);
                if(value.indexOf("$[") >= 0)
                { // template
                    if(key.equals("param"))
                    {
                        params = new HashMap();
                        paramValues = new HashMap();
                        CdocComponent.parseParams(params, value);
                        for(Iterator it2 = params.keySet().iterator(); it2.hasNext();)
                        {
                            String paramKey = (String) it2.next();
                            paramValues.put(paramKey, ListTextLookup.resolve((String) params.get(paramKey), context));
                        }
                        value = ExtAttribute.toParamString(paramValues);
                        values.put(key, value);
                    }
                    else
                        values.put(key, ListTextLookup.resolve(value, context));
                }
            }
            // setAttributes would drop or rewrite template entries once the resolved values are no
            // longer templates; restoring the saved map keeps the raw templates so a later call
            // can expand them again.
            HashMap saved = (HashMap) templateAttributes.clone();
            setAttributes(values);
            templateAttributes = saved;
        }
    }

    protected void onNameSet(String name)
    {

    }

    /**
     * Builds an element of this element's own class through its (Document2, HashMap) constructor,
     * like copyTree; children are not copied.
     */
    protected Element3 createCopy(Document2 document)
    {
        try
        {
            // getConstructor finds only public constructors, so a subclass without a public
            // (Document2, HashMap) constructor makes every copy fail with IllegalStateException.
            Constructor co = getClass().getConstructor(new Class[]{Document2.class, HashMap.class});
            return (Element3) co.newInstance(new Object[]{document, getAttributes()});
        }
        catch(Exception ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Each child is rendered and merged into copy by the first matching rule below. Cells that
     * refuse to render and null results are skipped. Children are handled in list order, so the
     * merged order follows the original order.
     */
    public void renderChildren(DbConnection cn, Element3 copy) throws HgException
    {
        Element3 child, c;
        for(int i = 0; i < children.size(); ++i)
        {
            child = (Element3) children.get(i);
            if(child instanceof Cell2 && !((Cell2) child).shouldRender(cn))
                continue;

            c = child.render(cn);
            if(c == null)
                continue;

            // An autoout cell whose content overflows its box is dissolved: for example a box of
            // 100x50 with content of 120x50 gives 120 > 100, so the cell's children are lifted
            // into copy and the cell itself is dropped.
            if(c instanceof Cell2 && ((Cell2) c).sizeMode.equals("autoout"))
            {
                Cell2 max = (Cell2) c;
                Point p1 = max.getBoxSize();
                Point p2 = max.getContentSize();
                if(p2.x > p1.x || p2.y > p1.y)
                {
                    addChildrenFrom(copy, (Cell2) c);
                    continue;
                }
            }

            // Cross tabs are added whole before any of the later rules are tried.
            if(child instanceof CrossTab)
            {
                copy.children.add(c);
                continue;
            }
            // This cast relies on LoopShape being a Cell2. Each generated cell is lifted into
            // copy. Direction 3 lifts only the cell's children; otherwise the cell is shifted by
            // the loop's own offset and place.
            if(child instanceof LoopShape && !(c instanceof DataSetComponent) && (this instanceof Cell2 || this instanceof Paragraph2))
            {
                Cell2 theParentCell = (Cell2) child;
                for(int k = 0; k < c.children.size(); ++k)
                {
                    Cell2 cell = (Cell2) c.children.get(k);
                    if(child instanceof LoopShape && ((LoopShape) child).direction == 3)
                        addChildrenFrom(copy, cell);
                    else
                    {
                        // Offsets accumulate: with a loop offsetX of 5, a rendered loop x of 10
                        // and a cell offsetX of 2, the cell ends with offsetX 17.
                        cell.offsetX += theParentCell.offsetX + ((Cell2) c).x;
                        cell.offsetY += theParentCell.offsetY + ((Cell2) c).y;
                        copy.children.add(cell);
                    }
                }
                // Only a Cell2 parent is laid out again after the lifted cells arrive; a
                // Paragraph2 parent is not.
                if (this instanceof Cell2)
                    ((Cell2) copy).layout();
                continue;
            }

            else if(context.expandInputs && c instanceof InputElement)
            {
                boolean xdoc = ((InputElement) c).type.equals("xdoc") || ((InputElement) c).type.equals("html");
                Element3 expanded = InputElement.toElement(context, (InputElement) c, copy instanceof Cell2);
                if(expanded instanceof Paragraph2)
                    copy.children.addAll(expanded.children);
                else if(xdoc && !(expanded instanceof ImageElement))
                    copy.children.addAll(expanded.children);
                else if(expanded instanceof ImageElement)
                {
                    if(((ImageElement) expanded).imageData.length() > 0)
                        copy.children.add(expanded);
                }
                else
                    copy.children.add(expanded);
            }
            else if(child instanceof CdocComponent)
            {
                CdocComponent cdoc = (CdocComponent) child;
                if(isContentType(cdoc.tarType))
                    addChildrenFrom(copy, (Cell2) c);
                else if(cdoc.tarType.equals("group") || cdoc.tarType.equals("gshape"))
                    copy.children.add(toBox((Cell2) c));
                else
                    copy.children.add(c);
            }
            else if(child instanceof HttpElement)
            {
                HttpElement http = (HttpElement) child;
                if(isContentType(http.tarType))
                    addChildrenFrom(copy, (Cell2) c);
                else if(http.tarType.equals("group") || http.tarType.equals("gshape"))
                    copy.children.add(toBox((Cell2) c));
                else
                    copy.children.add(c);
            }
            else if(child instanceof GroupCell)
            {
                GroupCell group = (GroupCell) child;
                if(isContentType(group.tarType))
                    addChildrenFrom(copy, (Cell2) c);
                else if(group.tarType.equals("group") || group.tarType.equals("gshape"))
                    copy.children.add(toBox((Cell2) c));
                else
                    copy.children.add(c);
            }
            else if(child instanceof TarShapeSettings)
            {
                if(isContentType(((TarShapeSettings)child).tarType))
                    addChildrenFrom(copy, (Cell2) c);
                else
                    copy.children.add(c);
            }
            else if(child instanceof Paragraph2)
                splitBlocks(copy.children, (Paragraph2) c);
            else if(child instanceof DictionaryElement)
            {
                // Cell values are mapped before merging. "rect" adds the element, "content"
                // flattens it, and any other target type adds nothing.
                DictionaryElement map = (DictionaryElement) c;
                map.mapCellValues();
                if(map.tarType.equals("rect"))
                    copy.children.add(map);
                else if(map.tarType.equals("content"))
                    addChildrenFrom(copy, map);
            }
            else if(child instanceof SwitchField)
            {
                // A result that is not a Cell2 is always added whole. For a cell, "content"
                // flattens it and any type other than "rect" or "content" adds nothing.
                SwitchField sw = (SwitchField) child;
                if(sw.targetType.equals("rect") || !(c instanceof Cell2))
                    copy.children.add(c);
                else if(sw.targetType.equals("content"))
                    addChildrenFrom(copy, (Cell2) c);
            }
            else
                copy.children.add(c);
        }
    }

    /**
     * Lays c out in autosize mode so it fits its content, then sets sizeMode to "normal" whatever
     * it was before, and stores c serialized as XML in the box's text. The box carries c's
     * attributes, including its name.
     */
    public static GroupRef toBox(Cell2 c)
    {
        GroupRef box = new GroupRef(c.context, c.getAttributes());
        c.sizeMode = "autosize";
        c.layout();
        c.sizeMode = "normal";
        String text = AttributeUtil.toXml(c);
        box.text = text;
        return box;
    }

    /**
     * The match is exact and case-sensitive; a null type throws NullPointerException.
     */
    private static boolean isContentType(String type)
    {
        if(type.equals("content") || type.equals("text"))
            return true;
        else
            return false;
    }

    /**
     * When this element is a paragraph with more than one child, the group's first Paragraph2
     * child is unwrapped so its children join the surrounding flow. Any later paragraphs, and all
     * other children, are added as they are. For example, a group of [text, P1, P2] adds text,
     * P1's children, then P2. Otherwise all of the group's children are added directly.
     */
    private void addChildrenFrom(Element3 parent, Cell2 group)
    {
        if(this instanceof Paragraph2 && children.size() > 1)
        {
            boolean start = true;
            for(int i = 0; i < group.children.size(); ++i)
            {
                Element3 child = (Element3) group.children.get(i);
                if(start && child instanceof Paragraph2)
                {
                    parent.children.addAll(child.children);
                    start = false;
                }
                else
                    parent.children.add(child);
            }
        }
        else
            parent.children.addAll(group.children);
    }

    /**
     * With no paragraph among the children, the container is added whole. Otherwise each run of
     * non-paragraph children is wrapped in a new Paragraph2 with the container's attributes, and
     * the nested paragraphs keep their place. For example, [t1, P, t2, t3] becomes [P'(t1), P,
     * P'(t2, t3)].
     */
    private static void splitBlocks(ArrayList list, Paragraph2 container)
    {
        boolean subs = false;
        for(int i = 0; !subs && i < container.children.size(); ++i)
        {
            if(container.children.get(i) instanceof Paragraph2)
                subs = true;
        }
        if(subs)
        {
            HashMap pAttrs = container.getAttributes();
            Paragraph2 p = null;
            for(int i = 0; i < container.children.size(); ++i)
            {
                if(container.children.get(i) instanceof Paragraph2)
                {
                    if(p != null)
                    {
                        list.add(p);
                        p = null;
                    }
                    list.add(container.children.get(i));
                }
                else
                {
                    if(p == null)
                        p = new Paragraph2(container.context, pAttrs);
                    p.children.add(container.children.get(i));
                }
            }
            if(p != null)
                list.add(p);
        }
        else
            list.add(container);
    }

    protected void applyAttributes(DbConnection cn, Element3 copy) throws HgException
    {
        // Iterating a clone while putting values back only replaces values of existing keys, so
        // the key set never changes during the loop.
        HashMap copyAttrs = (HashMap) copy.attributes.clone();
        String key, value;
        for(Iterator it = copyAttrs.keySet().iterator(); it.hasNext();)
        {
            key = (String) it.next();
            value = (String) copyAttrs.get(key);
            if(key.equals("param"))
            {
                HashMap params = new HashMap();
                HashMap values = new HashMap();
                CdocComponent.parseParams(params, value);
                for(Iterator it2 = params.keySet().iterator(); it2.hasNext();)
                {
                    String paramKey = (String) it2.next();
                    values.put(paramKey, ListTextLookup.resolveQuery(cn, (String) params.get(paramKey)));
                }
                value = ExtAttribute.toParamString(values);
                copyAttrs.put(key, value);
            }
            else
                copyAttrs.put(key, ListTextLookup.resolveQuery(cn, value));
        }
        // setAttributes drops any key whose resolved value has no value, so the copy can end up
        // with fewer attributes than this element.
        copy.setAttributes(copyAttrs);
        if(computedAttributes == null)
            computedAttributes = new HashMap();
        else
            computedAttributes.clear();
        // This element's own attributes go in first, so where both maps have a key, the resolved
        // value wins.
        computedAttributes.putAll(getAttributes());
        computedAttributes.putAll(copyAttrs);
    }

    /**
     * The value passes through the same MapUtil.getString and hasValue checks as setAttributes, so
     * a value that has no value removes the attribute.
     */
    public void setAttribute(String name, Object value)
    {
        HashMap attrs = new HashMap();
        attrs.put(name, value);
        setAttributes(attrs);
    }

    /**
     * Returns a new map each call. "name" is put last, so the field wins over a stored "name"
     * attribute (a renamed element keeps its new name).
     */
    public HashMap getAttributes()
    {
        HashMap map = new HashMap();
        map.putAll(attributes);
        map.put("name", name);
        return map;
    }

    /**
     * The "name" key is read separately after the loop: a map without one keeps the current name.
     */
    public void setAttributes(HashMap map)
    {
        String key;
        for(Iterator it = map.keySet().iterator(); it.hasNext();)
        {
            key = (String) it.next();
            String value = MapUtil.getString(map, key, "");
            if(ListTextLookup.hasValue(value))
            {
                attributes.put(key, value);
                if(ListTextLookup.isTemplate(value))
                    templateAttributes.put(key, value);
                else
                    templateAttributes.remove(key);
            }
            else
            {
                attributes.remove(key);
                templateAttributes.remove(key);
            }
        }
        name = MapUtil.getString(map, "name", name);
    }

    /**
     * Searches depth-first in pre-order and ignores case, returning the first match or null.
     */
    public Element3 findByName(String name)
    {
        Element3 result = null;
        if(this.name.equalsIgnoreCase(name))
            result = this;
        else
        {
            for(int i = 0; i < children.size(); ++i)
            {
                result = ((Element3) children.get(i)).findByName(name);
                if(result != null)
                    return result;
            }
        }
        return result;
    }

    /**
     * Ignores both arguments and returns the element's name.
     */
    public Object evaluate(DbConnection cn, String name)
    {
        return toString();
    }

    /**
     * Matches the key exactly, unlike the two-argument form, which finds the key ignoring case.
     */
    public Object getAttribute(String name)
    {
        return getAttributes().get(name);
    }

    public Object getAttribute(String name, Object deflt)
    {
        Map map = getAttributes();
        Object val = map.get(MapUtil.findKeyIgnoreCase(map, name));
        return val != null ? val : deflt;
    }

    public String toString()
    {
        return name;
    }

    public void onValueChanged(String name){}

    /**
     * Unlike createCopy, this copies the whole subtree. The constructor is looked up by the
     * document's runtime class, so a Document2 subclass needs a matching constructor. Any failure
     * is wrapped in HgException.
     */
    public static Element3 copyTree(Document2 document, Element3 org) throws HgException
    {
        try
        {
            Class cl = org.getClass();
            Class[] params = new Class[]{document.getClass(), HashMap.class};
            Constructor co;
            co = cl.getConstructor(params);
            Element3 copy = (Element3) co.newInstance(new Object[]{document, org.getAttributes()});

            for(int i = 0; i < org.children.size(); ++i)
                copy.children.add(copyTree(document, (Element3) org.children.get(i)));
            return copy;
        }
        catch(Exception ex)
        {
            throw new HgException(ex);
        }
    }

    protected Object lookupComputed(String name)
    {
        try
        {
            // Before the first applyAttributes the map is null, so this throws, and the catch
            // falls back to getAttribute.
            return computedAttributes.get(MapUtil.findKeyIgnoreCase(computedAttributes, name));
        }
        catch(Exception ex)
        {
            return getAttribute(name);
        }
    }
}
