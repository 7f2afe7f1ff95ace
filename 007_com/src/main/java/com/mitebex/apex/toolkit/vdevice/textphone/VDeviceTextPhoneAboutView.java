/*
 * Shows about text on the phone, using the document's about lines at index 0 in small mode. The
 * left prompt reads as a return label and the right prompt is set to RIGHT_CHAR. The enter and
 * main keys return a fresh main view. Every other key returns null, which leaves this view in
 * place.
 */
package com.mitebex.apex.toolkit.vdevice.textphone;

import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;

import java.awt.event.ActionEvent;

import javax.swing.SwingConstants;

public class VDeviceTextPhoneAboutView extends VDeviceTextPhoneView {

	private static final long serialVersionUID = 5038912677301808782L;
	
	private static final String LEFT_CHAR="",RIGHT_CHAR="";
	
	private static final int LABEL_ALINGMENT=SwingConstants.LEFT;
	
	VDeviceTextPhoneAboutView(){
		
	}
	
	void showData()
	{
		// The return label comes from the log dispatcher's RETURN message, formatted with no
		// arguments.
		setLeftPromptText(VDeviceLogDispatcher.getInstance()
				.logString(LogMessages.RETURN,new Object[0]));
		setRightPromptText(RIGHT_CHAR);
		
		setSmallMode(LEFT_CHAR,getAbout(0),RIGHT_CHAR,LABEL_ALINGMENT);
	}
	
	VDeviceTextPhoneView upperClicked(ActionEvent e)
	{
		return null;
	}
	
	VDeviceTextPhoneView lowerClicked(ActionEvent e)
	{
		return null;
	}
	
	VDeviceTextPhoneView enterClicked(ActionEvent e)
	{
		return new VDeviceTextPhoneMainView();
	}
	
	VDeviceTextPhoneView mainClicked(ActionEvent e)
	{
		return new VDeviceTextPhoneMainView();
	}
	
	VDeviceTextPhoneView mainLeftClicked(ActionEvent e)
	{
		return null;
	}
	
	VDeviceTextPhoneView mainRightClicked(ActionEvent e)
	{
		return null;
	}
	
	VDeviceTextPhoneView checkClicked(ActionEvent e)
	{
		return null;
	}

	@Override
	void newMessage() {
		
	}
	
	/**
	 * Redraws the body with the about lines at the given index. The lines are fetched from the
	 * document each time.
	 */
	void setAbout(int index){
		setSmallMode(LEFT_CHAR,getAbout(index),RIGHT_CHAR,LABEL_ALINGMENT);
	}
	
	private String[]getAbout(int index){
		return getDocument().getAbout(index);
	}
}
