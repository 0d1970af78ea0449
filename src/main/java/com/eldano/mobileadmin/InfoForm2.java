package com.eldano.mobileadmin;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

/**
 * Read-only text form. Its one Back command goes to AlertDismissListener with the settings form as
 * return target.
 */
class InfoForm2 extends Form 
{
    private final SettingsForm screen;
    
    public InfoForm2(SettingsForm screen, String str)
    {
        super("Northwind Mobile Admin");
        this.screen = screen;
        append(str);
        
        addCommand(new Command("Back", Command.BACK, 1));        
        setCommandListener(new AlertDismissListener(this, screen));
    }
    
    static final SettingsForm getParent(InfoForm2 form) { return form.screen; }
}
