/*
 * Serves global constants, which are name/value records, by handing each lookup, save and removal
 * to a data access object that must be set through setGlobalConstantsDAO before any other call.
 * Lookups by id or name, saves, removals and name checks call ensureValid first, and saves also
 * pass the argument to ensureValidParameter. Two helpers build on the basic lookups: one turns the
 * full list into a Properties map and one reads the web server URL constant by name.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.GlobalConstantsDAO;
import com.mitebex.apex.model.location.GlobalConstants;
import com.mitebex.apex.model.location.GlobalConstantsImpl;
import com.mitebex.apex.services.view.ConstantKey;
import com.mitebex.apex.services.view.GlobalConstantsService;

import java.util.List;
import java.util.Properties;

/**
 * This class implements all the business logic associated with the
 * GlobalConstants class
 *
 */
public class GlobalConstantsServiceImpl extends TelviRoObject implements GlobalConstantsService {

    //Hibernate data access object for global constants
	private GlobalConstantsDAO globalConstantsDAO;
	
    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.services.view.GlobalConstantsService#createGlobalConstant()
     */
    public GlobalConstantsImpl createGlobalConstant()
    {
        // The new instance is not stored; it is persisted only once it is passed to
        // saveOrUpdateGlobalConstant.
        return new GlobalConstantsImpl();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.services.view.GlobalConstantsService#getGlobalConstants()
     */
    public List<GlobalConstants> getGlobalConstants()
    {
        return getGlobalConstantsDAO().getGlobalConstants();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.services.view.GlobalConstantsService#getGlobalConstantById(long)
     */
    public GlobalConstants getGlobalConstantById(long id)
    {
    	this.ensureValid();
    	
        return getGlobalConstantsDAO().getGlobalConstantById(id);
    }

    /* (non-Javadoc)
	 * @see com.mitebex.apex.services.view.GlobalConstantsService#getGlobalConstantByName(java.lang.String)
	 */
	public GlobalConstants getGlobalConstantByName(String name)
	{
		this.ensureValid();
		
		return getGlobalConstantsDAO().getGlobalConstantByName(name);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.view.GlobalConstantsService#getGlobalConstantsAsProperties()
	 */
	public Properties getGlobalConstantsAsProperties() 
	{
		Properties p = new Properties();
		// Each constant's name becomes a key and its value the entry, so a name that appears twice
		// keeps the later value. Properties rejects null keys and values, so a constant with a
		// null name or value makes put throw NullPointerException.
		for (GlobalConstants global: this.getGlobalConstants())
		{
			p.put(global.getName(), global.getValue());
		}
		
		return p;
	}

	/*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.services.view.GlobalConstantsService#saveOrUpdateGlobalConstant(com.mitebex.apex.model.location.GlobalConstants)
     */
    public GlobalConstants saveOrUpdateGlobalConstant(GlobalConstants gc)
    {
    	this.ensureValid();
    	this.ensureValidParameter(gc);
    	
        getGlobalConstantsDAO().saveOrUpdate(gc);
        // Returns the same instance that was passed in, after the DAO has saved or updated it.
        return gc;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.services.view.GlobalConstantsService#removeGlobalConstant(com.mitebex.apex.model.location.GlobalConstants)
     */
    public void removeGlobalConstant(GlobalConstants gc)
    {
    	this.ensureValid();
    	
        // Deletes only if a row with this id still exists, so an unknown id is ignored silently; a
        // null gc throws NullPointerException at getId.
        if (getGlobalConstantsDAO().getGlobalConstantById(gc.getId()) != null)
        {
            getGlobalConstantsDAO().removeGlobalConstant(gc);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.services.view.GlobalConstantsService#removeGlobalConstants(java.util.List)
     */
    public void removeGlobalConstants(List<GlobalConstants> gcl)
    {
        // Each item goes through removeGlobalConstant, so ensureValid and the existence check run
        // once per item; an empty list does nothing.
        for (GlobalConstants gc : gcl)
        {
            this.removeGlobalConstant(gc);
        }
    }

    /** {@inheritDoc} */
	public boolean checkIfConstantNameExists(String name)
	{
		this.ensureValid();
		return getGlobalConstantsDAO().checkIfConstantNameExists(name);
	}
	
	/** {@inheritDoc} */
	public boolean checkIfConstantNameExists(String name, long id)
	{
		this.ensureValid();
		return getGlobalConstantsDAO().checkIfConstantNameExists(name, id);
	}

	/**
	 * @return The Hibernate data access object for global constants.
	 */
	public GlobalConstantsDAO getGlobalConstantsDAO() {
		return this.globalConstantsDAO;
	}

	/**
	 * @param gcd The Hibernate data access object for global constants.
	 */
	public void setGlobalConstantsDAO(GlobalConstantsDAO gcd) {
		// Every DAO access reads this field, so it must be set before any lookup, save or removal.
		this.globalConstantsDAO = gcd;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.view.GlobalConstantsService#getWebserverURL()
	 */
	public String getWebserverURL() {
		// Looks the constant up by the enum constant's name and returns null, rather than
		// throwing, when no constant has that name.
		GlobalConstants webserverURL = getGlobalConstantByName(ConstantKey.WEBSERVERURL.name());
		return (webserverURL == null) ? null : webserverURL.getValue();
	}
}
