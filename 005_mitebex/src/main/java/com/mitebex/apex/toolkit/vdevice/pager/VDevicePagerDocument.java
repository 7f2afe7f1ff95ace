/*
 * Holds the pager's menu texts and pages the inherited notification messages and long texts into
 * screens of four lines. The constructor fills the menus from localized log strings. getMainMenu
 * refreshes the first entry with the current message count on each call. The about text and the
 * host details pass through setShowMessage, which wraps them into lines of up to eighteen
 * characters and stores them in showMessage. getShowMessage then cuts out one page of that text,
 * so setShowMessage must run first on every path that shows new text.
 */
package com.mitebex.apex.toolkit.vdevice.pager;

import com.mitebex.apex.component.device.engine.vdevice.VDeviceNotificationMessage;
import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.VDeviceDocument;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * This is the pager document which contains the message information.
 */

public class VDevicePagerDocument extends VDeviceDocument {
	private String[] mainMenu = new String[4];
	private String[] toolMenu = new String[2];
	private String about;
	private String[] showMessage;

	/**
	 * masked text constants used by this document
	 */
	private static final String[] TEXTS = {
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare(""))
	};

	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

	static {
		try {
			// Builds the static join-point part that the exception-logging advice in getAddress
			// receives. A missing class here becomes ExceptionInInitializerError, so the class
			// fails to load.
			Factory factory = new Factory(TEXTS[3], Class.forName(TEXTS[2]));
			ajc$tjp_0 = factory.makeESJP(decode(prepare("")),
					factory.makeMethodSig("", decode(prepare("")), TEXTS[2],
							decode(prepare("")), decode(prepare("")), "", decode(prepare(""))),
					78);
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	
	public VDevicePagerDocument(){
		super();
		about=VDeviceLogDispatcher.getInstance().logString(LogMessages.VPAGER_ABOUT);
		// The count starts as 0 here; getMainMenu writes the real count before each display.
		mainMenu[0]=VDeviceLogDispatcher.getInstance().logString(LogMessages.PAGER_MAIN_MENU_1, new Object[]{0});
		mainMenu[1]=VDeviceLogDispatcher.getInstance().logString(LogMessages.PAGER_MAIN_MENU_2);
		mainMenu[2]=VDeviceLogDispatcher.getInstance().logString(LogMessages.PAGER_MAIN_MENU_3);
		mainMenu[3]=VDeviceLogDispatcher.getInstance().logString(LogMessages.PAGER_MAIN_MENU_4);
		toolMenu[0]= VDeviceLogDispatcher.getInstance().logString(LogMessages.VPAGER_LIST_MSG);
		toolMenu[1]= VDeviceLogDispatcher.getInstance().logString(LogMessages.VPAGER_DEL_MSG);
         
	
		
	}

    
	
	/**
	 * get the about message lines shown on the given page.
	 * @param pageIndex
	 * @return the lines of the about message on the page
	 * 
	 */
	public String[] getAbout(int pageIndex) {
		setShowMessage(about);
		return getShowMessage(pageIndex);
	}
	
	String[] getMainMenu(){
		mainMenu[0]=VDeviceLogDispatcher.getInstance().logString(LogMessages.PAGER_MAIN_MENU_1, new Object[]{Integer.valueOf(getMessages().size())});
		return mainMenu;
	}
	
	String[] getToolMenu(){
		return toolMenu;
	}
	
	String[] getAddress(int pageIndex){
		// The default covers the path where the builder below never completes.
		String host = VDeviceLogDispatcher.getInstance().logString(LogMessages.UNKNOWN_HOST);
		try {
			InetAddress inetAddress = InetAddress.getLocalHost();
			host = new StringBuilder(String.valueOf(VDeviceLogDispatcher.getInstance().logString(LogMessages.HOST_NAME))).append(TEXTS[1])
			        .append(inetAddress.getHostName())
			        .append("\n")
			        .append(VDeviceLogDispatcher.getInstance().logString(LogMessages.HOST_ADDR))
			        .append(TEXTS[1])
			        .append(inetAddress.getHostAddress()).toString();
			;
		} catch (Exception e) {
			// Runs the logging advice by hand with the join point from the static block, then
			// falls back to the unknown-host text.
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
			host = VDeviceLogDispatcher.getInstance().logString(LogMessages.UNKNOWN_HOST);
		}
		setShowMessage(host);
		return getShowMessage(pageIndex);
		
	}
	
	
	/**
	 * This is true once this page's four slots reach past the message list. For example, with 5
	 * messages, index 1 gives 8 > 5, which is true.
	 */
	boolean isEndPage(int index) {
		if ((index + 1) * 4 > getMessages().size()) {
			return true;
		}
		return false;
	}
	
	/**
	 * return the abstract  list Message.
	 * @param pageIndex
	 * @return abstracted {@link VDeviceNotificationMessage}message list
	 */
	String[] getListAbstractMessage(int pageIndex) {
		// Numbers every message from 1 and truncates each line to eighteen characters before
		// slicing. The slice is returned exactly sized, and a page past the end gives an empty
		// array.
		int index = 0;
		List messageList = getMessages();
		String[] listMessage = new String[messageList.size()];
		Iterator iterator = messageList.iterator();
		while(iterator.hasNext()){
			VDeviceNotificationMessage message = (VDeviceNotificationMessage) iterator.next();
			listMessage[index] = truncate(new StringBuilder("").append(index + 1).append(TEXTS[0]).append(message.getMessage()).toString());
			index++;
		}
		
		int begin = pageIndex * 4;
		int end = (pageIndex + 1) * 4;
		if (end > listMessage.length) {
			end = listMessage.length;
		}
		String[]listAbstractMessage = null;
		if (end > begin) {
			listAbstractMessage = new String[end - begin];
			
		} else {
			listAbstractMessage = new String[0];
		}
		for(int i = begin, currentIndex = 0; i < end; i++,currentIndex++)
			listAbstractMessage[currentIndex] = listMessage[i];
		return listAbstractMessage;
	}

	/**
	 * get the message which will be showed.
	 * @param pageIndex
	 * @return String message to be showed on the screen
	 */
	String[] getShowMessage(int pageIndex) {
		String[]currentShowMessage =null;
		String[]allShowMessage =getAllShowMessage();
		
		// Returns null when no text was set or the page starts past the last line.
		if (allShowMessage == null|| allShowMessage.length <= (pageIndex * 4)) {
			return currentShowMessage;
		}
		
		
		// The array is always length 4. On a short last page the trailing slots stay null. For
		// example, 6 lines and page 1 give messageSize 2, so slots 2 and 3 are null.
		currentShowMessage = new String[4];
		int messageSize = 4;
		if ((allShowMessage.length - pageIndex * 4) <= messageSize) {
			messageSize = allShowMessage.length - pageIndex * 4;
		}
		for(int i = pageIndex * 4, currentIndex = 0; currentIndex < messageSize; i++, currentIndex++)
			currentShowMessage[currentIndex] = allShowMessage[i];
		
		return currentShowMessage;
		
	}

	/**
	 * This method is used to break the long message to small pieces
	 * and store into the arrays.
	 * @param message (e.g "abcde")
	 */
	void setShowMessage(String message) {
		List messageList = new ArrayList();
		int left = 0, mark = 0, right = 0;
		char spaceChar = ' ';
		
		// On empty input, the earlier showMessage is left unchanged, so the previous text is still
		// paged.
		if (StringUtility.isEmptyString(message)) {
			return;
		}
		String spaceMessage = message.replace('\r', spaceChar);
		while (true){	
			// Any character other than a letter, digit or newline marks a point where a line may
			// break.
			if ((spaceMessage.charAt(right) < 'A' || spaceMessage.charAt(right) > 'Z')
					&& (spaceMessage.charAt(right) < 'a' || spaceMessage.charAt(right) > 'z')
					&& (spaceMessage.charAt(right) < '0' || spaceMessage.charAt(right) > '9')
					&& spaceMessage.charAt(right) != '\n') {
				mark = right;
			}
			
			if (spaceMessage.charAt(right) == '\n') {
				messageList.add(spaceMessage.substring(left, right).trim());
				// left now points at the newline itself, and trim removes it from the next line.
				left = right;
				mark = -1;
			}
			
			if ((right - left) >= 18) {
				// A separator at index 0 is ignored, because mark 0 also means that no separator
				// was seen.
				if (mark > 0) {
					messageList.add(spaceMessage.substring(left, mark).trim());
					left = mark;
					mark = -1;
				} else {
					messageList.add(spaceMessage.substring(left, right).trim());
					left = right;
				}
			}
			right++;

			if (!(right<spaceMessage.length())) {
				break;
			}
		}
		// Whatever remains after the last break becomes the final line.
		messageList.add(spaceMessage.substring(left, right).trim());
		showMessage = new String[messageList.size()];
		messageList.toArray(showMessage);
	}



	private String truncate(String msg) {
		// Keeps at most the first eighteen characters, the same width that setShowMessage wraps
		// to.
		return msg.substring(0, (msg.length() > 18 ? 18 : msg.length()));
	}

	
	private String[] getAllShowMessage() {
		return showMessage;
	}

	/**
	 * first step of decoding a masked text constant:
	 * a single character gets its own mask.
	 */
	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		// Input of a single character is XORed with this extra mask before decode applies its own
		// keys.
		if (chars.length == 1) {
			chars[0] ^= 0x61;
		}
		return chars;
	}

	/**
	 * second step of decoding a masked text constant.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Each character's key is chosen by its position modulo 5, and the interned result is
			// returned.
			switch (i % 5) {
				case 0:
					key = 115;
					break;
				case 1:
					key = 122;
					break;
				case 2:
					key = 64;
					break;
				case 3:
					key = 126;
					break;
				default:
					key = 97;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
