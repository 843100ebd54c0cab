/*
 * Base screen that fills its toolbar from the server state and shows a status icon plus optional
 * pending and alert buttons. The constructor reads the service caller's server config;
 * configureStatus picks the toolbar commands from whether a URL exists and which subclass this is.
 * setStatusColor recolours the status button from the app's colour name. The no-argument
 * constructor also registers listeners that reapply the status colour and the alert button state.
 * Buttons are added and removed through the stored actions alertButton and pendingButton, and each
 * add first removes the previous one.
 */
package app.admission;

import api.OfflineServiceCaller2;
import api.Session2;
import app.model.ServerConfig;
import app.notification.MessageDialog;
import app.notification.MessageDialog2;
import app.notification.NotificationComposer;
import app.notification.NotificationPanel;
import app.notification.QueryPanel;
import app.notification.UserSearchDialog;
import graphics.Colors;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

public class StatusPanel extends ui.Screen {

  ui.Action statusIcon;
  ui.Action alertButton;
  ui.Action pendingButton;
  /**
   * Non-null from the start so setStatusColor has a target even when configureStatus adds no
   * status command; the first branch there replaces it with the toolbar's button.
   */
  ui.Button statusLabel = new ui.Button();
  private final int redColor = 0xcc3300;
  private final int yellowColor = 0xdcb429;
  private final int greenColor = 0x009900;
  private final int noColor = 0x000000;
  private final int grayColor = 0x6495ED;
  private final int whiteColor = 0xffffff;

  public StatusPanel(String screenTitle) {
    super(screenTitle != null ? screenTitle : "");
    loadStatus();
  }

  private void configureStatus(String serverURL) {
    ui.Toolbar statusPanel = wa();
    styles.Style statusPanelStyle = statusPanel.getTitleComponent().l1();

    statusPanelStyle.S0(ui.Font.B(0, 1, 0));

    // With a URL, screens not among the listed classes get the status command on the right and a
    // left command with ScreenResetListener; the listed classes get only the left command with
    // SharedActionListener; without a URL, every screen but LoginScreen gets the left command with
    // SecondaryActionListener.
    if (!(this instanceof NotificationPanel) && !(this instanceof QueryPanel) && !(this instanceof MessageDialog2) && !(this instanceof NotificationComposer) && !(this instanceof UserSearchDialog) && !(this instanceof MessageDialog) && !(this instanceof ReportScreen) && serverURL != null) {
      // The assignment inside the call keeps the action in statusIcon while statusLabel takes the
      // button the toolbar made for it.
      statusLabel = statusPanel.findCommandComponent(statusIcon = statusPanel.addMaterialCommandToRightBar("", '\ue7f5', 4.5f, ScreenActionListener.of(this)));
      statusPanel.addMaterialCommandToLeftBar("", '\ue5c4', 4.5f, ScreenResetListener.instance());
    } else if (serverURL != null) {
      statusPanel.addMaterialCommandToLeftBar("", '\ue5c4', 4.5f, SharedActionListener.getInstance());
    } else if (!(this instanceof LoginScreen) && serverURL == null) {
      statusPanel.addMaterialCommandToLeftBar("", '\ue5c4', 4.5f, SecondaryActionListener.getInstance());
    }
  }

  static void onAlertAction(events.ActionEvent event) {
  }

  static void onPendingAction(events.ActionEvent event) {
  }

  /**
   * "black" matches none of the named colours, so setStatusColor falls to noColor and the plain
   * icon; the level becomes -1 before the notification screen is built.
   */
  static void onStatusAction(StatusPanel panel, events.ActionEvent event) {
    panel.setStatusColor("black");
    IwMobileApp.getInstance().setStatusLevel(-1);
    panel.showNotifications();
  }

  static void onMenuAction(events.ActionEvent event) {
    ui.Application.f0().Q().U9().g(null);
  }

  static void onMenuResetAction(events.ActionEvent event) {
    ui.Application.f0().Q().U9().g(null);
  }

  static void onMenuConfirmAction(events.ActionEvent event) {
    ui.Application.f0().Q().U9().g(null);
  }

  private void loadStatus() {
    OfflineServiceCaller2 backendEndpoint = IwMobileApp.getInstance().getServiceCaller();
    ServerConfig activeEndpoint = null;

    if (backendEndpoint != null) {
      activeEndpoint = backendEndpoint.getServerConfig();
    }
    // A missing service caller or server config both pass null, which selects the no-URL branch in
    // configureStatus.
    configureStatus(activeEndpoint != null ? activeEndpoint.getUrl() : null);
    setStatusColor(IwMobileApp.getInstance().getStatusColor());
    h();
  }

  final void showNotifications() {
    final ui.Screen previousScreen = ui.Application.f0().Q();
    // A new NotificationPanel on each call; its back action holds the screen that was current
    // before it was built.
    ui.Screen notificationScreen = new NotificationPanel(new Session2(-1L, ""), "Notificações");

    String backLabel = translate("TT_Back");
    ui.Action backAction = new ui.Action(backLabel) {
      @Override
      public void g(events.ActionEvent evt) {
        previousScreen.Kb();
      }
    };

    notificationScreen.kb(backAction);

    notificationScreen.Ib();
  }

  public void addPendingButton() {
    try {
      // Removing first keeps repeated calls from stacking buttons; failures in the removal are
      // caught here too and ignored.
      removePendingButton();

      ui.Toolbar statusScreen = wa();
      styles.Style notificationStyle = styles.StyleFactory.j().g("Button");
      notificationStyle.C0(Colors.black);
      notificationStyle.Q0(Colors.black);

      ui.IconFactory notificationIcon = ui.IconFactory.m0('\ue627', notificationStyle);

      pendingButton = statusScreen.addCommandToRightBar("", notificationIcon, StaticActionListener.getInstance());
      statusScreen.o();
      statusScreen.Q7();
      o();
      Q7();
    } catch (Exception ex) {
    }
  }

  public void addAlertButton() {
    try {
      removeAlertButton();

      ui.Toolbar statusScreen = wa();
      styles.Style notificationStyle = styles.StyleFactory.j().g("Button");
      notificationStyle.C0(Colors.black);
      notificationStyle.Q0(Colors.black);

      ui.IconFactory notificationIcon = ui.IconFactory.m0('\ue627', notificationStyle);

      alertButton = statusScreen.addCommandToRightBar("", notificationIcon, AlertActionListener.getInstance());
      statusScreen.o();
      statusScreen.Q7();
    } catch (Exception ex) {
    }
  }

  public void setAlertColor(int c) {
    ui.Toolbar statusScreen = wa();

    ui.Button btNotification = statusScreen.findCommandComponent(alertButton);
    if (btNotification != null) {
      styles.Style notificationStyle = styles.StyleFactory.j().g("Button");
      notificationStyle.C0(ColorPalette.colorRed);
      notificationStyle.Q0(ColorPalette.colorRed);

      ui.IconFactory notificationIcon = ui.IconFactory.m0('\ue627', notificationStyle);

      // The icon style uses ColorPalette.colorRed whatever c is; c goes only to the foreground
      // colour of all the button's styles.
      ui.Styler.select(btNotification).selectAllStyles().setFgColor(c).setIcon(notificationIcon);
    }
  }

  public String translate(String label) {
    return IwMobileApp.getInstance().getLabel(label);
  }

  public String localize(String key) { return translate(key); }

  /** The logged user's data (the active service's UserSession), or null without a session. */
  public Object getUserData() {
    return IwMobileApp.getInstance().getActiveService() == null ? null : IwMobileApp.getInstance().getActiveService().getUserData();
  }

  public void removePendingButton() {
    ui.Toolbar statusScreen = wa();

    ui.Button btNotification = statusScreen.findCommandComponent(pendingButton);

    if (btNotification != null) {
      statusScreen.C8(btNotification);
      statusScreen.removeCommand(pendingButton);
    } else {
      // Fallback when findCommandComponent returns null: scans the actions by identity for the stored button.
      for (ui.Action action : statusScreen.getRightBarCommands()) {
        if (action == pendingButton) {
          btNotification = statusScreen.findCommandComponent(action);
          statusScreen.C8(btNotification);
          statusScreen.removeCommand(pendingButton);
        }
      }
    }
    // The toolbar and the screen are refreshed whether or not a button was found.
    statusScreen.o();
    statusScreen.Q7();
    o();
    Q7();
  }

  public void removeAlertButton() {
    ui.Toolbar statusScreen = wa();

    ui.Button btNotification = statusScreen.findCommandComponent(alertButton);
    if (btNotification != null) {
      statusScreen.C8(btNotification);
      statusScreen.removeCommand(alertButton);
    } else {
      for (ui.Action action : statusScreen.getRightBarCommands()) {
        if (action == alertButton) {
          btNotification = statusScreen.findCommandComponent(action);
          statusScreen.C8(btNotification);
          statusScreen.removeCommand(alertButton);
        }
      }
    }
    statusScreen.o();
    statusScreen.Q7();
  }

  /**
   * LoginScreen instances never get a pending button; exceptions are printed and dropped.
   */
  public void setPendingVisible(boolean isVisible) {
    try {
      if (!(this instanceof LoginScreen) && !(this instanceof LoginScreen)) {
        if (isVisible) {
          addPendingButton();
        } else {
          removePendingButton();
        }
      }
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
    }
  }

  public void setStatusColor(String statusColor) {
    if (statusLabel != null) {
      final String color = statusColor;
      // The restyle is passed to m as a Runnable; color is copied to a final local so the
      // anonymous class can use it.
      ui.Application.f0().m(new Runnable() {
        @Override
        public void run() {
          // Only "red", "yellow" and "green" give a coloured variant of one icon; any other
          // string, null included, gives noColor and the other icon.
          if ("red".equals(color)) {
            ui.Styler.select(statusLabel).selectAllStyles().setFgColor(redColor).setMaterialIcon('\ue7f7', 4.5f);
          } else if ("yellow".equals(color)) {
            ui.Styler.select(statusLabel).selectAllStyles().setFgColor(yellowColor).setMaterialIcon('\ue7f7', 4.5f);
          } else if ("green".equals(color)) {
            ui.Styler.select(statusLabel).selectAllStyles().setFgColor(greenColor).setMaterialIcon('\ue7f7', 4.5f);
          } else {
            ui.Styler.select(statusLabel).selectAllStyles().setFgColor(noColor).setMaterialIcon('\ue7f5', 4.5f);
          }
          o();
          h();
        }
      });
    }
  }

  public StatusPanel() {
    this(null);
    // Both listeners re-read the status colour from IwMobileApp each time; the t9 one also re-runs
    // refreshAlertButton with hasAlerts() and alerRed false.
    t9(new events.ActionListener() {
      @Override
      public void actionPerformed(events.ActionEvent evt) {
        setStatusColor(IwMobileApp.getInstance().getStatusColor());
        refreshAlertButton(IwMobileApp.getInstance().hasAlerts(), false);
      }
    });
    f0(new event.FieldListener() {
      @Override
      public void focusGained(ui.Component cmp) {
      }

      @Override
      public void focusLost(ui.Component source) {
        setStatusColor(IwMobileApp.getInstance().getStatusColor());
      }
    });
  }

  /**
   * showAlertButton wins: true adds the button, false with alerRed recolours it, both false remove
   * it; e.g. (false, true) only calls setAlertColor.
   */
  public void refreshAlertButton(final boolean showAlertButton, final boolean alerRed) {
    try {
      // Checked before anything is queued, so a LoginScreen never touches the alert button.
      if (this instanceof LoginScreen) {
        return;
      }

      ui.Application.f0().m(new Runnable() {
        @Override
        public void run() {
          if (showAlertButton) {
            addAlertButton();
          } else if (alerRed) {
            setAlertColor(ColorPalette.colorRed);
          } else {
            removeAlertButton();
          }
          o();
          h();
        }
      });
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
    }
  }
}
