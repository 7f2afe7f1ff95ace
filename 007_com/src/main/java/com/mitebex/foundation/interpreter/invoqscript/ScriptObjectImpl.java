/*
 * Holds a named scripting object whose name, key, id and variable map live in a lazily built
 * proxy; every such access goes through getProxy, which on first use serializes the wrapped object
 * (through save, else XStream) into that proxy. Variable names are lowercased on creation and
 * lookup, and each method that writes variables checks the mutability flag first and throws
 * InvalidScriptVariableException when it is off. Map access happens inside synchronized methods of
 * this instance, which share one private unlocked helper. setObjectString rebuilds the wrapped
 * object from XML and then lets load refine it.
 */
package com.mitebex.foundation.interpreter.invoqscript;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidScriptVariableException;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectId;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.utility.StringUtility;
import com.thoughtworks.xstream.XStream;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ScriptObjectImpl extends FoundationObject implements ScriptObject {

  private transient Object object = this;
  private transient ScriptObjectProxy proxy;
  private transient boolean sharable;
  private transient boolean inmutable;
  private transient boolean persistent = true;

  // Texts are stored obfuscated and decoded when the class is loaded.
  private static final String[] TEXTS = {
      decode(""), decode(""), decode(""), decode("")
  };

  /**
   * Each character is XORed with one of five keys chosen by its index modulo 5, so index 7 uses
   * case 2. XOR is its own inverse, so running decode on its output gives back the input. Results
   * are interned.
   */
  private static String decode(String text) {
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 70;
          break;
        case 1:
          key = 93;
          break;
        case 2:
          key = 46;
          break;
        case 3:
          key = 73;
          break;
        default:
          key = 112;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * The first getProxy call, here reached through setObjectKey, builds the proxy and calls save(),
   * so an overriding save runs before subclass field initializers have run.
   */
  public ScriptObjectImpl() {
    super();
    setObject(this);
    setObjectKey(UUID.randomUUID().toString());
  }

  public ScriptObjectImpl(String aName) {
    super();
    // toLowerCase throws NullPointerException for a null name; setName is the first proxy access,
    // so the proxy is built at this point.
    setName(aName.toLowerCase());
    setObject(this);
    setObjectKey(UUID.randomUUID().toString());
  }

  public ScriptObjectImpl(String aName, Object anObject) {
    super();
    // setName builds the proxy before setObject runs, so the XML stored in the proxy comes from
    // save() or from serializing this instance, not from anObject.
    setName(aName.toLowerCase());
    setObject(anObject);
    setObjectKey(UUID.randomUUID().toString());
  }

  /*********************************************************** 
   *                                                         
   *  Feature: Load and Save
   *                                                         
   ***********************************************************/  
  
  public String save() { // Do Nothing. To be reimplemented by subclasses
    // A null result makes getObjectString fall back to XStream serialization of the wrapped
    // object.
    return null;
  }  

  public void load(String objectAsString) { // Do Nothing. To be reimplemented by subclasses
  }
  
  /*********************************************************** 
   *                                                         
   *  Feature: Variables                            
   *                                                         
   ***********************************************************/  

  public Variable createVariable() {
    // Returns an unnamed variable without storing it or checking mutability.
    return new ScriptVariable();
  }

  /**
   * Lowercases the name, builds the variable and stores it through saveVariable, replacing any
   * variable with the same name; an immutable object throws instead.
   */
  public Variable createVariable(String aName) {
    if (this.isMutable()) {
      Variable aVar = new ScriptVariable(aName.toLowerCase());
      saveVariable(aVar);
      return aVar;
    }    
    throw new InvalidScriptVariableException(logString(
        LogMessages.INMUTALBE_SCRIPT_OBJECT,
        new Object[] { getName(), aName}));
  }

  public Variable createVariable(String aName, Object anObject) {
    ensureValidParameter(anObject);
    assert !StringUtility.isEmptyString(aName);
    if (this.isMutable()) {
      Variable aVar = new ScriptVariable(aName.toLowerCase(), anObject);
      saveVariable(aVar);
      return aVar;
    }
    throw new InvalidScriptVariableException(logString(
        LogMessages.INMUTALBE_SCRIPT_OBJECT,
        new Object[] { getName(), aName }));
  }  
  
  /**
   * Works like createVariable(name, value) but builds the variable through the three-argument
   * ScriptVariable constructor with true as its last argument.
   */
  public Variable createStrVariable(String aName, String aValue) {
    ensureValidParameter(aValue);
    assert !StringUtility.isEmptyString(aName);
    if (this.isMutable()) {
      Variable aVar = new ScriptVariable(aName.toLowerCase(), aValue, true);
      saveVariable(aVar);
      return aVar;
    }
    throw new InvalidScriptVariableException(logString(
        com.mitebex.foundation.interpreter.LogMessages.INMUTALBE_SCRIPT_OBJECT,
        new Object[] { getName(), aName }));
  }  
  
  public synchronized void saveVariable(Variable aVariable) {
    ensureValidParameter(aVariable);
    // Unlike addVariable, an existing entry under the same key is overwritten.
    Map varmap = getVariableContainerWitoutLock();
    // Any Variable that is not a ScriptVariable fails here with ClassCastException.
    ScriptVariable aScriptVar = (ScriptVariable) aVariable;
    // Validation runs before the mutability check, so an invalid variable fails on validation even
    // on an immutable object.
    aScriptVar.checkValidation();
    if (this.isMutable()) {
      // The key is the variable's name as given, not lowercased; lookups lowercase their argument,
      // so a mixed-case name stored here is not found by getVariable.
      varmap.put(aScriptVar.getName(), aScriptVar);      
    } else {
      throw new InvalidScriptVariableException(logString(
          LogMessages.INMUTALBE_SCRIPT_OBJECT,
          new Object[] { getName(), aVariable.getName()}));
    }
  }
  
  public synchronized void addVariable(Variable aVariable) throws InvalidScriptVariableException {
    ensureValidParameter(aVariable);
    Map varmap = getVariableContainerWitoutLock();
    ScriptVariable aScriptVar = (ScriptVariable) aVariable;
    aScriptVar.checkValidation();
    if (this.isMutable()) {
      // A duplicate name raises DUPLI_VAR and leaves the stored variable unchanged.
      if(varmap.containsKey(aScriptVar.getName())) {
        throw new InvalidScriptVariableException(logString(
            LogMessages.DUPLI_VAR,
          new Object[] {aVariable.getName()}));
      } else {
        varmap.put(aScriptVar.getName(), aScriptVar);
      }
    } else {
      throw new InvalidScriptVariableException(logString(
          LogMessages.INMUTALBE_SCRIPT_OBJECT,
          new Object[] { getName(), aVariable.getName()}));
    }
  }  
  
  public synchronized Variable getVariable(String aName) throws InvalidScriptVariableException {
    Map varmap = getVariableContainerWitoutLock();
    ScriptVariable aVar = (ScriptVariable) varmap.get(aName.toLowerCase());
    if (aVar == null) {
      throw new InvalidScriptVariableException(logString(
          LogMessages.EMPTY_VAR,
          new Object[] {aName}));
    }
    // Changes the stored variable itself: its name becomes the caller's spelling, so asking for
    // "Count" renames the entry kept under "count", and its mutable flag follows this object's
    // flag.
    aVar.setName(aName);
    aVar.setMutable(isMutable());
    return aVar;
  }   
  
  public synchronized Variable duplicateVariable(String aName) {
    Map varmap = getVariableContainerWitoutLock();
    ScriptVariable aVar = (ScriptVariable) varmap.get(aName.toLowerCase());
    if (aVar == null) {
      throw new InvalidScriptVariableException(logString(
          LogMessages.EMPTY_VAR,
          new Object[] {aName}));
    }
    // Returns a copy, so changes made by the caller do not reach the stored variable.
    aVar = aVar.makeCopy();
    aVar.setMutable(isMutable());
    return aVar;
  } 
  
  public synchronized boolean variableExists(String aName) {
    Map varmap = getVariableContainerWitoutLock();
    return varmap.containsKey(aName.toLowerCase());
  } 
  
  public synchronized void removeVariable(String aName) {
    Map varmap = getVariableContainerWitoutLock();
    // Removing a name that is absent does nothing.
    varmap.remove(aName.toLowerCase());
  }   
  
  public synchronized String toPrintString() {
    Map varMap = getVariableContainer();
    StringBuffer theString = new StringBuffer();
    // Layout: header, newline, label, name, separator, class name of the wrapped object, newline,
    // then one prefixed line per variable in map iteration order.
    theString.append(TEXTS[2]);
    theString.append("\n");
    theString.append(TEXTS[3]);
    theString.append(this.getName());
    theString.append(TEXTS[0]);
    theString.append(this.getObject().getClass().getName());
    theString.append("\n");
    for (Iterator varIterator = varMap.values().iterator(); varIterator.hasNext(); ) {
      theString.append(TEXTS[1]);
      ScriptVariable var = (ScriptVariable) varIterator.next();
      theString.append(var.toPrintString());
      theString.append("\n");
    }
    return theString.toString();
  }  
  
  public synchronized Map<String, ScriptVariable> getVariableContainer() {
    // Returns the proxy's live map; any use of it after this method returns is not guarded by this
    // object's lock.
    return getVariableContainerWitoutLock();
  }  
  
  /**
   * Sets or initializes the variable container with a set of variables.
   * Null entries are skipped; every stored variable is renamed to its
   * lowercased key.
   */
  public synchronized void setVariableContainer(Map<String, ScriptVariable> aVarContainer) {
    ensureValidParameter(aVarContainer);
    // Replaces every current variable and, unlike the other writers, does not check mutability.
    this.getProxy().getVariableContainer().clear();
    for (Map.Entry<String, ScriptVariable> entry : aVarContainer.entrySet()) {
      ScriptVariable aScriptVar = entry.getValue();
      String aName = entry.getKey().toLowerCase();
      if (aScriptVar != null) { // adding name to variables generated by default.
        aScriptVar.setName(aName);
        this.getProxy().getVariableContainer().put(aName, aScriptVar);
      }      
    }
  }  
  
  // Protected support methods and privates begin here
  
  private Map<String, ScriptVariable> getVariableContainerWitoutLock() {
    // Every caller is a synchronized method, so map access through this helper runs under this
    // object's lock.
    return this.getProxy().getVariableContainer();
  }
  
  /**
   * @see com.mitebex.foundation.interpreter.invoqscript.ScriptObject#getObject()
   */
  public synchronized Object getObject() {
    return object;
  }
  
  public final synchronized void setObject(Object obj) {
    this.object = obj;
  }
  
  /**
   * @see com.mitebex.foundation.interpreter.invoqscript.ScriptObject#setName(java.lang.String)
   */
  public final void setName(String name) {
    ensureValidParameter(name);
    assert !StringUtility.isEmptyString(name);
    // Stores the name exactly as given; only the constructors lowercase it.
    getProxy().setName(name);
  }
  
  /**
   * @see com.mitebex.foundation.interpreter.invoqscript.ScriptObject#getName()
   */
  public String getName() {
    return getProxy().getName();
  }
  
  public void setObjectKey(String objectKey) throws InvalidScriptVariableException{
    // The assert only runs with assertions enabled; otherwise an empty key reaches the proxy.
    assert !StringUtility.isEmptyString(objectKey);
    getProxy().setObjectKey(objectKey);
  }
  
  public String getObjectKey(){
    return getProxy().getObjectKey();
  }
  /**
   * Does nothing by default.
   */
  public void hydrate(List<Object> anObjects) {
  }
  
  protected XStream getXStream() {
    return ScriptObjectXmlStreamFactory.getXStream();
  }
  
  private String getObjectString() {
    String objectString = save(); // First see if there is a specific save method for the object.
    if(objectString == null){
      objectString = getXStream().toXML(object); // if not use generic xstream method to save
    }// end if
    return objectString;
  }
  
  public void setObjectString(String newObjectString) {
    // XStream rebuilds the object first, then load, a no-op here, lets subclasses adjust it from
    // the same string; the XML already held by the proxy is not updated.
    object = getXStream().fromXML(newObjectString); // First read generic xstring string
    load(newObjectString);// Now read specific value of the object
  }
  
  public void setObjectId(ScriptObjectId objectId) {
    this.getProxy().setObjectId(objectId);
  }

  public ScriptObjectId getObjectId() {
    return this.getProxy().getObjectId();
  }

  public ScriptObjectProxy getProxy() { 
    // Built once on first access; the XML snapshot, class name and sharable flag are captured
    // then, so later changes to object or sharable do not reach the proxy unless setProxy replaces
    // it.
    if (proxy == null) {
      this.proxy = new ScriptObjectProxy();
      proxy.setObjectXmlString(getObjectString());
      proxy.setClassPath(this.getClass().getCanonicalName());
      proxy.setSharable(sharable);
    }
    return proxy;
  }  

  public void setProxy(ScriptObjectProxy objectProxy) {
    proxy = objectProxy;
  }

  public boolean isMutable() {
    // Objects start mutable because inmutable defaults to false.
    return !inmutable;
  }

  public void setMutable(boolean mutable) {
    inmutable = !mutable;
  }

  public boolean isPersistent() {
    return persistent;
  }

  public void setPersistent(boolean persistent) {
    this.persistent = persistent;
  }
  public synchronized void addVariableValue(String aKey, Object anObject) 
      throws InvalidScriptVariableException{
    ensureValidParameter(anObject);
    assert !StringUtility.isEmptyString(aKey);
    if (this.isMutable()) {
      // Adding 5 under "Total" when "total" is absent stores a new variable holding 5; when it
      // exists, 5 is added to it and the variable is stored again under its own name.
      ScriptVariable aVariable = 
      (getVariableContainerWitoutLock().get(aKey.toLowerCase()));
      if (aVariable == null) {
        saveVariable(new ScriptVariable(aKey.toLowerCase(), anObject));
      } else {
        aVariable.add(anObject);
        saveVariable(aVariable);
      }
    } else {
      throw new InvalidScriptVariableException(logString(
          LogMessages.INMUTALBE_SCRIPT_OBJECT,
          new Object[] { getName(), aKey }));
    }
  }

}
