package com.mitebex.apex.toolkit.vdevice.email;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class VDeviceEmailList$TabledoubleClicked extends MouseAdapter {
	
	/** Handles clicks on the email table: a single click shows the selected email's content,
	 * a double click opens a reply to it.
	**/
	
	final VDeviceEmailList emailList;

	VDeviceEmailList$TabledoubleClicked( VDeviceEmailList emaillist) {
		super();
		emailList = emaillist;
	}

	public void mouseClicked(MouseEvent me){
	
		long currentTime = System.currentTimeMillis();
		long elapsedTime = (currentTime - emailList.getFirstClickTime());
		
		if ( elapsedTime < 300) {
			emailList.replySelectedEmail(emailList.getEmail());
			return;
		}
		emailList.setFirstClickTime(currentTime);
		
		emailList.setEmailContent();
	}
	
}
