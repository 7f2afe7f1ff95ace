/*
 * Subclass constructors fill the protected index, type and id fields and set the REST method, and
 * each subclass builds getURI from buildURI and buildQueryString. Callers read the method, URI,
 * data and headers through Action. Headers and parameters keep insertion order, and adding a name
 * again replaces its value in place.
 */
package com.mitebex.apex.dao.nosql.esclient;

import com.mitebex.apex.dao.nosql.esclient.core.ESId;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Common state of the actions: the target index, type and document id, the REST method, the body,
 * the headers and the URL parameters.
 */
public abstract class AbstractAction implements Action {

    /**
     * Protected so subclass constructors such as Delete's can assign it directly; Bulk reads it
     * through getIndexName for its action lines.
     */
    protected String indexName;

    protected String typeName;

    protected String id;

    private String restMethodName;

    private Object data;

    private final Map<String, Object> headers = new LinkedHashMap<String, Object>();

    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    public String getIndexName() {
        return indexName;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getRestMethodName() {
        return restMethodName;
    }

    protected void setRestMethodName(String restMethodName) {
        this.restMethodName = restMethodName;
    }

    @Override
    public Object getData() {
        return data;
    }

    protected void setData(Object data) {
        this.data = data;
    }

    @Override
    public Map<String, Object> getHeaders() {
        // Returns the live map, so changes made by the caller affect the request.
        return headers;
    }

    public void addHeader(String name, Object value) {
        headers.put(name, value);
    }

    public void addParameter(String name, Object value) {
        parameters.put(name, value);
    }

    /**
     * @return the value of the field marked with {@link ESId} in the source, as text, or null when
     *         the source has no such field or it is null
     */
    protected String getIdFromSource(Object source) throws IllegalAccessException {
        if (source == null) {
            return null;
        }
        // Walks from the runtime class up to Object, so a subclass field is found before an
        // inherited one, and the first annotated field found wins.
        for (Class<?> type = source.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(ESId.class)) {
                    // Lets private fields be read; an IllegalAccessException that still occurs is
                    // passed to the caller.
                    field.setAccessible(true);
                    Object value = field.get(source);
                    return value == null ? null : value.toString();
                }
            }
        }
        return null;
    }

    /**
     * @return "/index/type/id", leaving out the parts that are blank
     */
    protected String buildURI(String index, String type, String id) {
        StringBuilder uri = new StringBuilder();
        for (String part : new String[] { index, type, id }) {
            // A part is skipped if it is null or only whitespace but is kept untrimmed otherwise:
            // ("events", " ", "7") gives "/events/7", and all blank parts give "".
            if (part != null && part.trim().length() > 0) {
                uri.append('/').append(part);
            }
        }
        return uri.toString();
    }

    /**
     * @return "?name=value&..." for the URL parameters, or "" when there are none
     */
    protected String buildQueryString() {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            // Values are appended by string conversion: refresh=true and then size=10 give
            // "?refresh=true&size=10".
            query.append(query.length() == 0 ? '?' : '&');
            query.append(parameter.getKey()).append('=').append(parameter.getValue());
        }
        return query.toString();
    }
}
