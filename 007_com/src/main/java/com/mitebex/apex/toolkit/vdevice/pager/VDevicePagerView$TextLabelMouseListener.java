/*
 * Mouse listener for one pager row: a click selects row fieldIndex, wrapped into range against
 * totalFileds (default 4), repaints the highlight, then calls the view's onMouseClicked hook so
 * the hook sees the new selection.
 */
package com.mitebex.apex.toolkit.vdevice.pager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class VDevicePagerView$TextLabelMouseListener extends MouseAdapter {
	private int fieldIndex = 0;
	private int totalFileds =4;
	final VDevicePagerView view;
	VDevicePagerView$TextLabelMouseListener(VDevicePagerView view) {
		super();
		this.view = view;
	}
	public void mouseClicked(MouseEvent evt) {
		view.setSelectedLine(getFieldIndex(),getTotalFileds());
		VDevicePagerView.applySelectedColor(view);
		view.onMouseClicked(evt);
		
	}
	
	private int getFieldIndex() {
		return fieldIndex;
	}

	void setFieldIndex(int fieldIndex) {
		this.fieldIndex = fieldIndex;
	}
	
	private int getTotalFileds() {
		return totalFileds;
	}
	void setTotalFileds(int totalFileds) {
		this.totalFileds = totalFileds;
	}
	
}
