/*
 * A provider tied to one Organization, with a soft-delete marker: deletedId holds -1 while the
 * provider is live and the provider's own id once it is marked deleted, and getIsDeleted reads
 * only that marker. Providers sort by organization name, then organization status, then provider
 * name, and the organization is appended to the equates list built by the parent.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.model.DurableModelObject;
import com.mitebex.apex.model.location.Organization;

import java.util.List;

public class OrgUserServiceProvider extends UserServiceProvider implements DurableModelObject
{
   private Organization organization;
   /**
    * -1 is the live value; any other value, including an id copied in by setIsDeleted(true), reads
    * as deleted.
    */
   private Long deletedId = -1L;

   public OrgUserServiceProvider()
   {
      super();
   }

   public OrgUserServiceProvider (OrgUserServiceProvider copyFrom)
   {
      super(copyFrom);
   }

   public Organization getOrganization()
   {
      return organization;
   }

   public void setOrganization(Organization organization)
   {
      this.organization = organization;
   }

   @Override
   public List<Object> registerMyEquates ()
   {
      List<Object> equates = super.registerMyEquates();
      equates.addAll (createEquatesList (new Object[]{getOrganization()}));
      
      return equates;
   }

   @Override
   public int compareTo (Object obj)
   {
      // The cast throws ClassCastException for any other type.
      OrgUserServiceProvider compareTo = (OrgUserServiceProvider) obj;
      int c;

      c = getOrganization().getName().compareTo (compareTo.getOrganization().getName());
      if (c == 0) c= getOrganization().getStatus().compareTo (compareTo.getOrganization().getStatus());
      if (c == 0) c = getName().compareTo (compareTo.getName());

      return c;
   }

   @Override
   public boolean getIsDeleted ()
   {
      if (getDeletedId() != -1L) {
         return true;
      }
      else    return false;
   }

   @Override
   public void setIsDeleted (boolean isDeleted)
   {
      if (isDeleted) {
         setDeletedId(getId());
      } else {
         setDeletedId(-1L);
      }
   }

   public Long getDeletedId ()
   {
      return deletedId;
   }

   public void setDeletedId (Long deletedId)
   {
      this.deletedId = deletedId;
   }
}
