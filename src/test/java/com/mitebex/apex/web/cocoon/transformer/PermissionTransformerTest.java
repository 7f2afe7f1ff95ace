package com.mitebex.apex.web.cocoon.transformer;

import static org.junit.Assert.assertEquals;

import com.mitebex.apex.access.Permission;
import com.mitebex.apex.access.PermissionImpl;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Session;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Job 22: screen markup passes the permission transformer, which drops every element (with all
 * its content) whose permission attribute names a permission the signed-on user lacks, and strips
 * the attribute from the elements the user may see.
 */
public class PermissionTransformerTest {

    private static final String PAGE = "<menu>"
            + "<item permission=\"view.screen.Sites\" id=\"sites\">Sites<sub/></item>"
            + "<item permission=\"view.screen.Licenses\">Licenses<sub><link/></sub></item>"
            + "<item>Help</item>"
            + "</menu>";

    @Test
    public void elementsTheUserMayNotSeeAreDroppedWithTheirContent() throws Exception {
        Permission sites = new PermissionImpl();
        ((PermissionImpl) sites).setName("view.screen.Sites");
        Session session = proxy(Session.class, (p, m, a) -> "getAttribute".equals(m.getName())
                && "currentPermissions".equals(a[0]) ? Collections.singletonList(sites) : null);

        assertEquals("<menu><item id=\"sites\">Sites<sub/></item><item>Help</item></menu>", transform(session));
        assertEquals("<menu><item>Help</item></menu>", transform(null));
    }

    private static String transform(Session session) throws Exception {
        Request request = proxy(Request.class, (p, m, a) -> "getSession".equals(m.getName()) ? session : null);
        Map<String, Object> objectModel = new HashMap<String, Object>();
        objectModel.put(ObjectModelHelper.REQUEST_OBJECT, request);

        StringWriter out = new StringWriter();
        TransformerHandler serializer = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
        serializer.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        serializer.setResult(new StreamResult(out));

        PermissionTransformer transformer = new PermissionTransformer();
        transformer.setup(null, objectModel, null, new Parameters());
        transformer.setContentHandler(serializer);
        transformer.setLexicalHandler(serializer);

        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(transformer);
        reader.parse(new InputSource(new StringReader(PAGE)));
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
