/*
 * Serves communication statistics between two nodes by passing saves and queries to a
 * CommunicationStatisticsDAO, which must be set through the setter first. Most calls go straight
 * to the DAO. The sampled latency method asks the DAO for the average latency of thirteen windows
 * spread across the period. When those windows are no wider than the caller's limit, a private
 * fill step replaces short runs of zero readings with nearby non-zero ones.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.CommunicationStatisticsDAO;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.statistics.NodeCommunicationStatistics;
import com.mitebex.apex.services.statistics.CommunicationStatisticsService;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CommunicationStatisticsServiceImpl implements CommunicationStatisticsService {

	/**
	 * Number of equal intervals the period is cut into; the sampled method returns one more value
	 * than this, one per interval boundary.
	 */
	private static final int MAX_LATENCY_RETURN = 12;
	private CommunicationStatisticsDAO communicationStatisticsDAO;
	
	@Override
	public void save(NodeCommunicationStatistics statistics) {
		getCommunicationStatisticsDAO().save(statistics);		
	}

	@Override
	public boolean isAsymmetric(Node node, Node otherNode, Date startTime, Date endTime) {
		return getCommunicationStatisticsDAO().isAsymmetric(node,otherNode,startTime,endTime);
	}

	@Override
	public long interruptedTimes(Node node, Node otherNode, Date startTime, Date endTime) {
		return getCommunicationStatisticsDAO().interruptedTimes(node,otherNode,startTime,endTime);
	}

	@Override
	public List<Double> averageLatencyWithMaxSamples(Node node, Node otherNode, Date startTime, Date endTime, long maxSampleSizeInSeconds) {
		// Window width in milliseconds: a 120 second period gives 10000. A period under 12 ms
		// gives 0 and an end before the start gives a negative width, and both skip the fill step.
		long thisSampleSize = (endTime.getTime() - startTime.getTime()) / MAX_LATENCY_RETURN;
		List<Double> thisSampledLatency = new ArrayList<Double>(MAX_LATENCY_RETURN+1);
		Date thisSampleStart = new Date();
		Date thisSampleEnd = new Date();
		double thisLatency;
		for (int i=0;i<=MAX_LATENCY_RETURN; i++) {
			// Each window reaches half a width either side of start plus i widths, so with width
			// 10000 window 0 runs from 5 s before the start to 5 s after it, and window 12 is
			// centred on the end time.
			thisSampleStart.setTime(startTime.getTime() + i*thisSampleSize - thisSampleSize/2);
			thisSampleEnd.setTime(startTime.getTime()+ (i+1)*thisSampleSize - thisSampleSize/2);
			thisLatency = getCommunicationStatisticsDAO().averageLatency(node, otherNode, thisSampleStart, thisSampleEnd);
			thisSampledLatency.add(thisLatency);
		}
		if (thisSampleSize <= maxSampleSizeInSeconds*1000 && thisSampleSize > 0) {
			thisSampledLatency = fillSmallSample(maxSampleSizeInSeconds,thisSampleSize, thisSampledLatency);
		}
		return thisSampledLatency;
	}
	
	@Override
	public Double averageLatency(Node node, Node otherNode, Date startTime, Date endTime) {
		return getCommunicationStatisticsDAO().averageLatency(node,otherNode,startTime,endTime);
	}
	
	/** 
	 * this method will make sure the small 
	 * sample size does not leave any "leading" zeros.  "leading" zeros are defined as a zero value returned from the
	 * zero values at the beginning or end of the sample latency.
	 * @param maxSampleSizeInSeconds the saved sample size override
	 * @param thisSampleSize the calculated sample size
	 * @param thisSampledLatency the result of the original sample 
	 * @return the fixed samples 
	 */
	private List<Double> fillSmallSample(long maxSampleSizeInSeconds, long thisSampleSize, List<Double> thisSampledLatency) {
		int numberOfStaticOffset = (thisSampledLatency.size());
		List<Double> filledSample = new ArrayList<Double>(MAX_LATENCY_RETURN + 1);
		// Longest zero run that is still filled. The only caller comes here with thisSampleSize at
		// most the limit, so the quotient is at least 1 and 2 is added: a 60 second limit with
		// 10000 ms windows gives 6 + 2 = 8.
		long leadingZeros = (maxSampleSizeInSeconds*1000)/thisSampleSize;
		if (leadingZeros > 0) {
			leadingZeros += 2;
		}
		Iterator<Double> i = thisSampledLatency.iterator();
		Double d,fillValue,beginStaticValue,beginStaticValueTime;
		Double bookEndStaticValue = 0.0d;
		beginStaticValueTime = 0.0D;
		int beginStaticIndex = 0;
		int endStaticIndex = 0;
		int index = 0;
		// Finds the first non-zero reading and its value, and the loop below finds the last one;
		// if every reading is zero, all of these stay 0.
		while (i.hasNext()) {
			d = i.next();
			if (d != 0) {
				beginStaticValueTime = d;
				beginStaticIndex = index;
				break;
			}
			index++;
		}
		int dateSampleIndex = thisSampledLatency.size()-1;
		while (dateSampleIndex >= 0) {
			d = thisSampledLatency.get(dateSampleIndex);
			if (d != 0) {
				endStaticIndex = dateSampleIndex;
				break;
			}
			dateSampleIndex--;
		}
		index = 0;
		for (Double thisLatency : thisSampledLatency) {
			// Zeros before the first reading, when that reading's index is over leadingZeros, are
			// copied unchanged, and so are zeros after the last reading when size minus its index
			// is over leadingZeros. With 13 values, threshold 8 and the last reading at index 10,
			// 13 - 10 = 3, so indices 11 and 12 are filled.
			if (beginStaticIndex > leadingZeros && index < beginStaticIndex) {
				filledSample.add(thisLatency);
			} else if (numberOfStaticOffset - endStaticIndex > leadingZeros && index > endStaticIndex) {
				filledSample.add(thisLatency);
			} else {
				// A zero takes the last non-zero value seen so far, and zeros before any reading
				// take the first reading's value, so [0, 0, 5, 0, 7] becomes [5, 5, 5, 5, 7].
				if (thisLatency != 0) {
					bookEndStaticValue = thisLatency;
				}
				if (thisLatency == 0) {
					fillValue = thisLatency = bookEndStaticValue;
				} else {
					fillValue = thisLatency;
				}
				if (fillValue== 0) {
					beginStaticValue = beginStaticValueTime;
				} else {
					beginStaticValue = fillValue;
				}
				filledSample.add(beginStaticValue);
			}
			index++;
		}
		return filledSample;
	}

	public CommunicationStatisticsDAO getCommunicationStatisticsDAO() {
		return communicationStatisticsDAO;
	}


	public void setCommunicationStatisticsDAO(CommunicationStatisticsDAO communicationStatisticsDAO) {
		this.communicationStatisticsDAO = communicationStatisticsDAO;
	}



}
