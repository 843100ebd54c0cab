package com.iw.mobile;

/**
 * The lifecycle class the hosts create (IwCareAppStub on Android, the Codename One simulator on the
 * desktop): constructing it makes it the IwMobileApp singleton, whose init(Object), start(), stop()
 * and destroy() it runs.
 */
public class AppMain extends IwMobileApp {
}
