/*
 * Loop shape that repeats its child content while a condition holds. render builds a master cell,
 * then on each pass creates an item cell, renders the children into it and places it after the
 * previous one. The index field also serves as the value of the computed property i.
 * setAttributes, getAttributes and clone carry the condition along with the other saved
 * properties.
 */
package com.hg.doc;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class WhileBlock extends LoopShape {
    public String condition;

    public WhileBlock(Document2 context, HashMap properties) {
        super(context,properties);
    }

    public WhileBlock(Document2 context) {
        super(context);
    }

    protected void initDefaults() {
        super.initDefaults();
        kind="while";
        // Default condition string; setAttributes replaces it when the properties contain a
        // condition.
        condition="1=2";
    }

    public Element3 render(DbConnection dbc) throws HgException {
        // index is 0 while the master cell is configured and 1-based for items, so "i" in
        // lookupComputed gives 0 for the master and 1, 2, ... for items.
        index=0;
        Cell2 master=new Cell2(DocContext2.getOuterDoc(dbc),getAttributes());
        applyAttributes(dbc,master);

        if (direction==2) {
            master.x=0;
            master.y=0;
        }

        int offset=0;
        index=1;
        int rc=0;
        String cond=condition;

        // The loop has no pass limit here; it ends only when testCondition returns false or
        // throws.
        while(Iterators.testCondition(dbc,cond)) {
            // Each item is built from the same attributes as the master and named after the block
            // with its 1-based index, e.g. name_1, name_2.
            Cell2 tmp=new Cell2(DocContext2.getOuterDoc(dbc),getAttributes());
            tmp.name=name+"_"+index;
            applyAttributes(dbc,tmp);
            renderChildren(dbc,tmp);
            // Measuring must come before the offset step, which reads the item's extent.
            tmp.measure();

            // stack the items one after another along the loop direction
            if (direction==0) {
                // Direction 0 stacks items by advancing y by each item's extentX, and direction 1
                // advances x by extentY. For direction 2, items keep the position applyAttributes
                // gave them.
                tmp.y=offset;
                tmp.x=0;
                offset+=tmp.extentX;
            }
            else if (direction==1) {
                tmp.x=offset;
                tmp.y=0;
                offset+=tmp.extentY;
            }
            master.children.add(tmp);
            index++;
            // advance receives the pass count before it is incremented: 0, 1, 2, ...
            Iterators.advance(rc++);
        }

        master.measure();

        // In the auto height modes the total comes from the measured master; otherwise direction 0
        // uses the summed offset and other directions keep the block's own extentX.
        if (sizeMode=="autoheight" ||
              sizeMode=="autosize") {
            totalHeight=master.extentX;
        }
        else {
            if (direction==0) {
                totalHeight=offset;
            }
            else {
                totalHeight=extentX;
            }
        }

        if (sizeMode=="autowidth" ||
              sizeMode=="autosize") {
            totalWidth=master.extentY;
        }
        else {
            if (direction==1) {
                totalWidth=offset;
            }
            else {
                totalWidth=extentY;
            }
        }
        return master;
    }

    public Object lookupComputed(String property) {
        if (property.equals("i")) {
            return new Long(index);
        }
        return super.lookupComputed(property);
    }

    public void setAttributes(HashMap properties) {
        super.setAttributes(properties);
        condition=MapUtil.getString(properties,"condition",condition);
    }

    public HashMap getAttributes() {
        HashMap properties=super.getAttributes();
        properties.put("condition",condition);
        // The inherited attributes map is copied last, so its entries override same-named keys,
        // condition included.
        properties.putAll(attributes);
        return properties;
    }

    @Override
    public Object clone() {
        // The copy is rebuilt from the saved properties, so it carries only state that
        // getAttributes writes.
        return new WhileBlock(context,getAttributes());
    }
}
