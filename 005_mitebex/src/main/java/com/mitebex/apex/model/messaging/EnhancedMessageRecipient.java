package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.Recipient;

/**
 * Links an enhanced message to one recipient, with a fill count. The recipient count is how many
 * individuals that recipient stands for.
 */
public interface EnhancedMessageRecipient
{
	/**
	 * access enhanced message
	 * @return enhanced message
	 */
	public EnhancedMessage getEnhancedMessage();
	
	/**
	 * set enhanced message
	 * @param enhancedMessage enhanced message
	 */
	public void setEnhancedMessage(EnhancedMessage enhancedMessage);
	
	/**
	 * access recipient
	 * @return recipient
	 */
	public Recipient getRecipient();
	
	/**
	 * set recipient
	 * @param recipient recipient
	 */
	public void setRecipient(Recipient recipient);
	
	/**
	 * access fill count
	 * @return fill count
	 */
	public int getFillCount();
	
	/**
	 * set fill count
	 * @param fillCount fill count
	 */
	public void setFillCount(int fillCount);
	
	/**
	 * access recipient count
	 * @return recipient count
	 */
	public int getRecipientCount();
	
	/**
	 * sync recipient
	 * @param recipient recipient
	 */
	public void sync(EnhancedMessageRecipient recipient);
}
