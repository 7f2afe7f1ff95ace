package com.mitebex.apex.toolkit.scriptide.gui.editor;

import javax.swing.JTextPane;
import javax.swing.text.StyledDocument;

/**
 * This wrapped version of JTextPane implements the Scrollable interface
 * and instructs the parent ScrollPane to not wrap lines but rather cause
 * a horizontal scroll bar to appear if the Viewport is smaller than the
 * text it is displaying.
 */
public class JScrollableTextPane extends JTextPane {
	private static final long serialVersionUID = -4089692037497313606L;

	public JScrollableTextPane() {
		super();
	}
	
	public JScrollableTextPane(StyledDocument doc) {
		super(doc);
	}
	
	@Override
	public boolean getScrollableTracksViewportWidth() {
		int prefWidth = getUI().getPreferredSize(this).width;
		int containerWidth = getParent().getWidth();
		
		return (prefWidth <= containerWidth);
	}
}
