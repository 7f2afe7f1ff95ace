/*
 * Fetches, through the personService bean, the groups the logged-in user supervises as coverages,
 * and returns them to the sitemap under the key coveragesISuperviseList.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.model.devices.VirtualDevice;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.view.PersonService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;

public class CoveragesISupervise extends ApplicationContextAwareAction {

  public CoveragesISupervise() {
    VirtualDevice dev = new VirtualDevice();
    dev.getVirtualType();
  }

  /**
   * Default operation.
   */
  public Map act(Redirector redirector, SourceResolver resolver, Map objectModel,
                 String source, Parameters parameters) throws Exception {
    // When GoverningAction runs this action, it merges this map into its own result, so the list
    // is placed next to the functionName entry.
    Map<String, List> map = new HashMap<String, List>();
    PersonService personService =
            (PersonService) getApplicationContext().getBean("personService");
    List<Group> coveragesISuperviseList =
            personService.getCoveragesISupervise(getLoggedInUser(objectModel));

    map.put("coveragesISuperviseList", coveragesISuperviseList);
    return map;
  }
}
