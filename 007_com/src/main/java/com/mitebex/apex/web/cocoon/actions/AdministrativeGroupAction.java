/*
 * Removes the administrative groups selected on the admin page when removeButton is submitted,
 * either directly or through requestedAction. Each selected group is deleted unless a single-role
 * user still uses it. Groups that are refused or fail to delete produce localized messages, which
 * are stored in the request attribute "errorMessages". act always returns a map holding the
 * servlet path under CONTEXT and the fixed groups page under DEST, whether or not anything was
 * removed.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

public class AdministrativeGroupAction extends ApplicationContextAwareAction {
	
	public Map act(Redirector redirector, SourceResolver resolver,
			Map objectModel, String source, Parameters parameters)
			throws Exception {
		
		// The map is filled and returned on every request, so the destination is supplied even
		// when no removal was requested.
		Map returnValue = new HashMap();

        Request request = ObjectModelHelper.getRequest(objectModel);
        if( isActionSubmitted( objectModel, "removeButton"))
        {
        	Collection<String> done = null;   	
        	
        	done = getActionIds( objectModel);
        	deleteAdministrativeGroups( done, request);
        }
        
        returnValue.put(WEB_APP_SERVLET_CONTEXT, request.getServletPath());
        returnValue.put( DESTINATION, "Admin/AdministrativeGroups/AdministrativeGroups.do");
        
		return returnValue;
	}
	
    /****************************************************************
     * Do the work of deleting AdministrativeGroups checks for 
     * exceptions, and in the case of an exception sets 
     * and attribute that the display uses to show the user what
     * happened
     *  
     * @param ids List of AdministrativeGroup ids from the ui
     *  
     * @param request - Will be loaded with errorMessages if the
     * service throws an exception. This will be used on the screen 
     * to show the user what happened
     ****************************************************************/    
    private void deleteAdministrativeGroups( Collection<String> ids, Request request ){
        // A null collection means nothing was selected, so the method returns before it fetches
        // any service or reads the locale.
        if (ids == null)
        {
           return;
        }
        
        AccessService accessService = getWebuiUtil().getAccessService();
        ErrorMessageService messageService = getWebuiUtil().getErrorMessageService();
        PersonService personService = getWebuiUtil().getPersonService();
        
        // Use the client's locale for messages being returned to the jsp
        Locale locale = new Locale((String)request.getSession().getAttribute("locale"));
        
        // At most one message is added per id, so the id count is enough capacity.
        ArrayList<String> errorMessages = new ArrayList<String>( ids.size() );

        for (String id : ids)
        {
           // Long.parseLong throws NumberFormatException on a non-numeric id, and the exception
           // leaves the loop; groups already deleted stay deleted.
           AdministrativeGroup ag = accessService.getAdministrativeGroup( Long.parseLong(id));
           
           // A group used by a single-role user is never passed to deleteAdministrativeGroup; it
           // only gets an ADMIN_GROUP_IN_USE message naming it.
           if(personService.usedBySingleRoleUser(Long.parseLong(id)))
           {
               String msg = messageService.getMessage( locale, ErrorMessageType.ADMIN_GROUP_IN_USE, ag.getName());
               errorMessages.add( msg);
           }      
           else 
           {
               try
               {
                  accessService.deleteAdministrativeGroup(ag);
               }
               catch (Exception e)
               {
                  // Any exception from the delete is reported with the same in-use message, so one
                  // failure does not stop the remaining ids.
                  String msg = messageService.getMessage( locale, ErrorMessageType.ADMIN_GROUP_IN_USE, ag.getName());
                  errorMessages.add( msg);
               }
           }
        }
        
        // The attribute is set only when there are messages, so the display can test whether it is
        // present.
        if( !errorMessages.isEmpty())
        	request.setAttribute( "errorMessages", errorMessages);
    }
}
