package com.mitebex.foundation.interpreter.invoqscript.processor;

/**
 * For statements will need additional information to be saved
 * to facilitate the iteration through a list of objects.
 *
 */
public class ScriptForStackElement {

	private int beginLine;
	private ScriptVariable list;
	private int currentElement;
	private String varName;
	private long id;

	/**
	 * @return the currentElement
	 */
	public int getCurrentElement()
	{
		return currentElement;
	}
	/**
	 * @param currentElement the currentElement to set
	 */
	public void setCurrentElement( int currentElement )
	{
		this.currentElement = currentElement;
	}
	/**
	 * @return the list
	 */
	public ScriptVariable getList()
	{
		return list;
	}
	/**
	 * @param list the list to set
	 */
	public void setList( ScriptVariable list )
	{
		this.list = list;
	}
	
	/**
	 * @return the beginLine
	 */
	public int getBeginLine() {
		return beginLine;
	}
	/**
	 * @param beginLine the beginLine to set
	 */
	public void setBeginLine(int beginLine) {
		this.beginLine = beginLine;
	}
	/**
	 * @return the varName
	 */
	public String getVarName() {
		return varName;
	}
	/**
	 * @param varName the varName to set
	 */
	public void setVarName(String varName) {
		this.varName = varName;
	}

	/**
	 * @return the statement's id.
	 */
	public long getId() {
		return id;
	}

	/**
	 * Set the statement's id value. 
	 * 
	 * @param id
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Generate a copy of this object, with a copy of its list.
	 * 
	 * @return {@link ScriptForStackElement}
	 */
	public ScriptForStackElement makeCopy(){
		
		ScriptForStackElement element = new ScriptForStackElement();
		element.setList(getList().makeCopy());
		
		element.setBeginLine(getBeginLine());
		element.setCurrentElement(getCurrentElement());
		element.setVarName(getVarName());
		return element;
	}
	
}
