package com.mitebex.apex.web.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.apex.services.PersonServiceImpl;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.web.xml.data.ImportResult;
import com.mitebex.apex.web.xml.data.exception.GroupExistsException;
import com.mitebex.apex.web.xml.data.exception.GroupNotFoundException;
import com.mitebex.apex.web.xml.data.exception.InvalidObserverException;
import com.mitebex.apex.web.xml.data.exception.InvalidUserIdException;
import com.mitebex.apex.web.xml.data.exception.TargetIDNotFoundException;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

/**
 * Job 25: XMLDataServiceImpl.importData reads a spreadsheet XML upload sheet by sheet and returns
 * the workbook with each refused row annotated in a Problems column. Only the refusals that come
 * before a recipient's name is set are run: every accepted row stops at the blank "" separator in
 * RecipientImpl.setTargetName / PersonImpl.setTargetName (any name is refused).
 */
public class XMLDataImportTest {

    @Test
    public void refusedRowsComeBackAnnotatedWithTheirProblem() throws Exception {
        ErrorMessageService errors = new ErrorMessageServiceImpl();
        Organization org = new Organization();
        org.setId(1L);
        org.setAdminGroups(new HashSet<AdministrativeGroup>());
        Person importer = new PersonImpl();
        importer.setOrganization(org);
        Group ops = new GroupImpl(importer);

        XMLDataServiceImpl service = new XMLDataServiceImpl();
        service.setErrorMessageService(errors);
        service.setGroupService(proxy(GroupService.class, (p, m, a) -> {
            if ("getCoverageByTargetName".equals(m.getName())) {
                return "Ops".equals(a[1]) ? ops : null;
            }
            return "createCoverage".equals(m.getName()) ? new GroupImpl((Person) a[0]) : null;
        }));
        // PersonService names DefaultAdministrativeGroupImpl, whose class set-up fails on its blank
        // hidden strings, so no interface proxy can stand for it
        service.setPersonService(new PersonServiceImpl() {
            @Override
            public String getPersonIdByTargetName(Organization o, String targetName) {
                return null;
            }
        });

        String workbook = "<?xml version=\"1.0\"?>"
                + "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">"
                + sheet("Persons", row("UserID", "FirstName", "LastName"), row("", "Ann", "Lee"))
                + sheet("Groups", row("GroupName", "Description", "Timezone"),
                        row("Ops", "Operations", "America/Chicago"), row("Night", "Night shift", "America/Chicago"))
                + sheet("GroupMembers", row("GroupName", "UserID"), row("Day", "jsmith"), row("Ops", "nobody"))
                + "</Workbook>";
        Map<String, String> defaults = Collections.singletonMap("ObserverRole", "Shift leads");

        ImportResult result = service.importData(
                new ByteArrayInputStream(workbook.getBytes(StandardCharsets.UTF_8)), defaults, importer);

        assertEquals(1, result.getPersonAddResults().getFailures());
        assertEquals(2, result.getGroupAddResults().getFailures());
        assertEquals(2, result.getMemberAddResults().getFailures());
        assertEquals(0, result.getGroupAddResults().getSuccesses() + result.getMemberAddResults().getSuccesses());
        assertNull(result.getFailMessage());
        String annotated = new String(result.getResults(), StandardCharsets.UTF_8);
        assertTrue(annotated.contains("Problems"));
        assertTrue(annotated.contains(new InvalidUserIdException(errors).getLocalizedMessage()));
        assertTrue(annotated.contains(new GroupExistsException(errors, "Ops").getLocalizedMessage()));
        assertTrue(annotated.contains(new InvalidObserverException(errors, "Shift leads").getLocalizedMessage()));
        assertTrue(annotated.contains(new GroupNotFoundException(errors, "Day").getLocalizedMessage()));
        assertTrue(annotated.contains(new TargetIDNotFoundException(errors, "nobody").getLocalizedMessage()));

        ImportResult unreadable = service.importData(
                new ByteArrayInputStream("<Workbook>".getBytes(StandardCharsets.UTF_8)), defaults, importer);
        assertTrue(unreadable.hasFailMessage());
        assertNull(unreadable.getResults());
    }

    private static String sheet(String name, String... rows) {
        StringBuilder sb = new StringBuilder("<Worksheet ss:Name=\"").append(name)
                .append("\"><Table ss:ExpandedColumnCount=\"3\">");
        for (String row : rows) {
            sb.append(row);
        }
        return sb.append("</Table></Worksheet>").toString();
    }

    private static String row(String... cells) {
        StringBuilder sb = new StringBuilder("<Row>");
        for (String cell : cells) {
            sb.append("<Cell><Data ss:Type=\"String\">").append(cell).append("</Data></Cell>");
        }
        return sb.append("</Row>").toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
