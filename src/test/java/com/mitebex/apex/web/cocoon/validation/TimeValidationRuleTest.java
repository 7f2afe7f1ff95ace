package com.mitebex.apex.web.cocoon.validation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.mitebex.apex.web.cocoon.actions.WebUIUtility;
import com.mitebex.apex.web.services.ErrorMessageServiceImpl;

import java.lang.reflect.Proxy;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.avalon.framework.context.DefaultContext;
import org.apache.cocoon.Constants;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Session;
import org.apache.cocoon.forms.datatype.ValidationRule;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.w3c.dom.Element;

/**
 * Job 23: a form's time field (validation-type TIME, field-type HH:mm) is checked by the rule the
 * rule builder makes from the form definition, with the error texts of the web application's
 * error message service.
 */
public class TimeValidationRuleTest {

    @Test
    public void hoursAndMinutesMustBeATimeOfDay() throws Exception {
        ValidationRule rule = buildRule("TIME", "HH:mm", "Start time");

        assertNull(rule.validate("23:59", null));
        assertNull(rule.validate("", null));
        assertNotNull(rule.validate("24:00", null));
        assertNotNull(rule.validate("12:60", null));
        assertNotNull(rule.validate("1230", null));
        assertNotNull(rule.validate("1a:30", null));
    }

    private static ValidationRule buildRule(String validationType, String fieldType, String label) throws Exception {
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
                .createElement("validation-rule");
        element.setAttribute("validation-type", validationType);
        element.setAttribute("field-type", fieldType);
        element.setAttribute("label", label);

        WebUIUtility webUIUtility = new WebUIUtility();
        webUIUtility.setErrorMessageService(new ErrorMessageServiceImpl());
        StaticApplicationContext applicationContext = new StaticApplicationContext();
        applicationContext.getBeanFactory().registerSingleton("webUIUtility", webUIUtility);

        Session session = proxy(Session.class, (p, m, a) -> "getAttribute".equals(m.getName()) && "locale".equals(a[0]) ? "en" : null);
        Request request = proxy(Request.class, (p, m, a) -> "getSession".equals(m.getName()) ? session : null);
        org.apache.cocoon.environment.Context environment = proxy(org.apache.cocoon.environment.Context.class,
                (p, m, a) -> "getAttribute".equals(m.getName())
                        && WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE.equals(a[0]) ? applicationContext : null);
        DefaultContext context = new DefaultContext();
        context.put(ContextHelper.CONTEXT_REQUEST_OBJECT, request);
        context.put(Constants.CONTEXT_ENVIRONMENT_CONTEXT, environment);

        TelviRoValidationRuleBuilder builder = new TelviRoValidationRuleBuilder();
        builder.contextualize(context);
        return builder.build(element);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
