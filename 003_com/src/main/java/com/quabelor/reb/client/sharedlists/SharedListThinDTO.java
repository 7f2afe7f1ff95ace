/*
 * Carries a shared list's company id, name and description without its values, with the id held by
 * AbstractModelWithId. Getters return text cleaned by NullUtil.nullCleanString. The name
 * constructor and setDescription both check their argument with NullUtil.assertNotNull, each
 * paired with its own entry of STRINGS. That two-element array is filled once by the static
 * initializer.
 */
package com.quabelor.reb.client.sharedlists;

import com.quabelor.reb.helper.AbstractModelWithId;
import com.quabelor.reb.helper.NullUtil;

public class SharedListThinDTO extends AbstractModelWithId {

	private static final long serialVersionUID = 3684722969766447808L;

	private Long companyId;
	private String name;
	private String description;
	
	public SharedListThinDTO() {
	}
	
	/**
	 * Copies id, company, description and name from another instance.
	 */
	protected SharedListThinDTO(SharedListThinDTO sharedList) {
		super(sharedList.getId());
		this.companyId = sharedList.companyId;
		this.description = sharedList.description;
		this.name = sharedList.name;
	}
	
	protected SharedListThinDTO(String name) {
	 	NullUtil.assertNotNull(name, STRINGS[0]);
		this.name = name;
	}
	
	public String getDescription() {
		return NullUtil.nullCleanString(description);
	}

	public void setDescription(String description) {
		// Unlike setName, this setter checks its argument before storing it.
		NullUtil.assertNotNull(description, STRINGS[1]);
		this.description = description;
	}

	public String getName() {
		return NullUtil.nullCleanString(name);
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getCompanyId() {
		return this.companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}
	private static final String[] STRINGS;
	
	// Decodes the XOR-encoded string constants
	static {
		// Runs the XOR pass twice and fills one slot each time, then publishes the array.
		String[] out = new String[2];
		String[] target = out;
		int slot = 0;
		String text = "";
		// step starts at -1, so on the first pass current is -1 and the default branch runs. It
		// stores slot 0, moves to slot 1 and sets step to 0. On the second pass, case 0 stores
		// slot 1, assigns STRINGS and leaves the labelled loop.
		int step = -1;
		decode:
		while (true) {
			int current = step;
			char[] chars = text.toCharArray();
			int length = chars.length;
			int index = 0;
			int limit = length;
			char[] buffer = chars;
			int state;
			if (length <= 1) {
				state = 0;
			} else {
				state = 1;
			}
			while (true) {
				if (state == 0) {
					char[] work = buffer;
					int position = index;
					while (true) {
						char c = work[position];
						int key;
						// The key for each character is picked by its index modulo 5.
						switch (index % 5) {
							case 0:
								key = 15;
								break;
							case 1:
								key = 121;
								break;
							case 2:
								key = 78;
								break;
							case 3:
								key = 76;
								break;
							default:
								key = 62;
								break;
						}
						work[position] = (char) (c ^ key);
						index++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						position = limit;
					}
					state = 1;
					continue;
				}
				if (limit <= index) {
					String decoded = new String(buffer).intern();
					switch (current) {
						case 0:
							target[slot] = decoded;
							STRINGS = out;
							break decode;
						default:
							target[slot] = decoded;
							target = out;
							slot = 1;
							text = "";
							step = 0;
							continue decode;
					}
				}
				state = 0;
			}
		}
	}
}
