/*
 * Shows radio options for acting on offline data above Cancel and OK buttons, and records the
 * user's pick in selectedOption. Each option's listener stores its code (0 to 5) and calls
 * okItem.B5(true). Cancel resets the code to -1 before C6(false) and E9(), while OK keeps it.
 * Which options appear depends on the user's profile and on what OfflineCache holds.
 */
package app.admission;

public class AdmissionActionDialog
  extends BaseScreen
{
  /**
   * These are the codes selectedOption can hold, and each radio listener assigns the matching
   * literal, so a change here must be mirrored there; as instance fields they are read through a
   * dialog object.
   */
  public final int optionNone = -1;
  public final int optionSyncEvol = 0;
  public final int optionSyncCheckin = 1;
  public final int optionSyncLocation = 2;
  public final int optionSyncDelivery = 3;
  public final int optionSyncTraffic = 4;
  public final int optionSyncQrcode = 5;
  private int selectedOption = -1;
  private final ui.Button cancelItem;
  private final ui.Button okItem;

  public AdmissionActionDialog()
  {
    super.Bb(translate("TT_Choose_Admission_Selec_Action"));

    // The options panel is built before okItem is assigned, which works because its listeners read
    // the okItem field only when clicked.
    ui.Panel optionsPanel = createOptionsPanel();

    cancelItem = createCancelItem();
    okItem = createOkItem();
    // On iOS the OK button gets B5(true) from the start; elsewhere it gets B5(false) until a radio
    // option's listener calls B5(true).
    if (com.iw.mobile.IwMobileApp.getInstance().isIosDevice())
      okItem.B5(true);
    else {
      okItem.B5(false);
    }

    ui.Panel buttonsPanel = new ui.Panel(new layouts.GridLayout(1, 2));

    buttonsPanel.i7(cancelItem);
    buttonsPanel.i7(okItem);

    V8(new layouts.BorderLayout());

    j7("Center", optionsPanel);

    j7("South", buttonsPanel);
  }

  private ui.Button createCancelItem()
  {
    ui.Button cancelItem = new ui.Button(translate("TT_Cancel"));

    cancelItem.t(new events.ActionListener() {
      @Override
      public void actionPerformed(events.ActionEvent ae) {
        // Clearing the code here makes Cancel report -1 even after an option was picked.
        selectedOption = -1;
        C6(false);
        E9();
      }
    });
    return cancelItem;
  }

  private ui.Button createOkItem() {
    ui.Button okItem = new ui.Button(translate("TT_OK"));

    okItem.t(new events.ActionListener() {
      @Override
      public void actionPerformed(events.ActionEvent ae) {
        // OK leaves selectedOption as it is, so on iOS, where OK starts with B5(true), it may
        // still be -1.
        C6(false);
        E9();
      }
    });
    return okItem;
  }

  private ui.Panel createOptionsPanel() {
    com.iw.mobile.IwMobileApp app = com.iw.mobile.IwMobileApp.getInstance();

    app.getImage("iw02_icones_syncdata_128x128.png").c0(45);

    app.getImage("iw02-icone-editar-on.png");

    // Each label uses the sync wording or the edit wording depending on app.isSyncMode(), and
    // starts with a space.
    ui.RadioButton item = new ui.RadioButton(app.isSyncMode() ? " " + translate("TT_Sync_Evol_Offline") : new StringBuilder().append(" ").append(translate("TT_Edit_Evol_Offline")).toString());

    item.t(new events.ActionListener() {
      @Override
      public void actionPerformed(events.ActionEvent ae) {
        selectedOption = 0;
        okItem.B5(true);
      }
    });
    ui.RadioButton checkinItem = new ui.RadioButton(app.isSyncMode() ? " " + translate("TT_Sync_Checkin_Checkout_Offline") : new StringBuilder().append(" ").append(translate("TT_Edit_Checkin_Checkout_Offline")).toString());

    checkinItem.t(new events.ActionListener() {
      @Override
      public void actionPerformed(events.ActionEvent ae) {
        selectedOption = 1;
        okItem.B5(true);
      }
    });
    ui.RadioButton locationItem = new ui.RadioButton(app.isSyncMode() ? " " + translate("TT_Sync_Patient_Location_Offline") : new StringBuilder().append(" ").append(translate("TT_Edit_Patient_Location_Offline")).toString());

    locationItem.t(new events.ActionListener() {
      @Override
      public void actionPerformed(events.ActionEvent ae) {
        selectedOption = 2;
        okItem.B5(true);
      }
    });
    ui.RadioButton deliveryItem = new ui.RadioButton(app.isSyncMode() ? " Sincronizar Registro de Entrega" : " Editar Registro de Entrega");

    deliveryItem.t(new events.ActionListener() {
      @Override
      public void actionPerformed(events.ActionEvent ae) {
        selectedOption = 3;
        okItem.B5(true);
      }
    });
    // The traffic option is built but never added to the group or the panel
    ui.RadioButton trafficItem = new ui.RadioButton(app.isSyncMode() ? " Sincronizar Registro de Tráfego" : " Editar Registro de Tráfego");

    trafficItem.t(new events.ActionListener() {
      @Override
      public void actionPerformed(events.ActionEvent ae) {
        selectedOption = 4;
        okItem.B5(true);
      }
    });
    ui.RadioButton qrcodeItem = new ui.RadioButton(app.isSyncMode() ? " Sincronizar Leitura de QRCode" : " Editar Registro de QRCode");

    qrcodeItem.t(new events.ActionListener() {
      @Override
      public void actionPerformed(events.ActionEvent ae) {
        selectedOption = 5;
        okItem.B5(true);
      }
    });
    ui.ButtonGroup buttonGroup = new ui.ButtonGroup();

    // Users with a delivery or delivery-manager profile get only the delivery option; all others
    // get the evolution, check-in, location and QR code options.
    boolean hasDeliveryPermission = (com.iw.mobile.IwMobileApp.getInstance().getSession().getUser().getProfile().isDeliveryProfile())
    		|| (com.iw.mobile.IwMobileApp.getInstance().getSession().getUser().getProfile().isDeliveryManagerProfile());

    if (hasDeliveryPermission) {
      buttonGroup.a(deliveryItem);
    }
    else {
      buttonGroup.a(item);
      buttonGroup.a(checkinItem);
      buttonGroup.a(locationItem);
      buttonGroup.a(qrcodeItem);
    }

    ui.Panel panel = new ui.Panel(new layouts.GridLayout(3, 1));
    com.iw.mobile.OfflineCache cache = com.iw.mobile.OfflineCache.getInstance();
    if (hasDeliveryPermission) {
      panel.i7(deliveryItem);
    }
    else
    {
      // Each of these options is added only when OfflineCache holds that kind of entry, so if it
      // holds none the panel is returned without options.
      if (cache.hasPatientLocations()) {
        panel.i7(locationItem);
      }
      if (cache.hasCheckinCheckoutEntries()) {
        panel.i7(checkinItem);
      }
      if (cache.hasSavedEvolutions()) {
        panel.i7(item);
      }
      if (cache.hasQrCodeReads()) {
        panel.i7(qrcodeItem);
      }

    }

    return panel;
  }

  /**
   * Returns 0 to 5 for the picked option, or -1 when nothing was picked or Cancel was pressed.
   */
  public int getSelectedOption() {
    return selectedOption;
  }
}
