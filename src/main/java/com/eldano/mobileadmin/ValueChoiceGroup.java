/*
 * A popup choice group that keeps a parallel vector of submit values, one per appended entry. When
 * no value is given, the entry text is used as its value.
 */
package com.eldano.mobileadmin;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

// Value / Label chocie group
class ValueChoiceGroup extends ChoiceGroup {
	private Vector values = new Vector();

	public ValueChoiceGroup(String label) {
		super(label, Choice.POPUP);
		super.setLabel(label);
	}

	public void appendValue(String text, String value) {
		if (value != null) {
			values.addElement(value);
		} else {
			values.addElement(text);
		}
		super.append(text, null);
	}

	public String getSelectedValue() {
		return (String) values.elementAt(super.getSelectedIndex());
	}
}
