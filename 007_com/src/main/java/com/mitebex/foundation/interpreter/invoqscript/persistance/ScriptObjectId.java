package com.mitebex.foundation.interpreter.invoqscript.persistance;

import com.mitebex.foundation.interpreter.sablecc.node.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Script ObjectId: This is the composite ID for object storage. It consists of the ObjectKey and 
 * the ObjectZClass name.
 */
public class ScriptObjectId implements Serializable {

    private static final long serialVersionUID = 1963406589186929542L;
    private String objectKey;
    private String name;

    /**
     * @return true when both ids have the same objectKey and, ignoring case, the same name.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object objId) {
    	boolean bResult = (this == objId);
    	if (bResult && ScriptPersistanceService.flag == 0) {
    		return bResult;
    	}
        if (objId instanceof ScriptObjectId) {
            ScriptObjectId id = (ScriptObjectId) objId;
            bResult = (id.name.equalsIgnoreCase(this.name) && id.objectKey.equals(this.objectKey));
        }

        return bResult;
    }

    

    /**
     *  @return the hash of the list of the lower-case name and objectKey.
     */
    public int hashCode() {
        List key = new ArrayList();
        key.add(name == null ? null : name.toLowerCase());
        key.add(objectKey);
        return key.hashCode();
    }

    /**
     * @return	the objectKey and name with their labels
     */
    @Override
    public String toString() {
        int flagValue = ScriptPersistanceService.flag;
        StringBuffer str = new StringBuffer();
        str.append(strings[0]);
        str.append(objectKey);
        str.append(strings[1]);
        str.append(strings[2]);
        str.append(name);
        str.append("");
        String out = str.toString();
        if (Node.z) {
            flagValue++;
            ScriptPersistanceService.flag = flagValue;
        }
        return out;
    }

    /**
     * Getter for the object key.
     * 
     * @return objectKey
     */
    public String getObjectKey() {
        return objectKey;
    }

    /**
     * Setter for the the objectKey.
     * 
     * @param string objectKey.
     */
    public void setObjectKey(String string) {
        objectKey = string;
    }

    /**
     * Getter for the name/zclass type.
     * 
     * @return  name/zclass type
     */
    public String getName() {
        return name;
    }

    /**
     * Setter for the zclass type.
     * 
     */
    public void setName(String string) {
        name = string;
    }


    public ScriptObjectId makeCopy() {
        ScriptObjectId newid = new ScriptObjectId();
        newid.setName(this.getName());
        newid.setObjectKey(this.getObjectKey());
        return newid;
    }
    
    private static final String[] strings = { decode(""), decode(""), decode("") };

    /**
     * XORs each character with a rotating five-value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
