package com.mitebex.installer.support.ui;

import java.awt.Container;
import java.awt.GridBagConstraints;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Lays out a component and a button side by side in one row of the parent's GridBag layout, with
 * no label.
 */
public class ButtonComponent extends PanelComponent {
	/**
	 * The button displayed beside the PanelComponent
	 */
	JButton button = null;

	/**
	 * Creates an instance of <code>ButtonComponent</code> with the following
	 * attributes.
	 * @param parent Parent <code>Container</code> that the
	 *        <code>PanelComponent</code> will be added to.
	 * @param order of the <code>PanelComponent</code>.
	 * @param button to display alongside the component
	 * @param component the <code>PanelComponent</code>'s
	 *        <code>JComponent</code>.
	 * @throws Exception
	 * @post an instance of <code>ButtonComponent</code> is created with the
	 *       attributes specified and created by invoking
	 *       <code>PanelComponent.create</code>.
	 */
	public ButtonComponent(Container parent, int order, JButton button, JComponent component) throws Exception {
		super(parent, order, null, component, 0, null);

		if (button == null)
			throw new Exception("Button can not be null.");

		this.button = button;
		// create() runs again here, after button is assigned, because addComponentAndButton needs
		// the button.
		create();
	}

	public JButton getButton() {
		return button;
	}

	@Override
	protected void create() throws Exception {
		if (button != null)
			addComponentAndButton (getOrder(), getComponent(), button);
	}

	protected void addComponentAndButton(int row, JComponent component, JButton button) throws Exception {
		forceGridbagLayout();
		GridBagConstraints layoutConstraints = new GridBagConstraints();

		layoutConstraints.fill = GridBagConstraints.BOTH;
		// The component column takes the spare width. The button column has weight 0 and keeps its
		// preferred width.
		layoutConstraints.weightx = 0.5;
		layoutConstraints.weighty = 0;
		layoutConstraints.gridx = 0;
		layoutConstraints.gridy = row;
		layoutConstraints.gridwidth = GridBagConstraints.RELATIVE;
	  	getParent().add(component, layoutConstraints);
		layoutConstraints.gridx = 1;
		layoutConstraints.weightx = 0;
		// REMAINDER ends the row after the button.
		layoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
		getParent().add(button, layoutConstraints);
	  
	}

}
