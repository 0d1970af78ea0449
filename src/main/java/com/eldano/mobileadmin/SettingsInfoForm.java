/*
 * Builds its whole content in the constructor. The SettingsForm given there is kept as the parent
 * that getParent exposes, so the Back listener can reach both the screen to return to and, through
 * it, the MIDlet.
 */
package com.eldano.mobileadmin;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

/**
 * Read-only text form. Its one Back command goes to SettingsBackListener with the settings form as
 * return target.
 */
class SettingsInfoForm extends Form 
{
    private final SettingsForm screen;
    
    public SettingsInfoForm(SettingsForm screen, String str)
    {
        super("Northwind Mobile Admin");
        this.screen = screen;
        append(str);
        
        addCommand(new Command("Back", Command.BACK, 1));        
        setCommandListener(new SettingsBackListener(this, screen));
    }
    
    static final SettingsForm getParent(SettingsInfoForm form) { return form.screen; }
}
