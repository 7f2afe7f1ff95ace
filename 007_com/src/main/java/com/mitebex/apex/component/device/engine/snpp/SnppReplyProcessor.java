package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.tasks.AbstractQueryEngineTask.QueryResult;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is meant to process SNPP replies received from the 
 * SNPP server. It extracts the submission reply from the 
 * snpp reply returned from the snpp server. It also determines description about the SNPP reply
 * 
 * @see com.mitebex.apex.component.device.engine.tasks.AbstractQueryEngineTask
 * @see com.mitebex.foundation.utility.StringUtility#isEmptyString
 */
final class SnppReplyProcessor extends TelviRoObject
{
	private static SnppReplyProcessor instance;
	private static final String MSG_2 = "";
	private static final String MSG_3 = "";
	private static final String MSG_4 = "";
	private static final String MSG_5 = "";
	private static final String MSG_7 = "";
	private static final String MSG_86 = "";
	private static final String MSG_87 = "";
	private static final String MSG_88 = "";
	private static final String MSG_96 = "";
	
	private static final String DATE_FORMAT = "";
	private static final String DATE_FORMAT2 = "";
	private static final String DATE_FORMAT3 = "";
	private static final Pattern PATTERN = Pattern.compile(DATE_FORMAT);
	private static final Pattern PATTERN2 = Pattern.compile(DATE_FORMAT2);
	private static final Pattern PATTERN3 =Pattern.compile(DATE_FORMAT3);
	
	/**
	 * Returns a <code>SnppReplyProcessor</code> instance
	 * to process submission responses from the SNPP Server
	 * 
	 * @return an instance of <code>SnppReplyProcessor</code>
	 */
	public static synchronized SnppReplyProcessor getInstance()
	{
		if (instance == null) 
			instance = new SnppReplyProcessor();
		return instance;
	}
	
	/**
	 * This method processes the snpp submission reply received from the snpp
	 * server
	 * 
	 * @param sendResult
	 * @return result - the processed result received from the snpp
	 */
	QueryResult processReply(String sendResult)
	{
		return processReply(sendResult, false);
	}
	
	/**
	 * This method processes the snpp submission reply received from the snpp
	 * server
	 * 
	 * @param sendResult
	 * @param sendMessage - whether an error reply is unrecoverable
	 * @return {@link QueryResult}
	 * @throws TransportRecoverableException
	 * @throws TransportUnrecoverableException
	 */
	QueryResult processReply(String sendResult, boolean sendMessage)
	{
		QueryResult result = QueryResult.UKNOWN;
		
		// an empty reply is a recoverable failure
		if (StringUtility.isEmptyString(sendResult))
			throw new TransportRecoverableException(logString(LogMessages.SNPP_EMPTY_REPLY));
		
		// check for a success or an error reply
		if (sendResult.startsWith(MSG_2) || sendResult.startsWith(MSG_3))
		{
			result = QueryResult.SUCCESS;
			return result;
		}
		if (sendResult.startsWith(MSG_4) || sendResult.startsWith(MSG_5) || sendResult.startsWith(MSG_7))
		{
			if (sendMessage)
				throw new TransportUnrecoverableException(logString(LogMessages.SNPP_SERVER_REPLY_ERROR, sendResult));
			else
				throw new TransportRecoverableException(logString(LogMessages.SNPP_SERVER_REPLY_ERROR, sendResult));
		}
		
		if(sendResult.startsWith(MSG_96)) 
		{
			result = QueryResult.MSG_QUEUED;
			return result;
		}
		
		if(sendResult.startsWith(MSG_86)) 
		{
			result = QueryResult.MSG_DELIVERED;
			return result;
		}
		
		if(sendResult.startsWith(MSG_87)) 
		{
			result = QueryResult.MSG_READ;
			return result;
		}
		
		if(sendResult.startsWith(MSG_88)) 
		{
			result = QueryResult.MSG_REPLIED;
		}
		return result;
	}
	
	/**
	 * This method extracts the submission reply received from the SNPP server
	 * 
	 * @param rawSendResult
	 * @return String - the extracted reply description
	 * 
	 * @see java.util.regex.Matcher
	 */
	String extractReply(String rawSendResult)
	{
		Matcher m;
		String receipientString;
		String tmpString;
		
		m = PATTERN.matcher(rawSendResult);
		if (!m.find())
			m = PATTERN2.matcher(rawSendResult);
		m.reset();
		if (!m.find())
			m = PATTERN3.matcher(rawSendResult);
		m.reset();
		
		if (m.find()) 
		{
			tmpString = m.group();
			int tmpInt = rawSendResult.indexOf(tmpString) + tmpString.length();
			receipientString = rawSendResult.substring(tmpInt);
		}
		else 
		{
			// no date found: cut the reply at the third space
			receipientString = rawSendResult.trim();
			int offset = 0;
			int spaceCount = 0;
			
			while (offset < receipientString.length())
			{
				if (receipientString.charAt(offset) == ' ') 
				{
					spaceCount++;
					if (spaceCount > 2)
						break;
				}
				offset++;
			}
				
			if (offset < receipientString.length())
				receipientString = receipientString.substring(offset);
		}
		
		// skip leading digits, stopping at the second space
		tmpString = receipientString.trim();
		int offSet = 0;
		int wordIndex = 0;
		
		while (offSet < tmpString.length())
		{
			char c = tmpString.charAt(offSet);
			if (c == ' ') 
			{
				wordIndex++;
				if (wordIndex >= 2)
					break;
			}
			else if (!Character.isDigit(c))
				break;
			offSet++;
		}
		
		if (offSet < tmpString.length())
			tmpString = tmpString.substring(offSet);

		receipientString = tmpString.trim();
		
		return receipientString;
	}

	
	/**
	 * This method extracts the second and third token of the reply received from the SNPP Server
	 * 
	 * @param strSnppSettings
	 * @return String[]
	 */
	String[] extracClaimChecker(String strSnppSettings)
	{
		String[] receipientString = new String[2];
		
			StringTokenizer st = new StringTokenizer(strSnppSettings);
			int i = 0;
			
			while (st.hasMoreTokens() && i < 3) 
			{
				if (i >= 1) 
					receipientString[i - 1] = st.nextToken();
				else
					st.nextToken();
				i++;
			}
		
		return receipientString;

	}
	
	/**
	 * <p>This method extracts the SNPP submission reply received from the SNPP server
	 * and stores the extracted reply in a Java <code>Date</code></p>
	 *
	 * @param rawSendResult
	 * @return Date - the extracted reply description
	 * 
	 * @see java.util.regex.Matcher
	 */
	Date extractDate(String rawSendResult)	
	{
		Matcher m;
		String formattedDate = null;
		Date receipientDate = null;
		int index = 0;

		Calendar c = new GregorianCalendar();
		
		m = PATTERN.matcher(rawSendResult);
		if (m.find()) 
			formattedDate = m.group();
		else
		{
			m = PATTERN2.matcher(rawSendResult);
			if (m.find()) 
				formattedDate = m.group().substring(1);
		}

		if (formattedDate != null) 
		{
			formattedDate = formattedDate.trim();
			
			if (Integer.parseInt(formattedDate.substring(index, index + 2)) > 70 )
				index = Integer.parseInt(formattedDate.substring(index, index + 2)) + 1900;
			
			else
				index = Integer.parseInt(formattedDate.substring(index, index + 2)) + 2000;
			
			// Calendar months are zero-based
			c.set(index, Integer.parseInt(formattedDate.substring(2, 4)) - 1,
					Integer.parseInt(formattedDate.substring(4, 6)), Integer
							.parseInt(formattedDate.substring(6, 8)), Integer
							.parseInt(formattedDate.substring(8, 10)), Integer
							.parseInt(formattedDate.substring(10, 12)));
		}
		
		receipientDate = c.getTime();
		return receipientDate;
	}
}
