package com.quabelor.reb.services.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.quabelor.reb.client.properties.HierarchyProperty;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.client.properties.PropertyBaseType;
import com.quabelor.reb.client.properties.TextProperty;
import com.quabelor.reb.client.scenario.RebScenario;
import com.quabelor.reb.client.validation.ValidationResults;
import com.quabelor.reb.exceptions.ValidationException;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.services.scenario.RebScenarioService;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * From the node's wiring (applicationContext.xml through NodeBeanFactory, on PostgreSQL): the
 * propertyService bean validates a text property of an application and stores it; a second one of
 * the same name with a pattern that does not compile is refused with both errors and not stored.
 * The message panels' scenario service (RebScenarioServiceImpl) answers from the same database. A
 * hierarchy property made for a person profile by PropertyServerSideFactory is stored under that
 * profile.
 */
public class PropertyServiceTest {

    private static TextProperty ticket(long applicationId, String pattern) {
        TextProperty property = new TextProperty(applicationId, "Ticket");
        property.setValidate(true);
        property.setValidationRegularExpression(pattern);
        return property;
    }

    @Test
    public void validPropertyIsStoredAndInvalidOneRefused() throws Exception {
        TestDatabase.create();
        PropertyService service = (PropertyService) NodeBeanFactory.getInstance().getBean("propertyService");
        TextProperty valid = ticket(12L, "[A-Z]+-[0-9]+");
        valid.setDefaultValue("OPS-1");

        service.persist(valid);
        try {
            service.persist(ticket(12L, "[A-Z+"));
            fail("an invalid property must be refused");
        } catch (ValidationException e) {
            ValidationResults results = e.getValidationResults();
            assertTrue(results.hasError("nameAlreadyInUse"));
            assertTrue(results.hasError("invalidPattern"));
        }

        List<Property> stored = service.retrievePropertiesByApplicationId(12L);
        assertEquals(1, stored.size());
        assertEquals("OPS-1", ((TextProperty) stored.get(0)).getDefaultValue());

        RebScenarioService scenarios = (RebScenarioService) NodeBeanFactory.getInstance().getBean("rebScenarioService");
        RebScenario scenario = new RebScenario();
        scenario.setMessagePanelId(34L);
        scenario.setName("Outage");
        assertTrue(scenarios.isScenarioNameUnique(scenario));
        scenarios.deleteOrphanesScenarioPropertyValues(34L);
    }

    @Test
    public void hierarchyPropertyOfProfileIsStoredUnderTheProfile() throws Exception {
        TestDatabase.create();
        PropertyService service = (PropertyService) NodeBeanFactory.getInstance().getBean("propertyService");
        GwtFriendlyUuid profileId = new GwtFriendlyUuid("0b9f4c1e-5a7d-4e21-9c3a-6f2d8e4b7a10");
        HierarchyProperty region = (HierarchyProperty) PropertyServerSideFactory.createPersonProfileProperty(
                profileId, PropertyBaseType.HIERARCHY, "Region");
        region.setCategories(Collections.singletonList("Country"));

        service.persist(region);

        List<Property> stored = service.retrievePropertiesByProfileId(profileId);
        assertEquals(1, stored.size());
        assertEquals("Region", stored.get(0).getName());
    }
}
