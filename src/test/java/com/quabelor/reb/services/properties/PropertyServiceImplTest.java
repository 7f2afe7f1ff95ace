package com.quabelor.reb.services.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quabelor.reb.client.properties.ListPossibleValue;
import com.quabelor.reb.client.properties.NumberProperty;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.client.properties.PropertyBaseType;
import com.quabelor.reb.client.properties.PropertyFactory;
import com.quabelor.reb.client.properties.SingleSelectListTextProperty;
import com.quabelor.reb.client.properties.TextProperty;
import com.quabelor.reb.client.properties.Translation;
import com.quabelor.reb.client.properties.value.NumberPropertyValue;
import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.client.properties.value.PropertyValueItem;
import com.quabelor.reb.client.properties.value.SingleSelectListTextPropertyValue;
import com.quabelor.reb.client.properties.value.TextPropertyValue;
import com.quabelor.reb.client.validation.ValidationResults;
import com.quabelor.reb.exceptions.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 30 (REB form properties): PropertyServiceImpl validates a property of an application with the
 * server side validators of its type before the PropertyDAO stores it, and validates the values a
 * message form is sent with. The tree holds no Hibernate mapping of the REB property classes, so
 * the DAO's store and name lookup are given here.
 */
public class PropertyServiceImplTest {

    private final List<Property> stored = new ArrayList<Property>();
    private final Set<String> namesInUse = new HashSet<String>();
    private PropertyServiceImpl service;

    @Before
    public void setUp() {
        service = new PropertyServiceImpl();
        service.setPropertyDAO(new PropertyDAO() {
            @Override
            public Property persist(Property property) {
                stored.add(property);
                return property;
            }

            @Override
            public boolean isPropertyNameUniqueForApplication(Property property) {
                return !namesInUse.contains(property.getName());
            }
        });
    }

    private static TextProperty text(String name, String pattern) {
        TextProperty property = new TextProperty(12L, name);
        property.setValidate(pattern != null);
        property.setValidationRegularExpression(pattern);
        return property;
    }

    @Test
    public void validPropertyIsStored() throws Exception {
        TextProperty property = text("Ticket", "[A-Z]+-[0-9]+");
        property.setDefaultValue("OPS-1");

        service.persist(property);

        assertEquals(Collections.singletonList(property), stored);
    }

    /** Every failed check of the definition is reported together, and nothing is stored. */
    @Test
    public void invalidPropertyIsRejectedWithAllItsErrors() {
        namesInUse.add("Ticket");
        TextProperty property = text("Ticket", "[A-Z+");
        property.setLengthLimits(10, 5);
        try {
            service.persist(property);
            fail("an invalid property must not be stored");
        } catch (ValidationException e) {
            ValidationResults results = e.getValidationResults();
            assertTrue(results.hasError("nameAlreadyInUse"));
            assertTrue(results.hasError("invalidPattern"));
            assertTrue(results.hasError("cannotBeGreaterThanMaxSize"));
            assertTrue(results.hasError("cannotBeLessThanMinSize"));
        }
        assertTrue(stored.isEmpty());
    }

    /** A default value must match the pattern of the property. */
    @Test
    public void defaultValueMustMatchThePattern() {
        TextProperty property = text("Ticket", "[A-Z]+-[0-9]+");
        property.setDefaultValue("ops 1");
        try {
            service.persist(property);
            fail("a default outside the pattern must be refused");
        } catch (ValidationException e) {
            assertTrue(e.getValidationResults().hasError("mustMatchSpecifiedPattern"));
        }
    }

    /**
     * Values of a message form: each translation of a text is matched to the pattern without its
     * line breaks; a single-select value must be one of the possible values; a number must lie
     * between the bounds of its property.
     */
    @Test
    public void formValuesAreCheckedAgainstTheirProperties() {
        TextProperty ticket = text("Ticket", "[A-Z]+-[0-9]+");
        TextPropertyValue wrapped = new TextPropertyValue(ticket,
            new ArrayList<Translation>(Arrays.asList(new Translation("en", "OPS-\r\n12"))));

        SingleSelectListTextProperty site = new SingleSelectListTextProperty("Site");
        site.setPossibleValues(new ArrayList<ListPossibleValue>(Arrays.asList(new ListPossibleValue("Berlin", true),
            new ListPossibleValue("Lyon", false))));
        SingleSelectListTextPropertyValue unknownSite = new SingleSelectListTextPropertyValue(site,
            new HashSet<PropertyValueItem>(Collections.singleton(new PropertyValueItem("Paris"))));

        NumberProperty floor = (NumberProperty) PropertyFactory.createProperty(12L, PropertyBaseType.NUMBER, "Floor");
        floor.setMinValue(0);
        floor.setMaxValue(9);
        NumberPropertyValue tooHigh = new NumberPropertyValue(floor, 12L);

        ValidationResults ok = service.validateProperties(Arrays.<PropertyValue>asList(wrapped));
        ValidationResults failed = service.validateProperties(Arrays.<PropertyValue>asList(unknownSite, tooHigh));

        assertFalse(ok.hasErrors());
        assertTrue(failed.hasError("valueSelectedNotFound"));
        assertEquals(2, failed.getErrorResults().size());
    }
}
