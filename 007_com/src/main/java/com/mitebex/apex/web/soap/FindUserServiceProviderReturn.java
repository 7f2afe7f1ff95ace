/*
 * Builds the user-service-provider reply from a list of org providers. The server time is
 * formatted as a day-first 12-hour GMT string and the status enum is stored as text.
 * findUserServiceProviders then copies each provider's id, name and description into a SOAP
 * UserServiceProvider. When the constructor completes, the providers always sit in a
 * UserServiceProviders holder, which is empty when the list is null.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class FindUserServiceProviderReturn {
    private UserServiceProviders userServiceProviders;
    String serverTimestamp;
    String status;
    public FindUserServiceProviderReturn(Date serverTimestamp, SoapReturnStatus status, List<OrgUserServiceProvider> orgUserServiceProviders) {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.serverTimestamp = df.format(serverTimestamp);
        this.status = status.toString();
        if(orgUserServiceProviders != null){
            this.userServiceProviders = new UserServiceProviders(findUserServiceProviders(orgUserServiceProviders));
        }else{
            this.userServiceProviders = new UserServiceProviders(new UserServiceProvider[] {});
        }
    }

    private UserServiceProvider[] findUserServiceProviders(
                        List<OrgUserServiceProvider> orgUserServiceProviders) {
        // The array length matches the list size and is filled in list order. Each numeric id
        // becomes its decimal string, so id 42 is sent as "42".
        UserServiceProvider[] uspArray = new UserServiceProvider[orgUserServiceProviders.size()];
        // If any element fails, for example a null entry in the list, the partly filled array is
        // replaced by an empty one, so callers get every provider or none.
        try{
            int arrayIndex = 0;
            for(OrgUserServiceProvider orgUsp: orgUserServiceProviders){
                UserServiceProvider userServiceProvider = new UserServiceProvider();
                userServiceProvider.setIdentifier(String.valueOf(orgUsp.getId()));
                userServiceProvider.setName(orgUsp.getName());
                userServiceProvider.setDescription(orgUsp.getDescription());
                uspArray[arrayIndex++] = userServiceProvider;
                
            }
        }catch(Exception ex){
            // logged by the ExceptionLogging aspect woven into this handler
            uspArray = new UserServiceProvider[] {};
        }
        return uspArray;
    }

    public String getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(String serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public UserServiceProviders getUserServiceProviders() {
        return userServiceProviders;
    }

    public void setUserServiceProviders(UserServiceProviders userServiceProviders) {
        this.userServiceProviders = userServiceProviders;
    }
}
