package com.mitebex.apex.toolkit.vdevice.email;

import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;

import javax.swing.SwingConstants;
import javax.swing.table.TableModel;

/**
 * VDeviceEmailListMap
 *
 */
public class VDeviceEmailListMap extends VDeviceTableMaskMap {
	
	private static final long serialVersionUID = 1739706455949170296L;

	static final int[] MASK = { VDeviceEmailListData.TIME, VDeviceEmailListData.FROM, VDeviceEmailListData.TO, VDeviceEmailListData.SUBJECT };
	
	public static final VDeviceColumnData columns[] = {
										new VDeviceColumnData(VDeviceLogDispatcher.getInstance().logString(LogMessages.VEMAIL_SEND_TIME), 200, SwingConstants.CENTER),
										new VDeviceColumnData(VDeviceLogDispatcher.getInstance().logString(LogMessages.VEMAIL_SENDER), 300, SwingConstants.CENTER),
										new VDeviceColumnData(VDeviceLogDispatcher.getInstance().logString(LogMessages.VEMAIL_RECEIVER), 300, SwingConstants.LEFT),
										new VDeviceColumnData(VDeviceLogDispatcher.getInstance().logString(LogMessages.VEMAIL_SUBJECT), 400, SwingConstants.LEFT)
										};
	
	public VDeviceEmailListMap(TableModel model) {
		super(model);
		setMask(MASK);
	}
	
	/** 
	 * params: column - column index
	 * Returns: column name according to its index.
	 */
	public String getColumnName(int column) {
		return columns[column].m_title;
	}

	/** 
	 * params: row - row index
	 * 		   col - column index
	 * Returns: true if the given cell (row, column) is editable otherwise false.
	 */
	public boolean isCellEditable(int row, int col) {
	    return false;
	}
}
