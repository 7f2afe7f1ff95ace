package com.mitebex.apex.services;

import com.mitebex.apex.dao.CommunicationStatisticsDAO;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.statistics.NodeCommunicationStatistics;
import com.mitebex.apex.services.statistics.CommunicationStatisticsService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommunicationStatisticsServiceImpl implements CommunicationStatisticsService {

    /**
     * The requested span is split into this many intervals. Thirteen values come back because both
     * endpoints get a window.
     */
    private static final int MAX_LATENCY_RETURN = 12;

    private CommunicationStatisticsDAO communicationStatisticsDAO;
    
    /**
     * @see com.mitebex.apex.services.statistics.CommunicationStatisticsService#save(NodeCommunicationStatistics)
     */
    @Override
    public void save(NodeCommunicationStatistics data) {
        getCommunicationStatisticsDAO().save(data);        
    }    
    
    /**
     * @see com.mitebex.apex.services.statistics.CommunicationStatisticsService#isAsymmetric(com.mitebex.apex.model.location.Node, com.mitebex.apex.model.location.Node, Date, Date)
     */
    @Override
    public boolean isAsymmetric(Node node, Node remoteNode, Date startTime, Date endTime) {
        return getCommunicationStatisticsDAO().isAsymmetric(node, remoteNode, startTime, endTime);
    }

    /**
     * @see com.mitebex.apex.services.statistics.CommunicationStatisticsService#interruptedTimes(com.mitebex.apex.model.location.Node, com.mitebex.apex.model.location.Node, Date, Date)
     */
    @Override
    public long interruptedTimes(Node node, Node remoteNode, Date startTime, Date endTime) {
        return getCommunicationStatisticsDAO().interruptedTimes(node, remoteNode, startTime, endTime);
    }

    /**
     * @see com.mitebex.apex.services.statistics.CommunicationStatisticsService#averageLatencyWithMaxSamples(com.mitebex.apex.model.location.Node, com.mitebex.apex.model.location.Node, Date, Date, long)
     */
    @Override
    public List<Double> averageLatencyWithMaxSamples(Node node, Node remoteNode, Date startTime, Date endTime,
        long sampleInterval) {
        // This is integer division in milliseconds. Example: a 12-hour span gives 3,600,000 ms,
        // one hour per window. A span under 12 ms gives 0, so every window collapses to one
        // instant and the gap filling below is skipped.
        long interval = (endTime.getTime() - startTime.getTime()) / MAX_LATENCY_RETURN;

        // extend the size if we want to include the last one
        List<Double> result = new ArrayList<Double>(MAX_LATENCY_RETURN + 1);

        // These Date objects are reused across iterations, so the DAO call must not keep
        // references to them.
        Date cStartTime = new Date();
        Date cEndTime = new Date();
        for (int i = 0; i <= MAX_LATENCY_RETURN; i++) {
            // Window i is centred on startTime + i * interval and is one interval wide. With
            // hourly windows the first starts half an hour before startTime, and the last is
            // centred on endTime, give or take rounding.
            cStartTime.setTime(startTime.getTime() + (i * interval) - interval / 2);
            cEndTime.setTime(startTime.getTime() + ((i + 1) * interval) - interval / 2);

            Double value = getCommunicationStatisticsDAO().averageLatency(node, remoteNode, cStartTime, cEndTime);

            result.add(value);
        }

        /*
         * If the interval is not larger than the sample interval (NOTE: sample interval is in seconds), some
         * periods may contain no data at all, so the gaps are filled from the surrounding values.
         */
        if ((interval <= sampleInterval * 1000) && (interval > 0)) {
            result = fillSmallSample(sampleInterval, interval, result);
        }

        return result;
    }

    /**
     * @see com.mitebex.apex.services.statistics.CommunicationStatisticsService#averageLatency(com.mitebex.apex.model.location.Node, com.mitebex.apex.model.location.Node, Date, Date)
     */
    @Override
    public Double averageLatency(Node node, Node remoteNode, Date startTime, Date endTime) {
        return getCommunicationStatisticsDAO().averageLatency(node, remoteNode, startTime, endTime);
    }

    private List<Double> fillSmallSample(long sampleInterval, long interval, List<Double> sampleResult) {
        // we have to extend the size if we want to include the last one
        List<Double> filledResult = new ArrayList<Double>(MAX_LATENCY_RETURN + 1);
        // This is at least 1 here, because the caller fills only when interval <= sampleInterval *
        // 1000. Example: 300-second samples with 60,000 ms windows give 5, which becomes 7 below.
        long extraHoles = ((sampleInterval * 1000) / interval);
        // if there are some then take some more
        if (extraHoles > 0) {
            extraHoles += 2; // one for the begin one for the end
        }
        Double firstNoneZero = 0.0D;
        Double lastNoneZero = 0.0D;
        int beginValuePos = 0;
        int endValuePos = 0;

        // Find First non Zero to the front
        for (int i = 0; i < sampleResult.size(); i++) {
            Double v = sampleResult.get(i);
            if (v != 0.0D) {
                firstNoneZero = v;
                beginValuePos = i;
                break;
            }
        }

        // Find First non Zero to the back
        for (int i = sampleResult.size() - 1; i >= 0; i--) {
            Double v = sampleResult.get(i);
            if (v != 0.0D) {
                endValuePos = i;
                break;
            }
        }

        for (int i = 0; i < sampleResult.size(); i++) {
            Double v = sampleResult.get(i);
            // Leading zero runs longer than extraHoles, and trailing runs of at least extraHoles,
            // stay zero as having no data. Shorter end runs and all interior zeros are filled. If
            // every value is zero, all stay zero.
            if (beginValuePos > extraHoles && i < beginValuePos) {
                // we leave 0
                filledResult.add(v);
            }
            else if (sampleResult.size() - endValuePos > extraHoles && i > endValuePos) {
                // we leave 0
                filledResult.add(v);
            }
            else {
                if (v != 0.0D) {
                    lastNoneZero = v;
                }
                // An interior zero repeats the latest non-zero value. Zeros before the first
                // non-zero take that first value instead.
                if (v == 0.0D) {
                    v = lastNoneZero;
                }
                if (v == 0.0D) {
                    v = firstNoneZero;
                }
                filledResult.add(v);
            }
        }

        return filledResult;
    }

    /**
     * @return communicationStatisticsDAO
     */
    public CommunicationStatisticsDAO getCommunicationStatisticsDAO() {
        return communicationStatisticsDAO;
    }

    /**
     * @param communicationStatisticsDAO the communicationStatisticsDAO to set
     */
    public void setCommunicationStatisticsDAO(CommunicationStatisticsDAO communicationStatisticsDAO) {
        this.communicationStatisticsDAO = communicationStatisticsDAO;
    }
}
