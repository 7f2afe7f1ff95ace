package com.mitebex.apex.toolkit.vdevice.pager;

import com.mitebex.apex.component.device.engine.vdevice.VDeviceNotificationMessage;
import com.mitebex.apex.component.device.engine.vdevice.VDeviceReply;
import com.mitebex.foundation.log.ExceptionLogging;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * This class is used to show the pager choice message and process user events.
 */

public class VDevicePagerChoiceView extends VDevicePagerView {

	private static final long serialVersionUID = 5205925119743510926L;
	
	private static final String LEFT_CHAR = decode(prepare(""));
	
	private static final String RIGHT_CHAR = decode(prepare(""));
	
	private static final int LABEL_ALINGMENT = 0;
	
	private int currentMessageIndex = 0;
	
	private String[] choices;
	
	private int currentPageIndex;

	/**
	 * masked text constants used by this view
	 */
	private static final String[] TEXTS = {
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare(""))
	};

	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

	static {
		try {
			Factory factory = new Factory(TEXTS[3], Class.forName(TEXTS[4]));
			ajc$tjp_0 = factory.makeESJP(decode(prepare("")),
					factory.makeMethodSig("", decode(prepare("")), TEXTS[4],
							decode(prepare("")), decode(prepare("")), "", decode(prepare(""))),
					118);
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	
	/**
	 * override showData method
	 * @see com.mitebex.apex.toolkit.vdevice.pager.VDevicePagerView#showData()
	 * 
	 */
	void showData() {
		setChoices(getMessage(getCurrentMessageIndex()).getChoicesArray());
		setSmallMode( LEFT_CHAR, getChoices(), RIGHT_CHAR,LABEL_ALINGMENT);
		if(getChoices()!=null){
			setLowerBTClickLabelColor(getChoices().length);
		}
		setInitialLabelColor();
		addMouseListener(getChoices().length); 
		
		
	}
	
	/**
	 * override upperClicked method to change the label color
	 * when the user click upper button.
	 * @param e
	 * @return  null
	 * @see com.mitebex.apex.toolkit.vdevice.pager.VDevicePagerView#upperClicked(java.awt.event.ActionEvent)
	 */
	VDevicePagerView upperClicked(ActionEvent e) {
		if(getChoices()!=null){
			if (getSelectedLine() == 0) {
				if ((getCurrentPageIndex() - 1) >= 0) {
					if (getCurrentPageIndex() > 0) {
						setCurrentPageIndex(getCurrentPageIndex() - 1);
					}
					setLabelTextWithCheck(getChoices(getCurrentPageIndex()));
					cleanSelectedLine();
					
				} else if (getSelectedLine() == 0 && getCurrentPageIndex() == 0) {
					setCurrentPageIndex(getChoices().length / 4);
					setLabelTextWithCheck(getChoices(getCurrentPageIndex()));
					cleanSelectedLine();
					int remainder= getChoices().length % 4;
					if (remainder > 0) {
						setSelectedLine(remainder, 4);
					}
				}
			}
			setUpperBTClickLabelColor(4);
		} //end of ---- if(getChoices()!=null){
		return null;
		
	}

	/**
	 * override lowerClicked method to change the label color
	 * when the user click lower button.
	 * @param e
	 * @return null
	 * @see com.mitebex.apex.toolkit.vdevice.pager.VDevicePagerView#lowerClicked(java.awt.event.ActionEvent)
	 */
	VDevicePagerView lowerClicked(ActionEvent e) {
		if(getChoices()!=null){
			if (getSelectedLine() + 1 == 4) {
				if (!isEndPage(getCurrentPageIndex())) {
					setCurrentPageIndex(getCurrentPageIndex() + 1);
				}
				setLabelTextWithCheck(getChoices(getCurrentPageIndex()));
				cleanSelectedLine();
			}
			if (getSelectedLine()+1 + getCurrentPageIndex() * 4 == getChoices().length) {
				setCurrentPageIndex(0);
				setLabelTextWithCheck(getChoices(getCurrentPageIndex()));
				cleanSelectedLine();
			}
			setLowerBTClickLabelColor(4);
		}//end of ---- if(getChoices()!=null){
			
		return null;
	}

	/**
	 * override enterClicked method.
	 * change to new VDevicePagerMessageView to show the enter results.
	 * @param e
	 * @return VDevicePagerMessageView
	 * @see com.mitebex.apex.toolkit.vdevice.pager.VDevicePagerView#enterClicked(java.awt.event.ActionEvent)
	 */
	VDevicePagerView enterClicked(ActionEvent e) {
		VDevicePagerMessageView msgView = new VDevicePagerMessageView();
		msgView.setCurrentMessageIndex(getCurrentMessageIndex());
		return msgView;
	}
	
	/**
	 * override mainClicked.
	 * change to the main pager page.
	 * @param e
	 * @return new VDevicePagerMainView
	 * @see com.mitebex.apex.toolkit.vdevice.pager.VDevicePagerView#mainClicked(java.awt.event.ActionEvent)
	 * 
	 */
	VDevicePagerView mainClicked(ActionEvent e) {
		return new VDevicePagerMainView();
	}
	
	/**
	 *  override mainLeftClicked.
	 * change to the left page.
	 * @param e
	 * @return null
	 * @see com.mitebex.apex.toolkit.vdevice.pager.VDevicePagerView#mainLeftClicked(java.awt.event.ActionEvent)
	 * 
	 */
	VDevicePagerView mainLeftClicked(ActionEvent e) {
		if (getCurrentPageIndex() > 0) {
			setCurrentPageIndex(getCurrentPageIndex() - 1);
		}
		setLabelTextWithCheck(getChoices(getCurrentPageIndex()));
		cleanSelectedLine();
		return null;
	}

	/**
	 *  override mainRightClicked.
	 * change to the right page.
	 * @param e
	 * @return null
	 * @see com.mitebex.apex.toolkit.vdevice.pager.VDevicePagerView#mainRightClicked(java.awt.event.ActionEvent)
	 * 
	 */
	VDevicePagerView mainRightClicked(ActionEvent e) {
		if (!isEndPage(getCurrentPageIndex())) {
			setCurrentPageIndex(getCurrentPageIndex() + 1);
		}
		setLabelTextWithCheck(getChoices(getCurrentPageIndex()));
		cleanSelectedLine();
		return null;
	}
	
	/**
	 * override checkClicked method. 
	 * send the current choice to server and delete this message
	 * @param e
	 * @return  new VDevicePagerPromptView
	 * @see com.mitebex.apex.toolkit.vdevice.pager.VDevicePagerView#checkClicked(java.awt.event.ActionEvent)
	 * 
	 */
	VDevicePagerView checkClicked(ActionEvent e) {
		VDevicePagerPromptView promptView = new VDevicePagerPromptView();
		String prompt = "";
		if (getSelectedLine()>=0) {
			String selectedChoice=getChoices()[getSelectedLine() + getCurrentPageIndex() * 4];
			if(selectedChoice==null){
				return promptView;
			}
			VDeviceNotificationMessage message = getMessage(getCurrentMessageIndex());
			VDeviceReply reply= new VDeviceReply();
			reply.setDeviceType(message.getDeviceType());
			reply.setMessage(selectedChoice.trim());
			reply.setSenderPort(getDocument().getServerPort());
			reply.setReceiverIpAddress(message.getSenderIpAddress());
			reply.setReceiverPort(message.getSenderPort());
			reply.setId(message.getId());
			try {
				getDocument().sendReply(reply);
				getDocument().deleteMessage(message);
				prompt = TEXTS[1];
			} catch (Exception e1) {
				ExceptionLogging.aspectOf()
						.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e1, ajc$tjp_0);
				prompt = new StringBuilder(TEXTS[0]).append(e1.getMessage()).toString();
			}
			VDevicePagerMessageView msgView = new VDevicePagerMessageView();
			msgView.setCurrentMessageIndex(getCurrentMessageIndex());
			promptView.setPrompt(prompt);
			promptView.setPreView(msgView);
			promptView.setAsReply(true);
			promptView.setCurrentMessageIndex(getCurrentMessageIndex() - 1);
			return promptView;
			
		} 
		promptView.setPrompt(TEXTS[2]);
		promptView.setPreView(this);
		return promptView;
		
	}
	
	protected void onMouseClicked(MouseEvent e){
		if(getPager()!=null){
			VDevicePagerView nextView=checkClicked(null);
			if(nextView!=null){
				getPager().replaceView(nextView);
			}
			
		}
		
	}
	
	void newMessage(){
	}
	
	/*
	 * mutator and accessory.
	 * 
	 */
	
	/**
	 * get the current message index for the messages.
	 * @return int current message index
	 */
	private int getCurrentMessageIndex() {
		return currentMessageIndex;
	}

	/**
	 * reset the current message index of messages 
	 * @param currentMessageIndex
	 */
	void setCurrentMessageIndex(int currentMessageIndex) {
		this.currentMessageIndex = currentMessageIndex;
	}

	/**
	 * get the message by the message index.
	 * @param messageIndex
	 * @return message by the index
	 */
	private VDeviceNotificationMessage getMessage(int messageIndex) {
		return (VDeviceNotificationMessage) getDocument().getMessage(
				messageIndex);
	}

	/**
	 * get the current choices
	 * @return the current choices
	 */
	private String[] getChoices() {
		return choices;
	}

	/**
	 * set the current choices
	 * @param choices
	 */
	private void setChoices(String[] choices) {
		this.choices = choices;
	}

	/**
	 * get the choices shown on the given page
	 * 
	 * @return the choices of the page
	 */
	private String[] getChoices(int pageIndex) {
		int begin = pageIndex * 4;

		int end = (pageIndex + 1) * 4;
		if (end > choices.length) {
			end = choices.length;
		}
		String[]currentChoices = null;
		;
		if (end > begin) {
			currentChoices = new String[end - begin];
			
		} else {
			currentChoices = new String[0];
		}
		for(int i = begin, currentIndex = 0; i < end; i++,currentIndex++)
			currentChoices[currentIndex] = choices[i];
		
		return currentChoices;
	}

	/**
	 * get the  current page index.
	 * @return  the current page index.
	 */
	private int getCurrentPageIndex() {
		return currentPageIndex;
	}

	/**
	 * set  the current page index
	 * @param currentPageIndex
	 */
	private void setCurrentPageIndex(int currentPageIndex) {
		this.currentPageIndex = currentPageIndex;
	}
	
	/**
	 * determine the index is the last page
	 * @param index
	 * @return true  is the last page
	 */
	boolean isEndPage(int index) {
		if ((index + 1) * 4 > getChoices().length) {
			return true;
		}
		return false;
	}

	/**
	 * first step of decoding a masked text constant:
	 * a single character gets its own mask.
	 */
	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x7b;
		}
		return chars;
	}

	/**
	 * second step of decoding a masked text constant.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 83;
					break;
				case 1:
					key = 27;
					break;
				case 2:
					key = 92;
					break;
				case 3:
					key = 83;
					break;
				default:
					key = 123;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	

}
