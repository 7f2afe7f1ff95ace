/*
 * Declares the store for global constants: list all, fetch by id or by name, save or update,
 * remove, and two name-existence checks, the second of which also takes an id.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.location.GlobalConstants;

import java.util.List;

public interface GlobalConstantsDAO {

  public List<GlobalConstants> getGlobalConstants();

  public GlobalConstants getGlobalConstantById(final long id);

  public GlobalConstants getGlobalConstantByName(final String name);

  public void saveOrUpdate(final GlobalConstants globalConstants);

  public void removeGlobalConstant(final GlobalConstants globalConstants);

  public boolean checkIfConstantNameExists(final String constantName);
  
  public boolean checkIfConstantNameExists(final String constantName,final long id);

}
