/*
 * Stores and reads B2C events in an Elasticsearch index through the project's ES client. Writes
 * turn each event into an ESB2CEvent document and either index it at once or hand it to a bulk
 * queue that works on a schedule. Reads build a JSON body with ESQueryConstructor, run it against
 * the configured index and type, and rebuild B2CEventImpl objects from the hit sources. The
 * setters must all be called before initial(), which starts the optional node explorer and bulk
 * queue; destroy() stops whichever of them exists.
 */
package com.mitebex.apex.dao.nosql;

import com.google.gson.JsonObject;
import com.mitebex.apex.dao.B2CEventDAO;
import com.mitebex.apex.dao.nosql.esclient.ESBulkQueue;
import com.mitebex.apex.dao.nosql.esclient.ESIndexBulkQueueJob;
import com.mitebex.apex.dao.nosql.esclient.cluster.ESNodesExplorer;
import com.mitebex.apex.dao.nosql.esclient.core.ESId;
import com.mitebex.apex.dao.nosql.esclient.core.Index;
import com.mitebex.apex.dao.nosql.esclient.core.IndexResult;
import com.mitebex.apex.dao.nosql.esclient.core.Search;
import com.mitebex.apex.dao.nosql.esclient.core.search.HitElement;
import com.mitebex.apex.dao.nosql.esclient.core.search.SearchResult;
import com.mitebex.apex.dao.nosql.esclient.core.search.facet.Term;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.model.b2c.B2CEvent;
import com.mitebex.apex.model.b2c.B2CEventImpl;
import com.mitebex.foundation.type.NameValuePair;
import com.quabelor.reb.client.common.SuggestionResult;
import com.quabelor.reb.client.event.B2CEventAttribute;
import com.quabelor.reb.client.event.EventsFilter;
import com.quabelor.reb.client.reporting.BufferedResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class B2CEventESDAOImpl extends ESDAOTemplate implements B2CEventDAO {

    /**
     * ESQueryConstructor holds only constants, so one instance serves every query this DAO builds.
     */
    private final ESQueryConstructor queryConstructor = new ESQueryConstructor();

    //Configuration properties
    private boolean autoNodesDiscovery; // true - will use ES Cluster Explorer
    /**
     * Given in seconds; initial() converts it to milliseconds before passing it to
     * ESNodesExplorer.
     */
    private int nodesDiscoveryInterval;
    private ESNodesExplorer nodeExplorer;
    private boolean bulkInsert;         // true - will use ES Bulk
    /**
     * Also in seconds and converted the same way, so a value of 5 reaches ESBulkQueue as 5000.
     */
    private int bulkCheckInterval;
    private int maxDocumentInBulkQueue;
    /**
     * Stays null unless bulkInsert was true when initial() ran.
     */
    private ESBulkQueue bulkQueue;
    /**
     * Together with esEventType, this names the target of every write and every search in this
     * class.
     */
    private String esIndex;
    private String esEventType;



    /**
     * The indexed document body. Its field names line up with the ones ESQueryConstructor queries:
     * org_id, tstamp_utc and the nested properties entries.
     */
    public class ESB2CEvent {
        //special annotation of it will make the property as _id
        @ESId
        private long id;

        private String  device;
        private String  provider;
        private String  form;
        private String  engine;
        private String  sender;
        private String user_service_provider;
        private List<String>  delivery_windows;
        private int     device_type_id;
        private int     org_id;
        private String  date_utc;//format yyyy-MM-dd
        private String  tstamp_utc; //format yyyy-MM-dd HH:mm:ss.SSS not exactly ISO format
        private List<NameValuePair> properties;

        public ESB2CEvent(B2CEvent event) {
            this.id = event.getId();
            this.device = event.getDevicePIN();
            this.provider = event.getProviderName();
            this.form = event.getFormName();
            this.engine = event.getEngineName();
            this.sender = event.getSender();
            this.user_service_provider = event.getUserServiceProviderName();
            this.delivery_windows = event.getDeliveryWindows();
            this.device_type_id = event.getDeviceType();
            this.org_id = event.getOrgId();
            // Both time fields are taken from this single GMT Calendar, read from the current
            // clock while the wrapper is built, so date_utc is always the day part of tstamp_utc.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

            // This is the same pattern and zone as ESQueryConstructor.ESDateFormat, so the range
            // filters on tstamp_utc use text of matching shape.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            this.tstamp_utc = simpleDateFormat.format(c.getTime());

            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            this.date_utc = simpleDateFormat.format(c.getTime());

            // Flattens the property map into a list of name/value pairs, which the query side
            // searches under the nested path properties. An empty map gives an empty list, not
            // null.
            this.properties = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> e: event.getProperties().entrySet()) {
                NameValuePair p = new NameValuePair(e.getKey(), e.getValue());
                this.properties.add(p);
            }
        }
    }

    @Override
    public void initial() {
        // The parent set-up runs first, and only then are the explorer and queue built from
        // getFactory().
        super.initial();

        if (isAutoNodesDiscovery()) {
            // The interval is turned from seconds into milliseconds, so 30 becomes 30000.
            this.nodeExplorer = new ESNodesExplorer(this.getFactory(), TimeUnit.MILLISECONDS.convert(this.getNodesDiscoveryInterval(), TimeUnit.SECONDS));
            nodeExplorer.initialScheduleExplorer();
        }

        // bulkInsert must already be set here, because saveEvent checks the same flag and then
        // uses bulkQueue directly.
        if (isBulkInsert()) {
            this.bulkQueue = new ESBulkQueue(this.getFactory(), TimeUnit.MILLISECONDS.convert(this.getBulkCheckInterval(), TimeUnit.SECONDS), this.getMaxDocumentInBulkQueue());
            this.bulkQueue.initialScheduleJob();
        }
    }

    /**
     * The null checks let destroy() run when a feature was switched off or initial() never ran.
     */
    public void destroy() {
        if (this.nodeExplorer != null) {
            nodeExplorer.stop();
        }

        if (this.bulkQueue != null) {
            this.bulkQueue.stop();
        }
    }


    @Override
    public long saveEvent(B2CEvent event) throws Exception {

        // In bulk mode the call returns as soon as the job is queued, so indexing errors are not
        // reported to this caller.
        if (isBulkInsert()) {
            bulkQueue.addJob(new ESIndexBulkQueueJob(this.getEsIndex(), this.getEsEventType(), new ESB2CEvent(event)));
        } else {
            Index.Builder builder =
                    new Index.Builder(this.getEsIndex(), this.getEsEventType(), new ESB2CEvent(event));
            // The direct path is synchronous and checks the result below.
            IndexResult ir = this.getESClient().index(builder.build());

            // Only the direct path reports failure, as an unchecked TelviRoRuntimeException
            // carrying the client's error message.
            if (ir.isSuccess()) {
                // do nothing
            } else {
                throw new TelviRoRuntimeException(ir.getErrorMessage());
            }
        }


        // Both paths return the event's own id, which @ESId makes the document _id.
        return event.getId();
    }

    @Override
    public BufferedResults<B2CEvent> getEvents(Long orgId, int startIndex, int bufferSize, B2CEventAttribute sortColumn, boolean isAscending, EventsFilter filter) throws Exception {
        BufferedResults<B2CEvent> result = new BufferedResults<B2CEvent>();

        String json = queryConstructor.getEventListQuery(orgId, startIndex, bufferSize, sortColumn, isAscending, filter);

        Search search = new Search(json);
        search.addIndex(this.getEsIndex());
        search.addType(this.getEsEventType());
        SearchResult sr = this.getESClient().search(search);

        if (sr.isSuccess()) {
            HitElement hits[] = sr.getHits().getHits();
            // The total counts every match, not just this page. With from 20, size 10 and 35
            // matches, the total is 35 and at most 10 results are added.
            result.setTotalSize(sr.getHits().getTotal());


            for (HitElement hit: hits) {
                JsonObject source = hit.getSource();

                // A single hit that is not a B2C event fails the whole page rather than being
                // skipped.
                if (!B2CEventImpl.isB2CEvent(source)) {
                    throw new TelviRoRuntimeException(logString(LogMessages.INVALID_SOURCE, new Object[]{source.toString()}));
                }

                B2CEventImpl e = new B2CEventImpl(source);
                result.getResults().add(e);
            }

            // This echoes the requested size and start, not the number of hits actually returned.
            result.setBufferSize(bufferSize);
            result.setStartIndex(startIndex);

            return result;
        } else {
            throw new TelviRoRuntimeException(sr.getErrorMessage());
        }
    }

    @Override
    public B2CEvent getEvent(long eventId) throws Exception {
        B2CEvent event = null;

        String json = queryConstructor.getEventQuery(eventId);

        Search search = new Search(json);
        search.addIndex(this.getEsIndex());
        search.addType(this.getEsEventType());
        SearchResult sr = this.getESClient().search(search);

        // Counts only the hits whose source passes isB2CEvent; any other hit is skipped here,
        // unlike in getEvents.
        int count = 0;

        if (sr.isSuccess()) {
            HitElement hits[] = sr.getHits().getHits();


            for (HitElement hit: hits) {
                if (B2CEventImpl.isB2CEvent(hit.getSource())){
                    event = new B2CEventImpl(hit.getSource());
                    count++;
                }
            }

            // Exactly one matching event is required: zero hits is reported as not found.
            if (count == 0) {
                throw new TelviRoRuntimeException(logString(LogMessages.EVENT_NOT_FOUND, new Object[]{eventId}));
            }

            // Two or more hits with the same id are an error, and the message carries both the
            // count and the id.
            if (count > 1) {
                throw new TelviRoRuntimeException(logString(LogMessages.TOO_MANY_EVENTS_WITH_SAME_ID, new Object[]{count, eventId}));
            }

            return event;
        } else {
            throw new TelviRoRuntimeException(sr.getErrorMessage());
        }
    }

    @Override
    public SuggestionResult<String> findEventPropertyNames(Long orgId, EventsFilter filter, String searchText, int limit) throws Exception {
        SuggestionResult<String> result = new SuggestionResult<String>();

        String json = queryConstructor.getEventSuggestionQuery(orgId, searchText, limit);

        Search search = new Search(json);
        search.addIndex(this.getEsIndex());
        search.addType(this.getEsEventType());
        SearchResult sr = this.getESClient().search(search);

        // A failed search or a missing facet returns the empty result without throwing, unlike the
        // other reads.
        if (sr.isSuccess() && sr.getFacet() != null) {
            // The facet is the one named "name" that getEventSuggestionQuery defines over nested
            // property names.
            Term[] ts = sr.getFacet().getName().getTerms();
            // The count is the number of distinct terms returned, which the facet's size setting
            // caps at limit.
            result.setSuggestionCount(ts.length);

            //Get property list
            List<String> s = new ArrayList<String>(ts.length);

            for (Term t: ts) {
                s.add(t.getTerm());
            }

            result.setItems(s);
        }

        return result;
    }

    public boolean isAutoNodesDiscovery() {
        return autoNodesDiscovery;
    }

    public void setAutoNodesDiscovery(boolean autoNodesDiscovery) {
        this.autoNodesDiscovery = autoNodesDiscovery;
    }

    public int getNodesDiscoveryInterval() {
        return nodesDiscoveryInterval;
    }

    public void setNodesDiscoveryInterval(int nodesDiscoveryInterval) {
        this.nodesDiscoveryInterval = nodesDiscoveryInterval;
    }

    public boolean isBulkInsert() {
        return bulkInsert;
    }

    public void setBulkInsert(boolean bulkInsert) {
        this.bulkInsert = bulkInsert;
    }

    public int getBulkCheckInterval() {
        return bulkCheckInterval;
    }

    public void setBulkCheckInterval(int bulkCheckInterval) {
        this.bulkCheckInterval = bulkCheckInterval;
    }

    public int getMaxDocumentInBulkQueue() {
        return maxDocumentInBulkQueue;
    }

    public void setMaxDocumentInBulkQueue(int maxDocumentInBulkQueue) {
        this.maxDocumentInBulkQueue = maxDocumentInBulkQueue;
    }

    public String getEsIndex() {
        return esIndex;
    }

    public void setEsIndex(String esIndex) {
        this.esIndex = esIndex;
    }

    public String getEsEventType() {
        return esEventType;
    }

    public void setEsEventType(String esEventType) {
        this.esEventType = esEventType;
    }

}
