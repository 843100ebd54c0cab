/*
 * Provides a base state machine that loads resources, optionally applies a theme, registers
 * component types and shows a start form named "Main". It narrows the inherited lifecycle
 * callbacks to hooks that fire only for that form or container. Subclasses must supply
 * registerComponents and addIconBar, and the other hooks are empty by default. The currentForm
 * field is set on each form or container entry and cleared whenever a "Main" callback runs.
 */
package app.statemachine;

import ui.Button2;
import ui.Panel;
import ui.Screen;

import java.io.IOException;
import java.util.Hashtable;

import styles.StyleFactory;

import builder.Resources;
import builder.StateMachine;

public abstract class BaseStateMachine extends StateMachine {
    /**
     * Holds the most recent form or container entered. Every "Main" callback resets it to null, so
     * it stays set only for other screens.
     */
    private Panel currentForm;
    
    public BaseStateMachine(Resources res, String resPath, boolean initTheme) {
        initStateMachine(res, resPath, initTheme);
    }
    
    protected void onMainContainerEntered(Panel cnt) {
    }
    
    protected void onMainFormEntered(Screen f) {
    }
    
    protected void onMainFormExited(Screen f) {
    }
    
    /**
     * Starts from the inherited state table; for "Main" the fillFormState hook may add entries
     * before the table is returned.
     */
    @Override
    protected Hashtable buildFormState(Screen f) {
        Hashtable h = super.buildFormState(f);

        if("Main".equals(f.getName())) {
            fillFormState(f, h);
            currentForm = null;
        }

        return h;
    }
    
    protected String getStartFormName() {
        return "Main";
    }
    
    protected abstract void registerComponents(Resources res);
    
    protected abstract void addIconBar(Screen newForm);
    
    protected void fillFormState(Screen f, Hashtable h) {
    }

    /**
     * Uses only the first theme name returned; with a null or empty list no theme is set.
     */
    protected void applyTheme(Resources res) {
        String[] themeNames = res.getThemeNames();

        if (themeNames != null && themeNames.length > 0) {
            StyleFactory.getInstance().setTheme(res.getTheme(themeNames[0]));
        }
    }
    
    protected void onBeforeInit() {        
    }
    
    protected void onMainStateExited() {
    }
    
    protected void onMainContainerReady(Panel cnt) {
    }
    
    protected void onMainFormSaved(Screen f, Hashtable h) {
    }

    /**
     * Runs onBeforeInit, then the three type registrations, then theme loading, and only then
     * registerComponents and the first screen.
     */
    public Panel initStateMachine(Resources res, String resPath, boolean initTheme) {
        onBeforeInit();
        
        registerType("Container", Panel.class);
        registerType("Form", Screen.class);
        registerType("Label", Button2.class);

        if (initTheme) {
            if (res == null) {
                try {
                    // A path ending in .res is opened as a plain resource, otherwise as a theme
                    // resource. If opening throws, the error is printed and res stays null, which
                    // sends control to the loadForm branch below.
                    if (resPath.endsWith(".res")) {
                        res = Resources.openResource(resPath);
                        System.out.
                                println("Warning: you should construct the state machine without the .res extension to allow theme overlays");
                    } else {
                        res = Resources.openThemeResource(resPath);
                    }
                } catch (IOException err) {
                    err.printStackTrace();
                }
            }

            if (res != null) {
                applyTheme(res);
            }
        }

        if (res != null) {
            setResourceName(resPath);
            setResources(res);
            registerComponents(res);

            return showContainer(getStartFormName(), null);
        } else {
            // Without resources the start form is loaded straight from the path. The entered and
            // ready callbacks are called by hand around show, so onMainFormEntered and addIconBar
            // still run for "Main".
            Screen f = (Screen) loadForm(resPath, getStartFormName());
            registerComponents(getCurrentResources());
            onFormEntered(f);
            f.show();
            onFormReady(f);
            return f;
        }
    }
    
    @Override
    protected void onStateExit(String state) {
        if("Main".equals(state)) {
            onMainStateExited();
            currentForm = null;
        }
    }
    
    @Override
    protected void onFormReady(Screen f) {
        if("Main".equals(f.getName())) {
            addIconBar(f);
            currentForm = null;
        }
    }
    
    @Override
    protected void onContainerReady(Panel cnt) {
        if("Main".equals(cnt.getName())) {
            onMainContainerReady(cnt);
            currentForm = null;
        }
    }
    
    @Override
    protected void onFormEntered(Screen f) {
        currentForm = f;
        
        if("Main".equals(f.getName())) {
            onMainFormEntered(f);
            currentForm = null;
        }
    }
    
    @Override
    protected void onContainerEntered(Panel cnt) {
        currentForm = cnt;
        if("Main".equals(cnt.getName())) {
            onMainContainerEntered(cnt);
            currentForm = null;
        }
    }
    
    @Override
    protected void saveFormState(Screen f, Hashtable h) {
        super.saveFormState(f, h);

        if("Main".equals(f.getName())) {
            onMainFormSaved(f, h);
            currentForm = null;
        }
    }
    
    @Override
    protected void onFormExited(Screen f) {
        if("Main".equals(f.getName())) {
            onMainFormExited(f);
            currentForm = null;
        }
    }
    
    /**
     * Passes no preloaded resources and initTheme true, so res is opened from resPath.
     */
    public BaseStateMachine(String resPath) {
        this(null, resPath, true);
    }
}
