/*
 * Manages named global constants by passing storage and lookups to GlobalConstantsDAO, calling
 * ensureValid before most single-constant reads and writes. getGlobalConstantsAsProperties
 * flattens all stored constants into a Properties table keyed by name.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.GlobalConstantsDAO;
import com.mitebex.apex.model.location.GlobalConstants;
import com.mitebex.apex.model.location.GlobalConstantsImpl;
import com.mitebex.apex.services.view.GlobalConstantsService;

import java.util.List;
import java.util.Properties;

/**
 *
 * Implementation of the {@link GlobalConstantsService} interface.
 * 
 */
public class GlobalConstantsServiceImpl extends TelviRoObject implements GlobalConstantsService {

    private GlobalConstantsDAO globalConstantsDAO;

    public GlobalConstantsImpl createGlobalConstant() {
        return new GlobalConstantsImpl();
    }

    public List<GlobalConstants> getGlobalConstants() {
        return getGlobalConstantsDAO().getGlobalConstants();
    }

    public GlobalConstants getGlobalConstantById(long id) {
        ensureValid();
        return getGlobalConstantsDAO().getGlobalConstantById(id);
    }

    public GlobalConstants getGlobalConstantByName(String name) {
        ensureValid();
        return getGlobalConstantsDAO().getGlobalConstantByName(name);
    }

    public Properties getGlobalConstantsAsProperties() {
        // Properties extends Hashtable, so a constant with a null name or value makes put throw
        // NullPointerException. With duplicate names the later entry wins; for example, ("a","1")
        // then ("a","2") leaves a=2.
        Properties properties = new Properties();
        List<GlobalConstants> constants = getGlobalConstants();
        for (GlobalConstants constant : constants) {
            properties.put(constant.getName(), constant.getValue());
        }
        return properties;
    }

    /**
     * The argument is checked, saved, and then returned as the same instance.
     */
    public GlobalConstants saveOrUpdateGlobalConstant(GlobalConstants globalConstant) {
        ensureValid();
        ensureValidParameter(globalConstant);
        getGlobalConstantsDAO().saveOrUpdate(globalConstant);
        return globalConstant;
    }

    public void removeGlobalConstant(GlobalConstants globalConstant) {
        ensureValid();
        // Removal first looks the constant up by id; an id with no stored row leaves the call
        // doing nothing. The object passed in, not the one loaded, is handed to the DAO.
        GlobalConstants constant = getGlobalConstantsDAO().getGlobalConstantById(globalConstant.getId());
        if (constant != null)
            getGlobalConstantsDAO().removeGlobalConstant(globalConstant);
    }

    public void removeGlobalConstants(List<GlobalConstants> globalConstantList) {
        // Each entry is removed in list order through removeGlobalConstant, so each one gets the
        // same existence check.
        for (GlobalConstants constant : globalConstantList) {
            removeGlobalConstant(constant);
        }
    }

    public boolean checkIfConstantNameExists(String constantName) {
        ensureValid();
        return getGlobalConstantsDAO().checkIfConstantNameExists(constantName);
    }

    public boolean checkIfConstantNameExists(String constantName, long id) {
        ensureValid();
        return getGlobalConstantsDAO().checkIfConstantNameExists(constantName, id);
    }

    public GlobalConstantsDAO getGlobalConstantsDAO() {
        return globalConstantsDAO;
    }

    public void setGlobalConstantsDAO(GlobalConstantsDAO globalConstantsDAO) {
        this.globalConstantsDAO = globalConstantsDAO;
    }
}
