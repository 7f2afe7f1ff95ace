package com.mitebex.installer.support.ui;

import com.mitebex.installer.support.validation.ValidationComponent;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Add a label and component to a Container using a GridBag layout.
 *
 */
public class PanelComponent extends ValidationComponent {

	/**
	 * The order of the <code>JComponent</code>.
	 */
	private int order = 0;

	/**
	 * The <code>Container</code> to which this <code>PanelComponent</code>
	 * will be added.
	 */
	private Container parent = null;

	/**
	 * The label of this <code>JComponent</code>.
	 */
	private JLabel label = null;

	/**
	 * Creates an instance of <code>PanelComponent</code> with the order and
	 * no label.
	 * @param parent Parent <code>Container</code> that the <code>
	 *        PanelComponent</code> will be added to.
	 * @param order of the <code>PanelComponent</code>.
	 * @param component the <code>PanelComponent</code>'s
	 *        <code>JComponent</code>.
	 * @pre <code>null != parent</code>
	 * @post an instance of <code>PanelComponent</code> is created with the
	 *       attributes specified and created by invoking
	 *       <code>PanelComponent.create</code>.
	 */
	public PanelComponent(Container parent, int order, JComponent component)
			throws Exception {

		// Passes a null label, so the component spans the whole row.
		this(parent, order, null, component, 0, null );
	}

	/**
	 * Creates an instance of <code>PanelComponent</code> with the given
	 * arguments with no validation options.
	 * @param parent Parent <code>Container</code> that the <code>
	 *        PanelComponent</code> will be added to.
	 * @param order of the <code>PanelComponent</code>.
	 * @param label of the <code>PanelComponent</code>.
	 * @param component the <code>PanelComponent</code>'s
	 *        <code>JComponent</code>.
	 * @pre <code>null != parent</code>
	 * @post an instance of <code>PanelComponent</code> is created with the
	 *       attributes specified and created by invoking
	 *       <code>PanelComponent.create</code>.
	 */
	public PanelComponent(Container parent, int order, String label,
			JComponent component) throws Exception {
		this(parent, order, label, component, 0, null );
	}		

	/**
	 * Creates an instance of <code>PanelComponent</code> with the given
	 * arguments.
	 * @param parent Parent <code>Container</code> that the <code>
	 *        PanelComponent</code> will be added to.
	 * @param order of the <code>PanelComponent</code>.
	 * @param label of the <code>PanelComponent</code>.
	 * @param component the <code>PanelComponent</code>'s
	 *        <code>JComponent</code>.
	 * @pre <code>null != parent</code>
	 * @post an instance of <code>PanelComponent</code> is created with the
	 *       attributes specified and created by invoking
	 *       <code>PanelComponent.create</code>.
	 * @see #PanelComponent(Container, int, String, JComponent)
	 */
	public PanelComponent(Container parent, int order,
			String label, JComponent component, int options )
	throws Exception {
		this( parent, order, label, component, options, null );
	}

	/**
	 * Creates an instance of <code>PanelComponent</code> with the given
	 * arguments.
	 * @param parent Parent <code>Container</code> that the <code>
	 *        PanelComponent</code> will be added to.
	 * @param order of the <code>PanelComponent</code>.
	 * @param label of the <code>PanelComponent</code>.
	 * @param component the <code>PanelComponent</code>'s
	 *        <code>JComponent</code>.
	 * @pre <code>null != parent</code>
	 * @post an instance of <code>PanelComponent</code> is created with the
	 *       attributes specified and created by invoking
	 *       <code>PanelComponent.create</code>.
	 * @see #PanelComponent(Container, int, String, JComponent)
	 */
	public PanelComponent(Container parent, int order,
			String label, JComponent component, int options, String[] limitSet )
	throws Exception {

		// super must come first, as Java requires. The fields are then set before create(), which
		// reads parent, order and label.
		super( component, options, limitSet );
		this.parent = parent;
		this.order = order;
		this.label = (label == null ? null : new JLabel(label));
		// parent must not be null, because it is dereferenced here. The component takes the
		// parent's background to blend in.
		getComponent().setBackground(this.parent.getBackground());
		// create() can be overridden. An override runs here, before the subclass's own constructor
		// body and field initializers.
		create();
	}

	/**
	 * The label and component are toggled together, so a hidden field never leaves its label
	 * showing.
	 */
	public void setVisible(boolean state) {
		if ( this.label != null ) {
			this.label.setVisible(state);
		}
	    getComponent().setVisible(state);
	}

	public void setEnabled(boolean state) {
		if ( this.label != null ) {
			this.label.setEnabled(state);
		}
	    getComponent().setEnabled(state);
	}

	/**
	 * Gets the parent.
	 * @return parent
	 * @throws Exception
	 */
	public Container getParent() throws Exception {
		return parent;
	}

	/**
	 * Gets the order.
	 * @return order
	 * @throws Exception
	 */
	protected int getOrder() throws Exception {
		return order;
	}

	/**
	 * Creates this <code>PanelComponent</code>.
	 * @throws Exception
	 */
	protected void create() throws Exception {

		// With no label, the component takes column 0 and the rest of the row.
		if (this.label == null) {
			addComponent(this.order, getComponent());
		} else {
			addLabelAndComponent(this.order, this.label, getComponent());
		}
	}

	/**
	 * Adds a <code>JComponent</code> to the parent <code>Container</code>.
	 * @param row to which to add the Component.
	 * @param component the <code>PanelComponent</code>'s
	 *        <code>JComponent</code>.
	 * @post Component has been added to parent Container at the row
	 *       specified.
	 */
	protected void addComponent(int row, JComponent component) {
		// The layout must be a GridBagLayout before adding, or these constraints are not used.
		forceGridbagLayout();
		GridBagConstraints layoutConstraints = new GridBagConstraints();
		
		// order becomes the grid row, so components are placed by order, not by the sequence in
		// which they are added.
		layoutConstraints.gridy = row;
		layoutConstraints.weighty = 0;
		layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
		layoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
		layoutConstraints.weightx = 0.5;
		layoutConstraints.gridx = 0;
		parent.add(component, layoutConstraints);
	}

	/**
	 * Adds a <code>JLbel</code> and <code>JComponent</code> to the parent
	 * <code>Container</code>.
	 * @param row to which to add the Component.
	 * @param label JLabel to add next to the Component.
	 * @param component the <code>PanelComponent</code>'s
	 *        <code>JComponent</code>.
	 * @post JLabel and JComponent added to parent Container at the row
	 *       specified.
	 */
	protected void addLabelAndComponent(int row, JLabel label,
			JComponent component) {
		forceGridbagLayout();
		GridBagConstraints layoutConstraints = new GridBagConstraints();
		
		layoutConstraints.gridy = row;
		layoutConstraints.weighty = 0;
		layoutConstraints.gridx = 0;				
		layoutConstraints.ipadx = 5;
		// Spare width splits about 0.1 to 0.85. For example, 95 extra pixels give roughly 10 to
		// the label column and 85 to the component column.
		layoutConstraints.weightx = 0.1;
		layoutConstraints.gridwidth = GridBagConstraints.RELATIVE;
		layoutConstraints.fill = GridBagConstraints.NONE;
		// No fill and an EAST anchor right-align the label against its component. ipadx adds 5
		// pixels to its width.
		layoutConstraints.anchor = GridBagConstraints.EAST;
		parent.add(this.label, layoutConstraints);
		
		// move on
		layoutConstraints.gridx++;
		// reset padding
		layoutConstraints.ipadx = 0;
		// GridBagLayout copies constraints on add, so this object can be reused. Each field set
		// for the label must be reset here or the component inherits it; ipadx is already back to
		// 0 above.
		layoutConstraints.weightx = 0.85;
		layoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
		layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
		layoutConstraints.anchor = GridBagConstraints.CENTER;
		parent.add(getComponent(), layoutConstraints);
	}

	/**
	 * Forces <code>GridBagLayout</code> on Containers that are not of
	 * <code>GridBagLayout</code> type.
	 */
	protected void forceGridbagLayout()
	{
		// If the Container provided is not using a GridBagLayout then it needs to have one.
		if( parent.getLayout() instanceof GridBagLayout )
			return;

		// Set the layout to GridBag
		parent.setLayout( new GridBagLayout() );
	}
}
