/*
 * Lazily builds one XStream shared by all callers, which converts the objects wrapped by script
 * objects to XML and back. Its type permissions restrict what reading may instantiate to the
 * listed basic types, their hierarchies and the project's package wildcards.
 */
package com.mitebex.foundation.interpreter.invoqscript;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Hands out the XStream that turns the objects wrapped by script objects into XML and back
 * (the object XML persisted with a script object).
 */
public final class ScriptObjectXmlStreamFactory {

    /**
     * Null until the first getXStream call; it is read and written only under the class lock.
     */
    private static XStream xStream;

    /**
     * Private, because the class only offers a static accessor.
     */
    private ScriptObjectXmlStreamFactory() {
    }

    /**
     * @return the shared XStream. Reading accepts primitives, strings, numbers, dates, arrays,
     *         collections, maps and the project's own types, nothing else.
     */
    public static synchronized XStream getXStream() {
        // Only the first call builds the stream; later calls return the same instance.
        if (xStream == null) {
            XStream stream = new XStream();
            // Denies every type first, so that only the permissions added below let a type
            // through.
            stream.addPermission(NoTypePermission.NONE);
            // Allows null values.
            stream.addPermission(NullPermission.NULL);
            // Allows primitive types and their wrappers.
            stream.addPermission(PrimitiveTypePermission.PRIMITIVES);
            // Allows arrays.
            stream.addPermission(ArrayTypePermission.ARRAYS);
            // Allows these exact classes, not their subclasses.
            stream.allowTypes(new Class[] { String.class, Date.class });
            // Any subclass of Number is accepted, for example Integer or BigDecimal.
            stream.allowTypeHierarchy(Number.class);
            // Any Collection implementation is accepted; its elements are checked against the same
            // rules.
            stream.allowTypeHierarchy(Collection.class);
            // Any Map implementation is accepted; its keys and values are checked against the same
            // rules.
            stream.allowTypeHierarchy(Map.class);
            // The double star matches classes in the named packages and in all their subpackages.
            stream.allowTypesByWildcard(new String[] { "com.mitebex.**", "com.quabelor.**" });
            // The field is assigned only after every permission is set, so no caller gets a partly
            // configured stream.
            xStream = stream;
        }
        // Every caller shares this one configured instance.
        return xStream;
    }
}
