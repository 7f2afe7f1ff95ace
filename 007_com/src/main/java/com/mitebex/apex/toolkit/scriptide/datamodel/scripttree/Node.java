package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.apex.toolkit.scriptide.util.XMLProperties;
import com.mitebex.apex.toolkit.scriptide.util.XMLable;
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.w3c.dom.Element;

/**
 * The <code>Node</code> class is the basic unit of data comprising the application's data model. It is an
 * abstract class which represents a node in a tree model, built on the <code>DefaultMutableTreeNode</code> class.
 * Children are kept sorted by a <code>NodeComparator</code>, and the data of each node is stored as
 * <code>XMLProperties</code>.
 */
public abstract class Node extends DefaultMutableTreeNode implements Cloneable, XMLable {
	private XMLProperties properties;
	private NodeComparator comparator = new NodeComparator();
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;
	
	/**
	 * Static switch consulted by <code>add</code>, <code>append</code>, <code>findIndex</code> and
	 * <code>sortChildren</code>.
	 */
	public static boolean flag;
	
	private static final String[] STRINGS;
	
	static {
		try {
			String[] strings = new String[4];
			strings[0] = decode(prepare(""));
			strings[1] = decode(prepare(""));
			strings[2] = decode(prepare(""));
			strings[3] = decode(prepare(""));
			STRINGS = strings;
			
			// join points passed to the exception logging aspect
			Factory factory = new Factory(STRINGS[3], Class.forName(STRINGS[2]));
			ajc$tjp_0 = factory.makeESJP(decode(prepare("")),
					factory.makeMethodSig("", decode(prepare("")), STRINGS[2], decode(prepare("")),
							decode(prepare("")), "", decode(prepare(""))), 200);
			ajc$tjp_1 = factory.makeESJP(decode(prepare("")),
					factory.makeMethodSig("", decode(prepare("")), STRINGS[2], decode(prepare("")),
							decode(prepare("")), "", decode(prepare(""))), 257);
		}
		catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Returns the name of this <code>Node</code>.
	 * @return the name of this <code>Node</code>
	 */
	public abstract String getName();
	
	/**
	 * Sets the name of this <code>Node</code>.
	 * @param name the new name of this <code>Node</code>
	 */
	public abstract void setName(String name);
	
	/**
	 * Returns <code>true</code> if this <code>Node</code> has a child whose name matches <code>name</code> and
	 * is not equal to <code>exclude</code> (if non-<code>null</code>).
	 */
	public boolean hasChildByName(String name, Node exclude) {
		Validator.nonnull(name);
		
		Enumeration childEnum = children();
		while (childEnum.hasMoreElements()) {
			Node nextChild = (Node)childEnum.nextElement();
			if (nextChild != exclude && nextChild.getName().equalsIgnoreCase(name)) return true;
		}
		return false;
	}
	
	/**
	 * Returns <code>true</code> if this <code>Node</code> has a grandchild whose name matches <code>name</code> and
	 * is not equal to <code>exclude</code> (if non-<code>null</code>).
	 */
	public boolean hasGrandchildByName(String name, Node exclude) {
		Validator.nonnull(name);
		
		Enumeration childEnum = children();
		Enumeration grandchildEnum;
		while (childEnum.hasMoreElements()) {
			grandchildEnum = ((Node)childEnum.nextElement()).children();
			while (grandchildEnum.hasMoreElements()) {
				Node nextGrandchild = (Node)grandchildEnum.nextElement();
				if (nextGrandchild != exclude && nextGrandchild.getName().equalsIgnoreCase(name)) return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first child of this <code>Node</code> whose name matches <code>name</code>.
	 */
	public Node getChildByName(String name) {
		Validator.nonnull(name);
		
		Enumeration childEnum = children();
		do {
			if (!childEnum.hasMoreElements()) {
				// exception
				throw
					StandardExceptions.newInstance(
						IllegalArgumentException.class,
						STRINGS[1],
						new Object[] { name });
			}
			Node nextChild = (Node)childEnum.nextElement();
			if (nextChild.getName().equalsIgnoreCase(name)) return nextChild;
		}
		while (true);
	}
	
	/**
	 * Returns the first grandchild of this <code>Node</code> whose name matches <code>name</code>.
	 */
	public Node getGrandchildByName(String name) {
		Validator.nonnull(name);
		
		Enumeration childEnum = children();
		Enumeration grandchildEnum;
		while (childEnum.hasMoreElements()) {
			grandchildEnum = ((Node)childEnum.nextElement()).children();
			while (grandchildEnum.hasMoreElements()) {
				Node nextGrandchild = (Node)grandchildEnum.nextElement();
				if (nextGrandchild.getName().equalsIgnoreCase(name)) return nextGrandchild;
			}
		}
		// exception
		throw
			StandardExceptions.newInstance(
				IllegalArgumentException.class,
				STRINGS[0],
				new Object[] { name });
	}
	
	/**
	 * Returns <code>name</code> if no other child has that name. Otherwise returns <code>name</code> followed by a
	 * space and one more than the highest number found after <code>name</code> and a separator in the names of
	 * the children.
	 */
	public String getUniqueChildName(String name, Node exclude) {
		Validator.nonnull(name);
		
		if (!hasChildByName(name, exclude)) return name;
		else {
			int newNameNum = 0;
			Enumeration childEnum = children();
			while (childEnum.hasMoreElements()) {
				Node nextChild = (Node)childEnum.nextElement();
				if (nextChild != exclude && nextChild.getName().length() > name.length() + 1) {
					if (nextChild.getName().substring(0, name.length()).equalsIgnoreCase(name)) {
						try {
							int nextName = Integer.valueOf(nextChild.getName().substring(name.length() + 1));
							if (nextName > newNameNum) newNameNum = nextName;
						}
						catch (NumberFormatException e) {
							// not a proper name
							ExceptionLogging.aspectOf()
								.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
						}
					}
				}
			}
			return name + " " + (newNameNum + 1);
		}
	}
	
	/**
	 * Returns <code>name</code> if no other grandchild has that name. Otherwise returns <code>name</code> followed
	 * by a space and one more than the highest number found after <code>name</code> and a separator in the names
	 * of the grandchildren.
	 */
	public String getUniqueGrandchildName(String name, Node exclude) {
		Validator.nonnull(name);
		
		if (!hasGrandchildByName(name, exclude)) return name;
		else {
			int newNameNum = 0;
			Enumeration childEnum = children();
			Enumeration grandchildEnum;
			while (childEnum.hasMoreElements()) {
				grandchildEnum = ((Node)childEnum.nextElement()).children();
				while (grandchildEnum.hasMoreElements()) {
					Node nextGrandchild = (Node)grandchildEnum.nextElement();
					if (nextGrandchild != exclude && nextGrandchild.getName().length() > name.length() + 1) {
						if (nextGrandchild.getName().substring(0, name.length()).equalsIgnoreCase(name)) {
							try {
								int nextName = Integer.valueOf(nextGrandchild.getName().substring(name.length() + 1));
								if (nextName > newNameNum) newNameNum = nextName;
							}
							catch (NumberFormatException e) {
								// not a proper name
								ExceptionLogging.aspectOf()
									.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
							}
						}
					}
				}
			}
			return name + " " + (newNameNum + 1);
		}
	}
	
	/**
	 * Recursively clones this subtree and returns the root of the cloned subtree.
	 */
	public Node cloneSubtree() {
		Node newNode = (Node)clone();
		
		Enumeration childEnum = children();
		while (childEnum.hasMoreElements()) {
			newNode.add(((Node)childEnum.nextElement()).cloneSubtree());
		}
		
		return newNode;
	}
	
	/**
	 * Clones the subtree of this node and adds shallow copies of all its ancestors above it; returns the copy
	 * of the root.
	 */
	public Node cloneBranch() {
		Node newRoot = cloneSubtree();
		Node currentLevel = (Node)getParent();
		while (currentLevel != null) {
			Node newParent = (Node)currentLevel.clone();
			newParent.add(newRoot);
			newRoot = newParent;
			currentLevel = (Node)currentLevel.getParent();
		}
		return newRoot;
	}
	
	/**
	 * Returns a copy of this <code>Node</code>.
	 */
	public Object clone() {
		Node copy = (Node)super.clone();
		copy.properties = (XMLProperties)properties.clone();
		return copy;
	}
	
	public String toXML() {
		return properties.toXML();
	}

	public void toXML(Writer writer) throws IOException {
		properties.toXML(writer);
	}
	
	protected Node(boolean allowsChildren) {
		super(null,allowsChildren);
		properties = new XMLProperties(true);
	}
	
	protected Node(Element element, boolean allowsChildren) {
		super(null,allowsChildren);
		properties = new XMLProperties(element,true);
	}
	
	protected String getProperty(String key) {
		return properties.getProperty(key);
	}
	
	protected void setProperty(String key, String value) {
		properties.setProperty(key,value);
	}

    public void add(MutableTreeNode newChild) {
        if(newChild != null
                && newChild.getParent() == this)
            remove(newChild);

        int childIndex;
        if(children == null) {
        		childIndex = 0;
    			if (Node.flag) {
    				childIndex = Collections.binarySearch(children, newChild,comparator);
    			}
        }
        else {
        		childIndex = Collections.binarySearch(children, newChild,comparator);
        }
        
        if (childIndex < 0) childIndex = -childIndex - 1;
        
		this.insert(newChild, childIndex);
        
    }
    
    public void append(MutableTreeNode newChild) {
        if(children == null) {
			this.insert(newChild, 0);
			if (!Node.flag) return;
		}
        		this.insert(newChild, children.size()); 
	}

	public int findIndex(Node newChild) {
		int childIndex = 0;
        if(newChild != null
                && newChild.getParent() == this)
            remove(newChild);
        
        if(children == null) {
        		childIndex = 0;
        		if (Node.flag) {
        			childIndex = Collections.binarySearch(children, newChild,comparator);
        		}
        }
        else {
            	childIndex = Collections.binarySearch(children, newChild,comparator);
        }
        
        if (childIndex < 0) childIndex = -childIndex - 1;
        return childIndex;
    }
    
    protected void sortChildren(Object[] nodes) {
    	int l;
    	if ((l=nodes.length) > 0) {
    		for(int i=0;!flag;i++) {
    			if (!(i < l)) {
    				for(int j=0;!flag;j++) {
    					if (!(j < l)) return;
    					add((MutableTreeNode) nodes[j]);
    				}
    			}
    			remove((MutableTreeNode) nodes[i]);
    		}
    	}
    }
    
	// first step of decoding the stored string constants
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) return chars;
		}
		while (length == 0);
		chars[0] ^= 0x4f;
		return chars;
	}
	
	// second step of decoding the stored string constants
	private static String decode(char[] chars) {
		int length = chars.length;
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 50;
					break;
				case 1:
					key = 13;
					break;
				case 2:
					key = 69;
					break;
				case 3:
					key = 48;
					break;
				default:
					key = 79;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < length);
		return new String(chars).intern();
	}
	
	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
