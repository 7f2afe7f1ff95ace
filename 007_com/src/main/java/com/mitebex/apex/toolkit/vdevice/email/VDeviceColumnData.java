package com.mitebex.apex.toolkit.vdevice.email;

/**
 * Column settings (title, width, alignment) of the VDeviceEmail list.
 * @see VDeviceEmail
 */
class VDeviceColumnData 
{
	public String m_title;
	int m_width;
	int m_alignment;

	public VDeviceColumnData( String title, int width, int alignment )
	{
		m_title = title;
		m_width = width;
		m_alignment = alignment;
	}
}
