/*
 * Creates, loads, saves and deletes global name-value constants through one injected DAO. It can
 * also return all of them as a Properties object with upper-cased keys.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.GlobalConstantsDAO;
import com.mitebex.apex.model.location.GlobalConstants;
import com.mitebex.apex.model.location.GlobalConstantsImpl;
import com.mitebex.apex.services.view.GlobalConstantsService;

import java.util.List;
import java.util.Properties;

public class GlobalConstantsServiceImpl extends TelviRoObject implements GlobalConstantsService
{
    private GlobalConstantsDAO globalConstantsDAO;


    @Override
    public GlobalConstants createGlobalConstant()
    {
        // Returns an unsaved constant, which is stored only through saveOrUpdateGlobalConstant.
        return new GlobalConstantsImpl();
    }


    @Override
    public GlobalConstants getGlobalConstantById( long id )
    {
        return getGlobalConstantsDAO().getGlobalConstantById( id );
    }


    @Override
    public GlobalConstants getGlobalConstant( String name )
    {
        return getGlobalConstantsDAO().getGlobalConstantByName( name );
    }


    @Override
    public List<GlobalConstants> getGlobalConstants()
    {
        return getGlobalConstantsDAO().getGlobalConstants();
    }


    @Override
    public Properties getGlobalConstantsAsProperties()
    {
        // Keys are upper-cased names, so names that differ only in case collide and the later
        // constant in the DAO's list wins. For example, 'timeout' followed by 'Timeout' both map
        // to TIMEOUT with the second value. A null name or value throws NullPointerException from
        // toUpperCase or from Properties.put.
        Properties properties = new Properties();
        final List<GlobalConstants> constants = getGlobalConstants();
        for( GlobalConstants constant : constants )
        {
            properties.put( constant.getName().toUpperCase(), constant.getValue() );
        }

        return properties;
    }


    @Override
    public void saveOrUpdateGlobalConstant( GlobalConstants globalConstant )
    {
        getGlobalConstantsDAO().saveOrUpdate( globalConstant );
    }


    @Override
    public void removeGlobalConstant( GlobalConstants globalConstant )
    {
        getGlobalConstantsDAO().delete( globalConstant );
    }


    private GlobalConstantsDAO getGlobalConstantsDAO()
    {
        return globalConstantsDAO;
    }


    public void setGlobalConstantsDAO( GlobalConstantsDAO globalConstantsDAO )
    {
        this.globalConstantsDAO = globalConstantsDAO;
    }
}
