package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Pager settings are ints where -1 (UNLIMITED) means "not set". The plain setters also map 0 to
 * -1, and the Web getters and setters map -1 to and from null.
 */
public class PagerServiceProvider extends ProtocolServiceProviderImpl
{
	public final static int SPACE = 32;
	public final static String WORD_DELIMITER = " ";
	public final static int RETURN_CARRIAGE = 13;

	public final static int UNLIMITED = -1;
	public final static int DEFAULT_SPLIT_SIZE = 160;
	public final static int DEFAULT_MAX_PIN_LENGTH = 100;
	private int maxMessageLength = UNLIMITED;
	private boolean splitLongMessages = false;
	private int splitSize = DEFAULT_SPLIT_SIZE;
	private int maxPINLength = DEFAULT_MAX_PIN_LENGTH;

	/** -- the flag indicate the pager only supports deliver one message at one time for a pager protocol */
	private boolean singleDelivery;
    
    public int getMaxMessageLength()
    {
        return maxMessageLength;
    }
    /**
     * 
     * @param maxMessageLength The maost message length which will be shown on pager. When the message length is 0 or -1, we assume this length is unlimted.
     * 
     */
	public void setMaxMessageLength(int maxMessageLength)
    {
        // 0 and -1 both mean unlimited and skip the range check. Any other value is checked
        // against a minimum of 10, with no upper bound.
        if (maxMessageLength == 0)
            this.maxMessageLength = -1;
        else
        {
            if(maxMessageLength != -1)
            {
                checkRange("Maximum Message Length", maxMessageLength, 10, null);
            }
            this.maxMessageLength = maxMessageLength;
        }
    }
	
	public int getMaxPINLength()
    {
        return maxPINLength;
    }
	
	public boolean isMaxPINLengthSet()
	{
	    // Only -1 counts as unset, so the default of 100 reports true.
	    if (maxPINLength != -1)
	    {
	        return true;
	    }
	    return false;
	}

    
	/**
    * @param maxPINLength The maxPINLength to set.
    */
	public void setMaxPINLength(int maxPINLength)
    {
        // 0 and -1 both clear the limit. Other values are checked against a minimum of 1.
        if (maxPINLength == 0)
            this.maxPINLength = -1;
        else
        {
            if(maxPINLength != -1)
            {
                checkRange("Maximum PIN Length", maxPINLength, 1, null);
            }
            this.maxPINLength = maxPINLength;
        }
    }
	
	/**
	 * Method used only by the Web to retrieve the Max PIN Length.
	 * @return Returns null if no value is set. Otherwise return value of maxPINLength.
	 */
    public Integer getWebMaxPINLength()
    {
        if (maxPINLength == -1)
        {
            return null;
        }
        else
            return maxPINLength;
    }
    /**
	 * Method used only by the Web to set the Max PIN Length.
	 * @param webMaxPINLength shall be null when setting as null.
	 */
	public void setWebMaxPINLength(Integer webMaxPINLength)
    {
	    // null clears the limit. Unlike setMaxPINLength, 0 is not mapped to -1 here and goes
	    // through the range check.
	    if (webMaxPINLength == null)
        {
	        maxPINLength = -1;
        }
	    else
	    {
	        if(webMaxPINLength != -1)
	        {
	            checkRange("Maximum PIN Length", webMaxPINLength, 1, null);
	        }
	        maxPINLength = webMaxPINLength;
	    }
    }
    
    /**
     * Method used only by the Web to set the Max Message Length.
     * @param webMaxMessageLength shall be null when setting as null.
     */
    public void setWebMaxMessageLength(Integer webMaxMessageLength)
    {
        // null clears the limit. 0 is not mapped to -1 and is range-checked against the same
        // minimum of 10 as setMaxMessageLength.
        if (webMaxMessageLength == null)
        {
            maxMessageLength = -1;
        }
        else
        {
            if(webMaxMessageLength != -1)
            {
                checkRange("Maximum Message Length", webMaxMessageLength, 10, null);
            }
            maxMessageLength = webMaxMessageLength;
        }
    }
    
    /**
     * Method used only by the Web to retrieve the Max Message Length.
     * @return Returns null if no value is set. Otherwise return value of maxMessageLength.
     */
    public Integer getWebMaxMessageLength()
    {
        if (maxMessageLength == -1)
        {
            return null;
        }
        else
            return maxMessageLength;
    }
    
    /**
     * Method used only by the Web to retrieve the Split Size.
     * @return Returns null if no value is set. Otherwise return value of splitSize.
     */
    public Integer getWebSplitSize()
    {
        if (splitSize == -1)
        {
            return null;
        }
        else
            return splitSize;
    }
    /**
     * Method used only by the Web to set the Split Size.
     * @param webSplitSize shall be null when setting as null.
     */
    public void setWebSplitSize(Integer webSplitSize)
    {
        // null clears the split size. 0 is range-checked against the minimum of 10 rather than
        // mapped to -1.
        if (webSplitSize == null)
        {
            splitSize = -1;
        }
        else
        {
            if(webSplitSize != -1)
            {
                checkRange("Split Size", webSplitSize, 10, null);
            }
            splitSize = webSplitSize;
        }
    }
     
    public boolean isSingleDelivery() 
    {
        return singleDelivery;
    }
    
    
    /**
     * Sets whether the pager only supports delivering one message at a time.
     */
    public void setSingleDelivery(boolean singleDelivery) 
    {
        this.singleDelivery = singleDelivery;
    }
    
    /**
     * Check if it needs to split the long message. When it is set as true, the long message will be separated into several little pieces.
     */
	public boolean isSplitLongMessages()
    {
        return splitLongMessages;
    }
	
	 public void setSplitLongMessages(boolean splitLongMessages)
    {
        this.splitLongMessages = splitLongMessages;
    }
	
	public int getSplitSize()
    {
        return splitSize;
    }
	
	/**
     * Split size shall not be less than 10. A value of 0 or -1 means no split size is set.
     */
	public void setSplitSize(int splitSize)
    {
    	if(splitSize == 0 || splitSize == -1)
    		this.splitSize = -1;
    	else
    	{
        if(splitSize != -1)
        {
            checkRange("Split Size", splitSize, 10, null);
        }
        this.splitSize = splitSize;
    	}
    }
	
	public void checkProtocolData()
	{
	    // The setters already map 0 to -1 and enforce minimums, so these checks catch values below
	    // -1. -1 itself means unlimited and passes.
	    if (getMaxMessageLength() < 0 && getMaxMessageLength() != -1)
        {
			throw new TelviRoInvalidDataException(logString(LogMessages.PAGER_INVALID_MSG_LEN_ERROR, new Object[0]));
        }
		if (getMaxPINLength() < 0 && getMaxPINLength() != -1)
        {
			throw new TelviRoInvalidDataException(logString(LogMessages.PAGER_INVALID_PIN_LEN_ERROR, new Object[0]));
        }
		// Splitting needs a real split size, so an unset (-1) split size with splitting enabled is
		// rejected.
		if (isSplitLongMessages() && getSplitSize() <= 0)
        {
			throw new TelviRoInvalidDataException(logString(LogMessages.PAGER_INVALID_SPLIT_LEN_ERROR, new Object[0]));
        }
	}
	
	/**
	 * Split the message by the size specified. The check is implemented on word level instead of character level.
	 * split size is the maximum length of one piece and any length shorter than split size is acceptable.
	 * @param message The messsage intend to be splited
	 * @param sizeOfPartitions The maximum length of one piece
	 * @throws TelviRoInvalidDataException
	 */
	protected Vector<String> partitionStringWithContentCheck(String message, int sizeOfPartitions) throws TelviRoInvalidDataException
    {
        // Pieces hold whole words where possible. Only a word longer than sizeOfPartitions is cut
        // into fixed-size chunks.
        Vector<String> partitions = new Vector<String>();
        int messageLength = message.length();

        /**
         * When the message is shorter than max partition size, simple return the message
         */
        if(messageLength >= sizeOfPartitions)
        {
			// StringTokenizer splits on space, tab, newline, carriage return and form feed, so
			// whitespace runs, line breaks included, come out as single spaces. A message of only
			// whitespace yields an empty vector.
			StringTokenizer tokenizedMessage = new StringTokenizer(message);
            StringBuffer currentBuffer = new StringBuffer();
            int currentPartitionLength = 0;

            // Maintain an append buffer, delimeted by SPACE characters in
            // the original:

            // begin creating test buffers out of each "word", updating the
            // temp substring size as we go along, until we either hit
            // exactly the max width or over the max width. The length of
            // a word is appended to the length of the buffer - if this is
            // over the max limit, then save the partition.
            while(tokenizedMessage.hasMoreTokens())
            {
                // this is a word from the original string delimeted by space
                String nextWord = tokenizedMessage.nextToken();

                // the length of this word
                int nextWordLength = nextWord.length();

				// currentPartitionLength counts a trailing space after every word, while
				// lengthIfAdd leaves out the space the new word would need after it.
				int lengthIfAdd = currentPartitionLength + nextWordLength;
				// With size 10, "abcd" gives length 5. "efgh" then gives lengthIfAdd 9, and the
				// buffer becomes "abcd efgh " with the trailing space trimmed when saved.
				if(lengthIfAdd < sizeOfPartitions)
                {
                    // Not max yet, add a word to buffer, increase size
					// including space, reloop:
					currentBuffer.append(nextWord);
                    currentBuffer.append(WORD_DELIMITER);
                    currentPartitionLength = currentPartitionLength + nextWordLength +1;
                }
				else if(lengthIfAdd == sizeOfPartitions)
                {
                    // Hit the limit exactly, save this partition, reset
                    currentBuffer.append(nextWord);
                    // Exact fit: with size 10, "abcd" then "efghi" saves "abcd efghi", exactly 10
                    // characters, with no trailing space.
                    partitions.add(currentBuffer.toString());
                    currentBuffer = new StringBuffer();
                    currentPartitionLength = 0;
                }
				else if(lengthIfAdd > sizeOfPartitions)
                {
                    // Current partition + this word is greater that the max partition, so save the
                    // current partition and reset the buffer and size.
					if(nextWordLength > sizeOfPartitions)
					{
						// Save the words collected so far before splitting the long word
						int lastCharPos = currentBuffer.length()-1;
						// Nothing is saved when the buffer is empty, so no empty piece precedes
						// the chunks of a long word.
						if (lastCharPos >= 0)
						{
							char lastChar = currentBuffer.charAt(lastCharPos);
							if(lastChar == SPACE || lastChar == RETURN_CARRIAGE)
								currentBuffer.deleteCharAt(lastCharPos);
							partitions.add(currentBuffer.toString());
						}
						currentBuffer = new StringBuffer();
						int j = 1;
						// With size 10 and a 25-character word, this loop saves chunks 0-10 and
						// 10-20, and the check below adds the rest, 20-25.
						while(j*sizeOfPartitions < nextWordLength)
						{
							currentBuffer.append(nextWord.substring((j-1)*sizeOfPartitions,j*sizeOfPartitions));
							partitions.add(currentBuffer.toString());
							currentBuffer.setLength(0);
							j++;
						}
						if (((j-1)*sizeOfPartitions) < nextWord.length())
						{
							partitions.add(nextWord.substring((j-1)*sizeOfPartitions));
						}
						// The buffer is empty but the length is past the limit. The next word
						// therefore takes the over-limit branch, finds nothing to save and starts
						// a fresh piece.
						currentPartitionLength = nextWordLength + 1;
					}
					else
					{
						// Remove traliing SPACE or Carriage return
						int lastCharPos = currentBuffer.length()-1;
						// The buffer is empty only right after a long word was chunked, and
						// skipping then avoids an empty piece.
						if (lastCharPos >= 0)
						{
							char lastChar = currentBuffer.charAt(lastCharPos);
							if(lastChar == SPACE || lastChar == RETURN_CARRIAGE)
								currentBuffer.deleteCharAt(lastCharPos);
							 // save previous partition
							partitions.add(currentBuffer.toString());
						}
						currentBuffer = new StringBuffer();
                    currentBuffer.append(nextWord);
                    currentBuffer.append(WORD_DELIMITER);
						currentPartitionLength = nextWordLength + 1;
					}
                }
            }

            // now test if there is anything in the buffer, if so add to the
			// vector:
			if(currentBuffer.length() > 0)
            {
				// Remove traliing SPACE or Carriage Return
				int lastCharPos = currentBuffer.length()-1;
				char lastChar = currentBuffer.charAt(lastCharPos);
				if(lastChar == SPACE || lastChar == RETURN_CARRIAGE)
					currentBuffer.deleteCharAt(lastCharPos);
				partitions.add(currentBuffer.toString());
            }
            // return partitions
            return partitions;
        }
        else
        {
            // return the with just the whole message:
            partitions.add(message);
        }
        return partitions;
    }
	
	protected Vector<String> partitionString(String message, int sizeOfPartitions)
    {
        Vector<String> splitedMessage;
        int messageLength = message.length();
        
        /**
         * When the message is shorter than max partition size, simple return the message
         */
        if(messageLength >= sizeOfPartitions)
        {
        	// Ceiling division: 25 characters with size 10 gives 3 pieces, 0-10, 10-20 and 20-25.
        	int numOfPartitions = messageLength/sizeOfPartitions;
        	if(messageLength % sizeOfPartitions != 0)
        	{
        		numOfPartitions++;
        	}
        	splitedMessage = new Vector<String>();
            int endIndex = sizeOfPartitions;
            int startIndex = 0;
            // The first piece needs no bound check because messageLength is at least
            // sizeOfPartitions here.
            String part = message.substring(startIndex,endIndex);
            splitedMessage.add(part);
            for(int i=1; i<numOfPartitions; i++)
            {
                startIndex = endIndex;
                endIndex += sizeOfPartitions;
                // Only the last piece can run past the end, so it is clamped to the message
                // length.
                if(endIndex > messageLength)
                {
                    endIndex = messageLength;
                }
                part = message.substring(startIndex, endIndex);
                splitedMessage.add(part);
            }
        }
        else
        {
        	splitedMessage = new Vector<String>();
            splitedMessage.add(message);
        }
        return splitedMessage;
    }
	
	/**
	 * Check if it needs to partition the message.
	 * When the message is split into several pieces, each piece is prefixed with its number, e.g. "(01) ".
	 * @param message the message which should be partitioned
	 * @param checkContent check if the content of message should be truncated by word limit
	 * @param truncated If it is true, the message will be truncated when the length of the message is greater than the maximum message length
	 * @return it returns a vector which stores the split content
	 */
	public Vector<String> optimizeMessage(String message,
									  boolean checkContent, boolean truncated)
	{
	    Vector<String> optimizedPartitions = new Vector<String>();
	    String originalContent = message;
        //Truncate message if needed
        int maxMessageLength = getMaxMessageLength();
        // Without truncation the limit is Integer.MAX_VALUE, so the length checks below never cut
        // the message.
        if(!truncated)
        {
            maxMessageLength = Integer.MAX_VALUE;
        }
        if (isSplitLongMessages())
        {
            String truncatedContent = originalContent;
            if(maxMessageLength != -1 && message.length() > maxMessageLength)
            {
                truncatedContent = originalContent.substring(0,maxMessageLength);
            }
            int splitSize = 0;
            // Five characters are reserved for the "(01) " prefix added below. With split size
            // 160, each piece holds at most 155 characters of text.
            if (getSplitSize() > 5)
            {
                splitSize = getSplitSize() - 5;
            }
            else
            {
                splitSize = getSplitSize();
            }
            if(checkContent)
            {
                optimizedPartitions = partitionStringWithContentCheck(truncatedContent, splitSize);
            }
            else
            {
                optimizedPartitions =  partitionString(truncatedContent, splitSize);
            }
            // A single piece gets no prefix and is returned unchanged through the final return.
            if(optimizedPartitions.size() > 1)
            {
                //successfully partitioned
                for(int i=0; i<optimizedPartitions.size(); i++)
                {
                	// The first nine pieces are zero-padded, "(01) " to "(09) ". From the tenth on
                	// the number is used as is, as in "(10) ".
                	if(i<9)
                	{
                		optimizedPartitions.set(i, "(0" + (i+1) + ") " + optimizedPartitions.get(i));
                	}
                	else
                	{
                		optimizedPartitions.set(i, "(" + (i+1) + ") " + optimizedPartitions.get(i));
                	}
                }
                return optimizedPartitions;
            }
        }
        else
        {
            //just truncate the message if necessary
            if(maxMessageLength != -1 && message.length() > maxMessageLength)
            {
                String truncatedContent = originalContent.substring(0,maxMessageLength);
                optimizedPartitions.add(truncatedContent);
            }
            else
            {
                optimizedPartitions.add(originalContent);
            }
        }
        return optimizedPartitions;
	}
}
