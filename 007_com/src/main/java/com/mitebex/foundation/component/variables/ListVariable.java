package com.mitebex.foundation.component.variables;

import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ListVariable extends FoundationObject implements Variable,
        Serializable {
    private static final long serialVersionUID = -6255602664627734434L;

    private String name;

    private List<Variable> list;

    public ListVariable() {
        this.name = "";
        this.list = new ArrayList<Variable>();
    }

    public ListVariable(String name) {
        this();
        this.setName(name);
    }

    /**
     * Returns true if this variable has a name, false otherwise.
     * 
     * @return True if the variable has a name, false otherwise.
     */
    public boolean hasName() {
        return !this.getName().trim().equals("");
    }

    /**
     * Sets the name od the variable.
     * 
     * @param name
     *            The new name of the variable.
     */
    public void setName(String name) {
        if (name != null) {
            this.name = name;
        }
    }

    /**
     * Returns the name of the variable.
     * 
     * @return The name of the variables.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Adds a String name/value pair to the list.
     * 
     * @param name
     *            The name of the variable to add.
     * @param value
     *            The value of the variable to add.
     */
    public void add(String name, String value) {
        this.add(new StringVariable(name, value));
    }

    /**
     * Adds a variable to the list.
     * 
     * @param obj
     *            The variable to add to the list.
     */
    public void add(Variable obj) {
        this.getList().add(obj);
    }

    /**
     * Returns an iterator over the set of variables contained within the list.
     * 
     * @return An iterator over the set of variables contained within the list.
     */
    public Iterator<Variable> getVariables() {
        return this.getList().iterator();
    }

    /**
     * Returns true if this list contains a variable with the name specified,
     * false otherwise.
     * 
     * @param name
     *            The name of the variable.
     * @return True if this list contains a variable with the name specified,
     *         false otherwise.
     */
    public boolean hasVariable(String name) {
        Iterator i = this.getList().iterator();
        Variable v = null;
        while (i.hasNext()) {
            v = (Variable) i.next();
            if (v.getName().compareTo(name) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the variable in the list that has the name specified or null if
     * there is no variable in the list with the name specified.
     * 
     * @param name
     *            The name of the variable to find.
     * @return The variable in the list that has the name specified or null if
     *         there is no variable in the list with the name specified.
     */
    public Variable getVariable(String name) {
        Iterator i = this.getList().iterator();
        Variable v = null;
        while (i.hasNext()) {
            v = (Variable) i.next();
            if (v.getName().compareTo(name) == 0) {
                return v;
            }
        }

        return null;
    }

    /**
     * Returns the list.
     * 
     * @return The list.
     */
    protected List<Variable> getList() {
        return this.list;
    }

    /**
     * Returns the ListVariable in Jdom document form.
     *
     * @return The jdom org.jdom.Element representation of the ListVariable.
     */
    public Element createElement() {
        Element e = new Element(this.getName());
        Iterator<Variable> i = this.getList().iterator();
        Variable v = null;
        Element ve = null;

        while (i.hasNext()) {
            v = i.next();
            if (v.getType() == VariableType.LIST) {
                e.addContent(((ListVariable) v).createElement());
            } else {
                ve = new Element(STRING_ELEMENT_NAME);
                ve.addContent(((StringVariable) v).stringValue());
                e.addContent(ve);
            }
        }

        return e;
    }

    /**
     * Returns the size of the list.
     * 
     * @return The size of the list.
     */
    public int size() {
        return this.getList().size();
    }

    /**
     * Returns the type of this variable.
     * 
     * @return The type of this variable.
     */
    public VariableType getType() {
        return VariableType.LIST;
    }

    private static final String STRING_ELEMENT_NAME = decode("");

    // Reverses the XOR masking applied to the class's string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 18;
                    break;
                case 1:
                    mask = 103;
                    break;
                case 2:
                    mask = 25;
                    break;
                case 3:
                    mask = 25;
                    break;
                default:
                    mask = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public ListVariable clone() {
        ListVariable l = new ListVariable(this.getName());

        Iterator<Variable> i = this.getList().iterator();
        Variable v = null;
        while (i.hasNext()) {
            v = i.next();
            l.add(v.clone());
        }

        return l;
    }
}
