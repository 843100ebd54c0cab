// The family module's images: the portal's logo (menu, lists, telephone list) and the header of the
// invoice and payment screens, kept in the app's resources.
package app.family;

import com.iw.mobile.IwMobileApp;

import ui.Icon;

public class Constants {

    public static Icon getLogo() {
        return IwMobileApp.getInstance().getResourceFor("iwfamily_logo.png");
    }

    public static Icon getLogoIcon() {
        return getLogo();
    }

    public static Icon getHeaderImage() {
        return IwMobileApp.getInstance().getResourceFor("iwfamily_header.png");
    }
}
