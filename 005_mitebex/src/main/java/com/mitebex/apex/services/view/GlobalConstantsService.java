/*
 * Declares creation, lookup, storage, removal and name checks for global constants, and also
 * returns all of them as a java.util.Properties object. Creation returns the concrete
 * GlobalConstantsImpl, while the other methods use the GlobalConstants interface.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.location.GlobalConstants;
import com.mitebex.apex.model.location.GlobalConstantsImpl;

import java.util.List;
import java.util.Properties;

public interface GlobalConstantsService {

    public GlobalConstantsImpl createGlobalConstant();

    public List<GlobalConstants> getGlobalConstants();

    public Properties getGlobalConstantsAsProperties();

    public GlobalConstants getGlobalConstantById(long id);

    public GlobalConstants getGlobalConstantByName(String name);

    public GlobalConstants saveOrUpdateGlobalConstant(GlobalConstants constant);

    public void removeGlobalConstant(GlobalConstants globalConstant);

    public void removeGlobalConstants(List<GlobalConstants> globalConstants);

    public boolean checkIfConstantNameExists(String name);

    /**
     * Unlike the one-argument form, this overload also takes a long id besides the name.
     */
    public boolean checkIfConstantNameExists(String name, long id);

    /**
     * @return the value of the global constant WEBSERVERURL, or null when it is not defined
     */
    public String getWebserverURL();
}
