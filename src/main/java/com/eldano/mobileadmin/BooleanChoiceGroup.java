/*
 * A single unlabeled multiple-choice checkbox whose one entry carries the title, preset to the
 * checked argument.
 */
package com.eldano.mobileadmin;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

// Boolean choice group
class BooleanChoiceGroup extends ChoiceGroup {
	public BooleanChoiceGroup(String title, boolean checked) {
        super (null, Choice.MULTIPLE);
            append(title, null);
            boolean[] defaults = { checked };
            setSelectedFlags(defaults);        
    }
}
