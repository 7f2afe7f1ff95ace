package com.mitebex.installer.support.ui;

import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * A <code>PanelComponent</code> which also displays a <code>JButton</code>
 * to display the Licensing dialog.
 *
 */
public class LicenseComponent extends ButtonComponent {

	/**
	 * Creates an instance of <code>LicenseComponent</code> with the following
	 * attributes.
	 * @param parent Parent <code>Container</code> that the
	 *        <code>PanelComponent</code> will be added to.
	 * @param order of the <code>PanelComponent</code>.
	 * @param button to display alongside the component
	 * @param component the <code>PanelComponent</code>'s
	 *        <code>JComponent</code>.
	 * @throws Exception
	 * @post an instance of <code>LicenseComponent</code> is created with the
	 *       attributes specified and created by invoking
	 *       <code>PanelComponent.create</code>.
	 */
	public LicenseComponent(Container parent, int order, JButton button, JComponent component)
		throws Exception {

		// Only passes the arguments through. The button's action, such as opening a license
		// dialog, comes from the caller's JButton.
		super(parent, order, button, component);
	}

	/**
	 * Checks if this <code>PanelComponent</code> is valid.
	 * @return <code>true</code> if this <code>PanelComponent</code> contains
	 *         a valid value or <code>false</code> otherwise.
	 * @throws Exception
	 * @see com.mitebex.installer.support.validation.ValidationComponent#isValid()
	 */
	@Override
	public boolean isValid() throws Exception {
		// Adds no check of its own; the result is whatever the inherited validation returns.
		if (!super.isValid())
			return false;

		return true;
	}
}
