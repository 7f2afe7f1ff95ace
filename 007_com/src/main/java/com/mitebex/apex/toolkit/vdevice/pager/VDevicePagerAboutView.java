/*
 * Screen view that shows about text from the pager document in small mode, left aligned between
 * LEFT_CHAR and RIGHT_CHAR. The enter and main buttons return a fresh main view, which
 * VDevicePager swaps in. The other five return null, so this view stays on screen.
 */
package com.mitebex.apex.toolkit.vdevice.pager;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;

public class VDevicePagerAboutView extends VDevicePagerView {

	private static final long serialVersionUID = 5038912677301808782L;
	
	private static final String LEFT_CHAR = "";
	private static final String RIGHT_CHAR = "";
	private static final int LABEL_ALINGMENT = JLabel.LEFT;	

	VDevicePagerAboutView() {
	}

	

	void showData() {
		setSmallMode(LEFT_CHAR,getAbout(0), RIGHT_CHAR,LABEL_ALINGMENT);
	}

	VDevicePagerView upperClicked(ActionEvent event) {
		return null;
	}

	VDevicePagerView lowerClicked(ActionEvent event) {
		return null;
	}

	VDevicePagerView enterClicked(ActionEvent event) {
		return new VDevicePagerMainView();
	}

	VDevicePagerView mainClicked(ActionEvent event) {
		return new VDevicePagerMainView();
	}

	VDevicePagerView mainLeftClicked(ActionEvent event) {
		return null;
	}

	VDevicePagerView mainRightClicked(ActionEvent event) {
		return null;
	}

	VDevicePagerView checkClicked(ActionEvent event) {
		return null;
	}

	void newMessage() {
	}
	/**
	 * Shows entry i instead of entry 0, which showData uses. The index goes straight to the
	 * document's getAbout.
	 */
	void setAbout(int i){
		setSmallMode(LEFT_CHAR,getAbout(i), RIGHT_CHAR,LABEL_ALINGMENT);
	}

	private String[] getAbout(int i){
		return getDocument().getAbout(i);
	}
	
}
