package com.mitebex.apex.web.services;

import static org.junit.Assert.assertEquals;

import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.WebServiceAuditImpl;
import com.mitebex.apex.services.view.WebServiceAuditService;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SuspendEventReturn;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

/**
 * Job 28: a SOAP operation that needs the extended web services licence is refused, and audited
 * as refused, on an installation whose licences do not include it.
 */
public class TelviRoWebServiceLicenseTest {

    @Test
    public void suspendEventIsRefusedWithoutTheExtendedWebServicesLicence() throws Exception {
        List<WebServiceAuditImpl> audits = new ArrayList<WebServiceAuditImpl>();
        WebServiceAuditService auditService = (WebServiceAuditService) Proxy.newProxyInstance(
                WebServiceAuditService.class.getClassLoader(), new Class<?>[] { WebServiceAuditService.class },
                (proxy, method, args) -> {
                    if ("saveOrUpdateWebServiceAudit".equals(method.getName())) {
                        audits.add((WebServiceAuditImpl) args[0]);
                    }
                    return null;
                });
        TelviRoWebServiceImpl webService = new TelviRoWebServiceImpl(null, null, null, null, null, null, auditService,
                null, null, null, null, null, null, null, null, null);
        StaticApplicationContext beans = new StaticApplicationContext();
        beans.registerSingleton("licenseComponentRegistry", LicenseComponentRegistry.class);
        Field registry = TelviRoWebServiceImpl.class.getDeclaredField("licenseComponentRegistry");
        registry.setAccessible(true);
        registry.set(webService, beans.getBean("licenseComponentRegistry"));

        SuspendEventReturn result = webService.SuspendEvent("wsuser", "secret", "", "127.0.0.1", "ops", "Default", 42L);

        assertEquals(SoapReturnStatus.EXTENDED_WEB_SERVICE_LICENSE_ERROR.toString(), result.getStatus());
        assertEquals(1, audits.size());
        assertEquals("SuspendEvent", audits.get(0).getMethodName());
        assertEquals(SoapReturnStatus.EXTENDED_WEB_SERVICE_LICENSE_ERROR.toString(), audits.get(0).getReturnStatus());
    }
}
