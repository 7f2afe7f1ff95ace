/*
 * Shows a modal error dialog with message and cause labels, a read-only message pane and a
 * stack-trace panel that starts hidden, all wrapped in a JOptionPane whose buttons are custom
 * JButtons. setException fills the message pane and trace area and packs the dialog, so it should
 * run before the dialog is shown. Details reveals the trace and swaps itself for Hide, and Hide
 * reverses that. Each toggle calls resize to refit the height. The firstDetails flag makes the
 * dialog re-center only the first time details are opened.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

import org.apache.commons.lang.exception.ExceptionUtils;

class ErrorDialog
	extends JDialog {

	private static final long serialVersionUID = 1L;

	private JTextPane messageArea;
	private JTextArea traceArea;
	/**
	 * Stays true until Details is first pressed, so centering on that press happens only once.
	 */
	private boolean firstDetails;

	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode("")
	};

	/* Strings are stored XOR-masked and unmasked at class load. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int[] mask = {61, 108, 122, 99, 15};
		for(int i = 0; i < chars.length; i++) {
			// Each char is XORed with the mask value at its index modulo 5, so index 6 uses 108;
			// empty input yields an empty string.
			chars[i] = (char) (chars[i] ^ mask[i % 5]);
		}
		return new String(chars).intern();
	}

	public ErrorDialog(Component component, String title,
		String message, String cause) {
		// The owner frame is found from the given component, and true makes the dialog modal, so
		// setVisible(true) blocks the caller until OK hides it.
		super(JOptionPane.getFrameForComponent(component), title, true);
		JPanel contentPanel = new JPanel(new BorderLayout());

		 /* The label version */
		contentPanel.add(new JLabel(message), strings[3]);
		contentPanel.add(new JLabel(cause), strings[2]);

		 /* The text area version */
		messageArea = new JTextPane();
		messageArea.setEditable(false);
		messageArea.setContentType(strings[1]);
		contentPanel.add(new JScrollPane(messageArea), strings[0]);

		final JPanel tracePane = new JPanel(new BorderLayout());
		traceArea = new JTextArea();
		traceArea.setEditable(false);
		tracePane.add(new JScrollPane(traceArea), strings[0]);

		JPanel outerPanel = new JPanel(new BorderLayout());
		outerPanel.add(contentPanel, strings[3]);
		outerPanel.add(tracePane, strings[0]);
		tracePane.setVisible(false);

		final JButton okButton = new JButton(ErrorHandler.OK);
		final JButton detailsButton = new JButton(ErrorHandler.DETAILS);
		final JButton hideButton = new JButton(ErrorHandler.HIDE);
		// The custom buttons are passed as the options, with okButton as the initial value.
		final JOptionPane optionPane = new JOptionPane(outerPanel,
			JOptionPane.ERROR_MESSAGE,
			JOptionPane.DEFAULT_OPTION,
			null,
			new Object[] { okButton, detailsButton }, /* buttons */
			okButton  /* default */
			);

		firstDetails = true;

		okButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event) {
				setVisible(false);
			}
		});

		detailsButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event) {
				tracePane.setVisible(true);
				optionPane.setOptions(new Object[]{okButton, hideButton});
				resize();
				// Later Details presses keep the dialog's current position instead of re-centering
				// it.
				if(firstDetails) {
					centerOnScreen();
					firstDetails = false;
				}
			}
		});

		hideButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event) {
				tracePane.setVisible(false);
				optionPane.setOptions(new Object[]{okButton, detailsButton});
				resize();
			}
		});

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(optionPane, strings[0]);
	}

	public void setException(Throwable e) {
		// A null or blank message falls back to the class's toString, e.g. "class
		// java.io.IOException".
		if(e.getMessage() == null || e.getMessage().trim().length() == 0){
			messageArea.setText(e.getClass().toString());
		} else {
			messageArea.setText(e.getMessage());
		}
		traceArea.setText(ExceptionUtils.getStackTrace(e));
		pack();
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Centering uses the current size, so pack from setException must come first for the
			// dialog to land centered.
			centerOnScreen();
		}
		super.setVisible(visible);
	}

   public void resize() {
	validate();
	// validate first so the preferred height counts the trace panel's new visibility; the width
	// stays as it was.
	setSize(getWidth(), getPreferredSize().height);
   }

   private void centerOnScreen(){
	 Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	 // For a 1920-pixel-wide screen and a 400-pixel-wide dialog, x is (1920 - 400) / 2 = 760.
	 setLocation((screenSize.width - getWidth()) / 2,
	    (screenSize.height - getHeight()) / 2);
   }
}
