/*
 * Configures the application's state machine. At construction it registers string keys with model,
 * service and record classes in ClassRegistry. When the base class reports that the "Main" form is
 * ready, it builds and shows a login screen in place of an icon bar. Construction goes through
 * BaseStateMachine(String), so resources are opened from the path, the theme is applied and the
 * components are registered before the constructor returns.
 */
package app.main;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.OfflineServiceCaller2;

import app.statemachine.BaseStateMachine;

import app.model.CheckinEntry;
import app.model.CheckoutEntry;
import app.model.DeliveryItem;
import app.model.Evolution;
import app.model.EvolutionPartialState;
import app.model.PatientGeoLocation;
import app.model.ProfileGeoLocation;
import app.model.QrCodeRead;
import app.model.ServerAddress;
import app.model.ServerConfig;
import app.model.TDexecMatDeliveryRegister;
import app.model.UserRecord;
import app.model.UserSession;

import ui.Icon;
import ui.Screen;

import app.notification.NotificationSubject;
import app.notification.NotificationUser;
import app.notification.NotificationUserGroup;

import core.ClassRegistry;

import builder.Resources;

import app.admission.LoginScreen;

import com.iw.mobile.IwMobileApp;

public class MainStateMachine extends BaseStateMachine {

    /**
     * Delegates to the base constructor that passes null resources and initTheme true. The whole
     * initStateMachine sequence, including registerComponents below, therefore runs inside this
     * super call.
     */
    public MainStateMachine(String resPath) {
        super(resPath);
    }

    /**
     * Called from initStateMachine on either resource branch, so the registrations exist before
     * the start form or container is shown. Each step builds one throwaway instance and then maps
     * a registry key to its class. The keys are lookup names distinct from the class names, for
     * example "MobRow" maps to Record and "AccessToken" to UserSession.
     */
    @Override
    protected void registerComponents(Resources res) {
        UserRecord ur = new UserRecord();
        ClassRegistry.register("User", UserRecord.class);

        ProfileGeoLocation pgl = new ProfileGeoLocation();
        ClassRegistry.register("ProfGeoLocation", ProfileGeoLocation.class);

        ServerConfig rc = new ServerConfig();
        ClassRegistry.register("AccessConfig", ServerConfig.class);

        UserSession t = new UserSession();
        ClassRegistry.register("AccessToken", UserSession.class);

        ServerAddress is = new ServerAddress();
        ClassRegistry.register("IwServerAddress", ServerAddress.class);

        OfflineServiceCaller2 oc = new OfflineServiceCaller2();
        ClassRegistry.register("IwServiceCallerOffline", OfflineServiceCaller2.class);

        RecordSet m = new RecordSet();
        ClassRegistry.register("MobRecordset", RecordSet.class);

        Record mr = new Record();
        ClassRegistry.register("MobRow", Record.class);

        DataField mf = new DataField();
        ClassRegistry.register("MobField", DataField.class);

        PatientGeoLocation gl = new PatientGeoLocation();
        ClassRegistry.register("TDsetPatientGeoLocation", PatientGeoLocation.class);

        Evolution ev = new Evolution();
        ClassRegistry.register("TDaddEvolutionOffline", Evolution.class);

        EvolutionPartialState evc = new EvolutionPartialState();
        ClassRegistry.register("TDsaveEvolutionPartial", EvolutionPartialState.class);

        CheckinEntry cie = new CheckinEntry();
        ClassRegistry.register("TDexecProfCheckin", CheckinEntry.class);

        CheckoutEntry coe = new CheckoutEntry();
        ClassRegistry.register("TDexecProfCheckout", CheckoutEntry.class);

        NotificationUser nu = new NotificationUser();
        ClassRegistry.register("NotificationUser", NotificationUser.class);

        NotificationSubject ns = new NotificationSubject();
        ClassRegistry.register("NotificationSubject", NotificationSubject.class);

        NotificationUserGroup nug = new NotificationUserGroup();    
        ClassRegistry.register("NotificationUserGroup", NotificationUserGroup.class);

        DeliveryItem pmd = new DeliveryItem();
        ClassRegistry.register("TDexecMatDeliveryProtocol", DeliveryItem.class);

        TDexecMatDeliveryRegister tmd = new TDexecMatDeliveryRegister();
        ClassRegistry.register("TDexecMatDeliveryRegister", TDexecMatDeliveryRegister.class);

        QrCodeRead qr = new QrCodeRead();
        ClassRegistry.register("TDadmQrCodeRead", QrCodeRead.class);
    }

    /**
     * Invoked from BaseStateMachine.onFormReady only for a form named "Main", and the form
     * argument is not used. Loads four icons from the current resources, scaling three of them to
     * 72. It passes them to a new LoginScreen, stores that screen on the IwMobileApp singleton and
     * then shows it.
     */
    @Override
    protected void addIconBar(Screen newForm) {
        Icon toolIcon = getCurrentResources().getIcon("iw02-icone_app-03.png");
        Icon config = getCurrentResources().getIcon("iw02_icones_settings_256x256.png").scale(72);
        Icon configR = getCurrentResources().getIcon("iw02_icones_settings_red_256x256.png").scale(72);
        Icon geo = getCurrentResources().getIcon("iw02_icones_checkin_256.png").scale(72);

        LoginScreen t = new LoginScreen(toolIcon, config, configR, geo);
        IwMobileApp.getInstance().setLoginScreen(t);
        t.show();
    }

    /**
     * Exposes the protected getCurrentResources to callers outside the state machine hierarchy.
     */
    public Resources getResources() {
        return getCurrentResources();
    }
}
