/*
 * Runs the login action from the login screen and everything that follows a successful login.
 * actionPerformed calls loginOnline when the app reports being online and loginOffline otherwise.
 * Both require a server entry from serverMap plus non-blank user and password, record the entry
 * under "LastIwserverAddressLogin", then go through openNextScreen or continueStartup depending on
 * a pending admission id. An online error whose translation contains "expirada" diverts to
 * changePasswordAndLogin, which changes the password remotely and logs in again. All state is read
 * from the environment screen's fields and the IwMobileApp singleton, and the action items built
 * here each call back into resetServerSelection.
 */
package app.admission;

import api.Record;
import api.RecordSet;
import api.ServiceException;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.ServerAddress;
import app.model.ServerConfig;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.SecurityCache;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Its only field is environment; every method reads and writes that screen's fields or the
 * IwMobileApp singleton instead of keeping state of its own.
 */
class LoginHandler implements events.ActionListener {

   final LoginScreen environment;


   LoginHandler(LoginScreen environment) {

      this.environment = environment;
   }


   /**
    * Reached only from loginOnline's expired-password case, after a login attempt that threw. It
    * changes the password on the server, then builds a fresh client itself and routes on like the
    * login methods do.
    */
   private void changePasswordAndLogin(ServerAddress selectedAddress) {

      PasswordChangeScreen changeDialog;
      app.admission.LoginScreen env;

      env = environment;

      changeDialog = new PasswordChangeScreen(env.passwordField.B7(), selectedAddress);
      if (selectedAddress.isLocked())
         changeDialog.setCurrentPassword(selectedAddress.getPassword());
      changeDialog.Ib();
      // Status 1 ends the flow before any server call; any other status goes on to the password
      // change.
      if (changeDialog.getStatus() == 1)
         return;

      // troca a senha no servidor
      try {

         changePasswordRemote(selectedAddress, changeDialog.getNewPassword(), changeDialog.getCurrentPassword());
         // The stored password and the saved server entry are updated only for locked entries, and
         // only after changePasswordRemote returned without throwing.
         if (selectedAddress.isLocked()) {

            selectedAddress.setPassword(changeDialog.getNewPassword());
            IwMobileApp.getInstance().saveServer(selectedAddress);
         }

         MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, 6005);
      } catch (ServiceException e) {

         MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Troca de senha: " + ComponentFactory.formatErrors(e.getErrors()));
         // Returning here skips the second login attempt whenever the change call threw.
         return;
      }

      // atualiza senha
      try {
         // Logs in again with the dialog's repeat-password value and the entry's user id; the new
         // client and offline callers replace those on the app, as in loginOnline.
         api.IwRestClient newClient = new api.IwRestClient(selectedAddress.getHost(), selectedAddress.getPort(),
                                                           selectedAddress.getDatabase(), selectedAddress.getUserId(),
                                                           changeDialog.getRepeatPassword(), selectedAddress.isHttps());
         api.OfflineServiceCaller2 offlineServices =
            new api.OfflineServiceCaller2(newClient.getConfig(), newClient.getUserProfile());
         IwMobileApp.getInstance().setRestClient(newClient);
         IwMobileApp.getInstance().setOfflineServices(offlineServices);
         IwMobileApp.getInstance().initOfflineServices(offlineServices);

         // salva último servidor utilizado
         storage.LocalCache.h().l("LastIwserverAddressLogin", selectedAddress);

         Long admissionId = IwMobileApp.getInstance().getPendingAdmissionId();
         // openNextScreen itself ends by calling continueStartup, so both branches reach it.
         if (admissionId != null)
            openNextScreen(admissionId);
         else {
            continueStartup();
         }
      } catch (ServiceException e) {

         ArrayList distinctErrors;
         String errMsg;
         StringBuilder sb;

         // Keeps each distinct translation in first-seen order, then drops any containing "bad
         // request" in any case; for "X", "X", "Bad Request" the message is "X" plus a newline.
         distinctErrors = new ArrayList();
         String errorMsg;
         for (Record recordError : e.getErrors().records) {

            errorMsg = recordError.getField("translation").getText();
            if (!distinctErrors.contains(errorMsg))
               distinctErrors.add(errorMsg);
         }
         sb = new StringBuilder();
         for (int s=0; s<distinctErrors.size(); s++) {

            errMsg = (String) distinctErrors.get(s);
            if (errMsg.toLowerCase().indexOf("bad request") == -1) {

               sb.append(errMsg);
               sb.append("\n");
            }
         }
         MessageBox.show(MessageType.ERROR, DialogOptions.OK, sb.toString());
      }
   }


   /**
    * Login without the network: the selected address needs offline services created earlier, and
    * the typed password is compared with the one in their config. The user name is only checked
    * for being non-blank.
    */
   private void loginOffline() {

      Object serverAdressInMap;
      String password;
      String loginName;
      ServerAddress addr;
      api.OfflineServiceCaller2 offlineServices;
      IwMobileApp mobApp;
      Long admissionId;

      serverAdressInMap = environment.serverMap.get(environment.serverCombo.B7());
      password = environment.passwordField.B7();
      loginName = environment.userField.B7();
      addr = (ServerAddress) serverAdressInMap;
      // The null check on the map value must come first so addr.getDatabase() is never called on
      // null; trimming is only used for these blank tests.
      if (serverAdressInMap != null &&
          addr.getDatabase() != null && !"".equals(addr.getDatabase().trim()) &&
          loginName != null && !"".equals(loginName.trim()) &&
          password != null && !"".equals(password.trim())) {

         mobApp = IwMobileApp.getInstance();
         offlineServices = mobApp.getOfflineServices(addr);
         // Without offline services for this address, login stops before anything on the app is
         // changed.
         if (offlineServices == null) {

            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Crie cache offline primeiro.");
            return;
         }
         mobApp.setOfflineServices(offlineServices);

         // salva ultimo servidor utilizado
         storage.LocalCache.h().l("LastIwserverAddressLogin", addr);

         // login validation
         if (!password.equals(offlineServices.getConfig().getPassword())) {

            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Usuário/Senha incorretos. Acesso negado.");
            return;
         }

         admissionId = IwMobileApp.getInstance().getPendingAdmissionId();
         if (admissionId != null)
            openNextScreen(admissionId);
         else {
            continueStartup();
         }
      } else {

         MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Dados incompletos para Login.");
      }
   }


   /**
    * Online login: with no combo selection it asks for a server to be registered. Any
    * ServiceException from building the client or the offline callers lands in the catch below.
    */
   private void loginOnline() {

      ServerAddress serverAddress;
      String password;
      String loginName;
      api.IwRestClient newClient;
      api.OfflineServiceCaller2 offlineServices;
      IwMobileApp mobApp;
      ArrayList distinctErrors;
      String errorMsg;
      int p;
      StringBuilder sb;
      Object serverAdressInMap;

      if (environment.serverCombo.B7() == null) {

         MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Use opção Ajustes/Servidores e cadastre pelo menos um servidor.");
         return;
      }
      serverAdressInMap = environment.serverMap.get(environment.serverCombo.B7());
      password = environment.passwordField.B7();
      loginName = environment.userField.B7();
      serverAddress = (ServerAddress) serverAdressInMap;
      // Set before the field checks, so even incomplete input changes it; continueStartup later
      // reads currentServer.isLocked() to choose the second screen.
      environment.currentServer = serverAddress;
      if (serverAdressInMap != null &&
          serverAddress.getDatabase() != null && !"".equals(serverAddress.getDatabase().trim()) &&
          loginName != null && !"".equals(loginName.trim()) &&
          password != null && !"".equals(password.trim())) {

         // The trimmed user name is written into the entry before login, so it stays there even if
         // login fails.
         serverAddress.setUserId(loginName.trim());

         try {
            newClient = new api.IwRestClient(serverAddress.getHost(), serverAddress.getPort(),
                                             serverAddress.getDatabase(), loginName.trim(),
                                             password, serverAddress.isHttps());
            offlineServices =
               new api.OfflineServiceCaller2(newClient.getConfig(), newClient.getUserProfile());
            mobApp = IwMobileApp.getInstance();
            mobApp.setRestClient(newClient);
            mobApp.setOfflineServices(offlineServices);
            mobApp.initOfflineServices(offlineServices);

            // atualiza senha do servidor que obrigam trocar a senha
            if (serverAddress.isLocked() && !password.equals((String) serverAddress.getPassword())) {

               // Only the in-memory entry changes here; unlike changePasswordAndLogin, saveServer
               // is not called.
               serverAddress.setPassword(password);
            }

            // salva último servidor utilizado
            storage.LocalCache.h().l("LastIwserverAddressLogin", serverAddress);
         } catch (ServiceException e) {

            // verifica se a senha expirou e troca senha
            if (isSessionExpired(e)) {

               // That method shows its own errors and routes on by itself, so returning skips the
               // generic error message below.
               changePasswordAndLogin(serverAddress);
               return;
            }

            distinctErrors = new ArrayList();
            for (Record serviceMessage : e.getErrors().records) {

               errorMsg = serviceMessage.getField("translation").getText();
               // Replaces the first "invalid user", matched in any case, over its 12 characters;
               // "Erro: invalid user xyz" gives p=6 and "Erro: Nome de usuário incorreto xyz".
               p = errorMsg.toLowerCase().indexOf("Invalid User".toLowerCase());
               if (p != -1)
                  errorMsg =
                     errorMsg.substring(0, p) + "Nome de usuário incorreto" + errorMsg.substring(p + 12);//Invalid User
               if (!distinctErrors.contains(errorMsg))
                  distinctErrors.add(errorMsg);
            }
            sb = new StringBuilder();
            for (int s=0; s<distinctErrors.size(); s++) {

               errorMsg = (String) distinctErrors.get(s);
               if (errorMsg.toLowerCase().indexOf("bad request") == -1) {

                  sb.append(errorMsg);
                  sb.append("\n");
               }
            }
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, sb.toString());
            // Only unlocked entries get the password field cleared after a failure.
            if (!serverAddress.isLocked())
               environment.passwordField.clear();
            return;
         }

         // Reached only after a successful login, since the catch always returns.
         Long admissionId = IwMobileApp.getInstance().getPendingAdmissionId();
         if (admissionId != null)
            openNextScreen(admissionId);
         else {
            continueStartup();
         }
      } else {

         MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Dados incompletos.");
      }
   }


   /**
    * Chosen by continueStartup when the login screen reports auto login; the MenuBackItem passed
    * to kb calls resetServerSelection when triggered.
    */
   private void showCheckScreen() throws Exception {

      app.shift.MainMenuScreen checkScreen;
      ui.Action commandBack;

      checkScreen = new app.shift.MainMenuScreen();
      commandBack = new MenuBackItem(this, "Voltar");

      checkScreen.kb(commandBack);
      checkScreen.Ib();
   }


   /**
    * Chosen by continueStartup when the current server is locked, with a ServerBackItem passed to
    * kb.
    */
   private void showSecondScreen() throws Exception {

      app.family.FamilyInfoScreen familyInfoScreen;
      ui.Action commandBack;

      familyInfoScreen = new app.family.FamilyInfoScreen();
      commandBack = new ServerBackItem(this, "Voltar");
      familyInfoScreen.kb(commandBack);
      familyInfoScreen.Ib();
   }


   /**
    * The equipment id is read before registerEquipment runs, so the checks below use the value
    * from before registration. Two gates refuse access unless the user profile has unrestricted
    * access: no equipment while device authorization is required, and equipment with no admission.
    */
   private void proceedAfterLogin() throws Exception {

      Long tempEquipmentId;
      Long admissionId;
      PatientInfoScreen patientInfoScreen;
      ScreenBackItem commandBack;
      ScreenLogoutItem commandLogout;
      MainMenuScreen mainMenuScreen;
      StartBackItem commandStartBack;
      StartLogoutItem commandStartLogout;

      tempEquipmentId = IwMobileApp.getInstance().getEquipmentId();

      if (IwMobileApp.getInstance().isOnline()) {

         IwMobileApp.getInstance().registerEquipment(environment.session, tempEquipmentId);
      }

      admissionId = IwMobileApp.getInstance().getAdmissionId();
      if (tempEquipmentId == null && IwMobileApp.getInstance().isDeviceAuthorizationRequired() &&
          !IwMobileApp.getInstance().getRestClient().getUserProfile().getPermissions().isUnrestrictedAccess()) {

         MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Não é possível acessar o aplicativo de um dispositivo não autorizado.");
         return;
      }

      if (tempEquipmentId != null && admissionId == null &&
          !IwMobileApp.getInstance().getRestClient().getUserProfile().getPermissions().isUnrestrictedAccess()) {

         MessageBox.show(MessageType.ATTENTION, DialogOptions.OK,
                                   "Este equipamento não está associado a um atendimento. Acesso negado.");
         return;
      }

      // The session starts only once both gates pass; a refusal returns with no session started.
      IwMobileApp.getInstance().startSession(environment.session);

      if (admissionId != null) {

         patientInfoScreen = new PatientInfoScreen(admissionId);

         // If the patient screen did not initialize, nothing more is shown, though the session has
         // already started.
         if (!patientInfoScreen.isInitialized())
            return;

         commandBack = new ScreenBackItem(this, "Voltar");
         commandLogout = new ScreenLogoutItem(this, "Logout");
         patientInfoScreen.kb(commandBack);
         patientInfoScreen.setBackAction(commandLogout);
         patientInfoScreen.Ib();
      } else {

         // Without an admission the main menu gets the equipment id, which may be null for users
         // with unrestricted access.
         mainMenuScreen = new MainMenuScreen();
         commandStartBack = new StartBackItem(this, "Voltar");
         commandStartLogout = new StartLogoutItem(this, "Logout");
         mainMenuScreen.kb(commandStartBack);
         mainMenuScreen.setParentRef(commandStartLogout);
         mainMenuScreen.setShowBack(false);
         mainMenuScreen.setSelectedId(tempEquipmentId);
         mainMenuScreen.Ib();
      }
   }


   /**
    * True when any error's translation contains "expirada" in any case; a null error set gives
    * false.
    */
   private boolean isSessionExpired(ServiceException e) {

      RecordSet errors;

      errors = e.getErrors();
      if (errors == null)
         return false;
      for (Record recordError : errors.records) {
         if (recordError.getField("translation").getText().toLowerCase().indexOf("expirada") != -1)
            return true;
      }
      return false;
   }


   /**
    * Builds a ServerConfig from the entry with an empty password and uses it only for the profile,
    * the user id and the URL. The old and new passwords go as parameters of a POST, and a
    * ServiceException propagates to changePasswordAndLogin.
    */
   private void changePasswordRemote(ServerAddress selectedAddress, String newPassword, String oldPassword) throws ServiceException {

      ServerConfig config;
      api.Constants serviceConstants;
      String url;
      HashMap<String, Object> paramsMap;

      // convert parameters to service config object
      config = new ServerConfig(selectedAddress.getName(),
                                selectedAddress.getHost(), selectedAddress.getPort(), selectedAddress.getDatabase(),
                                selectedAddress.getUserId(), "", selectedAddress.isHttps());
      // call service
      paramsMap = new HashMap<>();
      paramsMap.put("requesterType", "mobile");
      paramsMap.put("profile", config.getProfile());
      paramsMap.put("userId", config.getUserId());
      paramsMap.put("oldPassword", oldPassword);
      paramsMap.put("newPassword", newPassword);

      serviceConstants = new api.Constants();
      url = config.buildUrl("/IwRestAPI/ws/security/changePassword", false);
      serviceConstants.execute(null, url, null, paramsMap, api.Constants.POST);
   }


   /**
    * Callers pass the pending admission id; the DocumentScreen is shown before continueStartup
    * runs.
    */
   private void openNextScreen(Long patientId) {

      DocumentScreen docScreen;

      docScreen = new DocumentScreen(patientId, ui.Application.f0().Q().B1(), ui.Application.f0().Q().D2());
      docScreen.Ib();

      continueStartup();
   }


   /**
    * When online, the model and security caches are reset first. Without accepted terms it only
    * calls Kb on the screen. Otherwise the first match wins: locked current server, auto login,
    * nurse med check, then proceedAfterLogin. Any exception is shown with its message.
    */
   private void continueStartup() {

      boolean autoLogin;
      boolean nurseMedCheck;
      OfflineLogoutItem commandOfflineLogout;

      try {
         if (IwMobileApp.getInstance().isOnline()) {
            app.model.CacheManager.reset();
            SecurityCache.reset();
         }

         if (!environment.checkTermsAccepted()) {

            environment.Kb();
         } else {

            nurseMedCheck = environment.loadNurseMedCheck();
            IwMobileApp.getInstance().setNurseMedCheck(nurseMedCheck);
            autoLogin = false;
            autoLogin = environment.isAutoLogin();

            if (environment.currentServer != null && environment.currentServer.isLocked()) {

               showSecondScreen();
            }
            else if (autoLogin) {

               showCheckScreen();
            }
            else if (nurseMedCheck) {

               environment.passwordField.p8("");
               environment.passwordField.o();
               commandOfflineLogout = new OfflineLogoutItem(this, "Logout");
               // The login screen itself and an OfflineLogoutItem are handed to
               // startNurseMedCheck.
               IwMobileApp.getInstance().startNurseMedCheck(environment.session, environment, commandOfflineLogout);
            } else {

               proceedAfterLogin();
            }
         }
      } catch (Exception e) {

         MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na inicializa\u00e7\u00e3o do IWMobile.\n\n" + e.getMessage());
      }
   }


   /**
    * Shared by every action item built in this class. It clears the app's session and cache, then
    * refills the fields from the selected entry: the user id, B5 given true only for unlocked
    * entries, and the stored password or an empty string when none is stored.
    */
   final void resetServerSelection() {

      ServerAddress addr;

      IwMobileApp.getInstance().clearSession();
      IwMobileApp.getInstance().clearCache();

      // redefinir o servidor selecionado
      String serverName = (String)environment.serverCombo.B7();
      // With no selection, only the password field gets an empty string.
      if (serverName != null) {
         Object serverAddress = environment.serverMap.get(serverName);
         addr = (ServerAddress) serverAddress;
         String user = addr.getUserId();

         environment.userField.p8(user);
         environment.userField.B5(!addr.isLocked());
         if (addr.getPassword() != null)
            environment.passwordField.p8((String) addr.getPassword());
         else
            environment.passwordField.p8("");
      } else {

         environment.passwordField.p8("");
      }

      environment.passwordField.o();
   }


   /**
    * System.gc() runs before each login attempt; the app's online flag alone picks which login
    * method runs.
    */
   @Override
   public void actionPerformed(events.ActionEvent ev) {

      System.gc();
      if (IwMobileApp.getInstance().isOnline()) {

         loginOnline();
      } else {

         loginOffline();
      }
   }
}
