/*
 * Builds and runs the login screen: the server combo with its suggestions, the user and password
 * fields, the entry button and the ServerButton panel. The server data comes from
 * IwMobileApp.getServers through reloadServers, which rebuilds serverMap, sortedServerMap and
 * serverNames; the combo's and suggestions' listeners then read serverMap to fill in the user and
 * password kept for the chosen server. New servers arrive as an encoded key that importServer
 * decodes, splits on fieldSeparator and either adds or merges over a server with the same host,
 * database and user. buildLoginToken writes the reverse form of that key, so both must keep the
 * same field order. The static currentServer answers the locked and reduced-mode questions asked
 * from other screens.
 */
package app.admission;

import api.Session2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.ServerAddress;
import app.pdf.ServerButton;
import app.pdf.StyledButton;
import com.codename1.io.Preferences;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

public class LoginScreen extends StatusPanel {

   /**
    * Shared by buildLoginToken and importServer: a token begins with familyPrefix followed by one
    * fieldSeparator, and its fields are joined by the same separator, so changing either value
    * breaks tokens already handed out.
    */
   private static String familyPrefix = "_IWFAMILY_";
   private static char fieldSeparator = '%';

   /**
    * Read by isCurrentServerLocked, isReducedMode and checkTermsAccepted; while it is null the
    * first two answer false.
    */
   static ServerAddress currentServer = null;

   private ui.Button2 logoPanel;
   private ui.Button loginButton;
   private ServerButton serverPanel;

   private ui.Button2 logoImage;

   private ui.CheckBox showPasswordCheck;

   Session2 session;

   ui.AutoCompleteTextField serverCombo;
   ui.TextField userField;
   ui.TextField passwordField;

   ui.Panel mainPanel;

   /**
    * Keyed by server name; when two servers share a name only the first in getServers order is
    * kept here, so the combo, the field fills and getServer all see that one.
    */
   HashMap serverMap;
   /**
    * Keyed by the upper-cased name plus the id in brackets, so servers with equal names stay
    * apart: a server "Base" with id 7 is stored as "BASE[7]".
    */
   private TreeMap<String, ServerAddress> sortedServerMap;

   /**
    * The key whose cached value holds the last ServerAddress; reloadServers matches it against the
    * current list by id, not by name.
    */
   private final String lastServerKey = "LastIwserverAddressLogin";

   /**
    * The model given to the server combo at construction, so the suggestions follow what
    * reloadServers puts in it.
    */
   final lists.ItemList<String> serverNames = new lists.ItemList<>();



   /**
    * The order matters: initComponents must build every field before attachMainPanel adds
    * mainPanel, and reloadServers writes into serverCombo, userField, passwordField and
    * serverPanel, so it runs only after both. The three menu commands are added only when wa() is
    * not null.
    */
   public LoginScreen(ui.Icon logo, ui.Icon logoBG, ui.Icon logoLeft, ui.Icon logoRight) {

      ui.Action serverListCommand;
      ui.Action aboutCommand;
      ui.Action offlineCommand;

      if (wa() != null) {
         ui.Button2 mainTitle = createTitleLabel();
         wa().setTitleComponent(mainTitle);
      } else {
         Bb(localize("TT_IwCare_App"));
      }

      serverListCommand = new ui.Action("Servidores") {

         @Override
         public void g(events.ActionEvent evt) {

            openServerList();
         }
      };

      aboutCommand = new ui.Action("Sobre") {

         @Override
         public void g(events.ActionEvent evt) {

            HomeScreen aboutScreen = new HomeScreen();
            aboutScreen.Ib();
         }
      };

      offlineCommand = new ui.Action("Offline") {

         @Override
         public void g(events.ActionEvent evt) {

            OfflineModeScreen offlineMode = new OfflineModeScreen();

            offlineMode.Ib();
         }
      };

      // Servidores, Sobre and Offline are offered in the toolbar's menu.
      if (wa() != null) {
         wa().addCommandToOverflowMenu(serverListCommand);
         wa().addCommandToOverflowMenu(aboutCommand);
         wa().addCommandToOverflowMenu(offlineCommand);
      }

      initComponents(logo, logoBG, logoLeft, logoRight);

      attachMainPanel();
      // A failure while reading the servers is shown in a message box and the screen still opens,
      // with whatever the fields held.
      try {
         reloadServers();
      } catch (Exception e) {

         MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
      }

      Cb(createTitleLabel());

      Ib();
   }


   /**
    * The check and the eye button in createMainLayout switch passwordField between the same two c8
    * values, 0 and 65536, the latter being the value createPasswordField starts with.
    */
   private ui.CheckBox createShowPasswordCheck() {

      ui.CheckBox listItem = new ui.CheckBox("  Exibir senha");

      styles.Style style = listItem.l1();
      style.Q0(ColorPalette.colorForestGreen);
      style.n1((byte) 2);
      style.d1(0, 4, 9, 10);

      listItem.u8(false);

      listItem.t(new events.ActionListener() {

         @Override
         public void actionPerformed(events.ActionEvent evt) {

            if (listItem.f8()) {

               passwordField.c8(0);
            } else {

               passwordField.c8(65536);
            }

            if (passwordField.J7()) {

               passwordField.s8();
               passwordField.H();
            } else {

               passwordField.Z1().h();
            }
         }
      });

      return listItem;
   }


   private ui.Button2 createAddServerButton() {

      ui.Button2 addButton = new ui.Button2("");
      Long equipmentId;
      ui.IconFactory addIcon;
      styles.Style style;
      styles.Style buttonStyle;

      style = styles.StyleFactory.j().g("Button");
      style.C0(ColorPalette.colorTeal);
      style.Q0(ColorPalette.colorTeal);

      equipmentId = null;
      try {
         // Any exception from getEquipmentId leaves equipmentId null, which picks the same icon as
         // having no registered equipment.
         equipmentId = IwMobileApp.getInstance().getEquipmentId();
      } catch(Exception e) {}
      if (equipmentId != null)
         addIcon = ui.IconFactory.m0('\uE241', style);
      else
         addIcon = ui.IconFactory.m0('\uEA20', style);

      addButton.i(addIcon);

      buttonStyle = addButton.l1();
      buttonStyle.Q0(ColorPalette.colorTeal);
      buttonStyle.S0(ui.Font.B(64, 1, 8));

      addButton.i0(new events.ActionListener() {

         @Override
         public void actionPerformed(events.ActionEvent evt) {

            Long equipmentIdItem;

            equipmentIdItem = null;
            // The id is read again at click time, so an equipment registered after the screen
            // opened blocks adding servers; an exception here also counts as no equipment.
            try {
               equipmentIdItem = IwMobileApp.getInstance().getEquipmentId();
            } catch(Exception e) {}

            // só permite adicionar servidores quando não há equipamento registrado
            if (equipmentIdItem == null) {

               openAddServerDialog();
            }
         }
      });

      return addButton;
   }


   private ui.Button2 createTitleLabel() {

      ui.Button2 label = new ui.Button2(" " + localize("TT_IwCare_App"));
      styles.Style labelStyle;
      labelStyle = label.l1();
      labelStyle.Q0(ColorPalette.colorTeal);

      // When the icon cannot be loaded the message is printed and the label is returned without
      // it.
      try {
         label.i(ui.Icon.i("/iw02-icone_app-login.png"));
      } catch (Exception e) {

         System.out.println(e.getMessage());
      }

      return label;
   }


   private ui.Button2 createBackgroundImage(ui.Icon logoBG) {
      ui.Button2 logobg;

      logobg = new ui.Button2();
      logobg.i(logoBG.b0(logoBG.H() / 2, logoBG.x() / 2));

      return logobg;
   }


   private ui.Panel createMainLayout() {

      ui.Panel mainPanel;
      ui.Component bottomPanel;
      ui.Component topPanel;
      ui.Component userPanel;
      ui.Component passwordPanel;
      ui.Component keysButton;

      ui.Button2 showPassword;
      ui.IconFactory showPasswordIcon;

      // The main column stacks, in order, the logo, the server row with the add-server button, the
      // user row, the password row with the eye button, and the entry and server buttons.
      topPanel = layouts.BorderLayout.n(serverCombo, null, logoPanel);
      logoPanel.l1().n1((byte) 2);
      logoPanel.l1().d1(0, 0, 2, 0);

      topPanel.l1().n1((byte) 2);
      topPanel.l1().d1(0, 0, 1, 4);

      styles.Style style = styles.StyleFactory.j().g("Button");
      style.C0(ColorPalette.colorTeal);
      style.Q0(ColorPalette.colorTeal);
      showPasswordIcon = ui.IconFactory.m0('\uE7FD', style);

      keysButton = new ui.Button2(showPasswordIcon);
      keysButton.l1().n1((byte) 2);
      keysButton.l1().d1(0, 0, 2, 0);

      userPanel = layouts.BorderLayout.n(userField, null, keysButton);
      userPanel.l1().n1((byte) 2);
      userPanel.l1().d1(0, 0, 1, 4);

      styles.Style showPasswordStyle = styles.StyleFactory.j().g("Button");
      showPasswordStyle.C0(ColorPalette.colorTeal);
      showPasswordStyle.Q0(ColorPalette.colorTeal);
      showPasswordIcon = ui.IconFactory.m0('\uE8F5', showPasswordStyle);
      showPassword = new ui.Button2(showPasswordIcon);
      showPassword.l1().n1((byte) 2);
      showPassword.l1().d1(0, 0, 2, 0);

      showPassword.i0(new events.ActionListener() {

         @Override
         public void actionPerformed(events.ActionEvent evt) {

            // The eye button sets the hidden check's v8 to the negation of its f8 and then
            // branches on f8, so the check and the icon stay in step whichever of the two is used.
            showPasswordCheck.v8(!showPasswordCheck.f8());

            ui.IconFactory buttonIcon;
            if (showPasswordCheck.f8()) {

               buttonIcon = ui.IconFactory.m0('\uE8F4', showPasswordStyle);

               passwordField.c8(0);
            } else {

               buttonIcon = ui.IconFactory.m0('\uE8F5', showPasswordStyle);

               passwordField.c8(65536);
            }

            showPassword.i(buttonIcon);

            if (passwordField.J7()) {

               passwordField.s8();
               passwordField.H();
            } else {

               passwordField.Z1().h();
            }
         }
      });

      passwordPanel = layouts.BorderLayout.n(passwordField, null, showPassword);
      passwordPanel.l1().n1((byte) 2);
      passwordPanel.l1().d1(0, 0, 1, 4);

      passwordPanel.l1().G1((byte) 2);
      passwordPanel.l1().w1(0, 0, 0, 0);

      bottomPanel = layouts.BoxLayout.o(loginButton, serverPanel);

      bottomPanel.l1().m1(40);
      // The bottom block's two side values are each 15% of the Y() value of ui.Application.f0(),
      // read once while the layout is built.
      bottomPanel.l1().h1(ui.Application.f0().Y() * 0.15f);
      bottomPanel.l1().j1(ui.Application.f0().Y() * 0.15f);

      ui.Panel logoThing = new ui.Panel(layouts.BoxLayout.s());
      logoThing.d7(logoImage);
      logoThing.l1().n1((byte) 2);
      logoThing.l1().d1(1, 1, 0, 0);

      mainPanel = layouts.BoxLayout.n(logoThing, topPanel, userPanel, passwordPanel, bottomPanel);

      // prepareLogin runs during the layout build, inside initComponents, before attachMainPanel
      // and reloadServers.
      IwMobileApp.getInstance().prepareLogin();

      return mainPanel;
   }


   private ui.TextField createPasswordField() {

      ui.TextField textField = new ui.TextField();
      textField.c8(65536);
      styles.Style i = textField.l1();
      ui.Stroke bd = new ui.Stroke(2.0F, 2, 0, 1.0f);
      i.K0(styles.RoundRectBorder.J0()
              .W0(0).X0(10)
              .V0(bd));
      i.G1((byte) 2);
      i.w1(3, 3, 1, 1);
      i.S0(ui.Font.B(64, 1, 0));
      i.C0(ColorPalette.colorSteelBlue);
      i.Q0(ColorPalette.colorTeal);
      i.I0(30);

      textField.j8("Senha");

      styles.Style labelStyle;
      labelStyle = textField.t7().l1();
      labelStyle.G1((byte) 2);
      labelStyle.w1(1, 1, 1, 1);
      labelStyle.S0(ui.Font.B(64, 0, 0));

      return textField;
   }


   private ui.AutoCompleteTextField createServerField() {

      ui.AutoCompleteTextField serverCombo = new ui.AutoCompleteTextField(serverNames) {
         @Override
         protected boolean filter(String text) {
            // Answers true for any non-empty text and false for empty text, whatever the text is.
            return text.length() != 0;
         }
      };

      styles.Style style;

      serverCombo.setCompletionRenderer(createServerSuggestions());
      serverCombo.setMinimumElementsShownInPopup(1);

      style = serverCombo.l1();
      style.G1((byte) 2);
      style.w1(3, 3, 1, 1);
      ui.Stroke bd = new ui.Stroke(2.0F, 2, 0, 1.0f);
      style.K0(styles.RoundRectBorder.J0()
              .W0(0).X0(10)
              .V0(bd));
      style.C0(ColorPalette.colorSteelBlue);
      style.Q0(ColorPalette.colorTeal);
      style.I0(30);
      style.S0(ui.Font.B(64, 1, 0));

      serverCombo.f8(false);
      // ao selecionar um servidor, preenche usuário e senha
      serverCombo.t(evt -> {

         // Fills the fields only when the name is a key of serverMap; an unknown name leaves user
         // and password as they were, and userField's B5 gets the negation of isLocked.
         String serverName = serverCombo.B7();
         if (serverName != null && serverMap.get(serverName) != null) {

            ServerAddress serverAddress = (ServerAddress) serverMap.get(serverName);
            userField.p8(serverAddress.getUserId());
            userField.B5(!serverAddress.isLocked());
            if (serverAddress.getPassword() != null)
               passwordField.p8(serverAddress.getPassword());
            else
               passwordField.p8("");
         }
      });
      serverCombo.j8("Servidor");

      styles.Style labelStyle;
      labelStyle = serverCombo.t7().l1();
      labelStyle.G1((byte) 2);
      labelStyle.w1(1, 1, 1, 1);
      labelStyle.S0(ui.Font.B(64, 0, 0));

      return serverCombo;
   }


   private ui.TextField createUserField() {

      ui.TextField textField = new ui.TextField();
      styles.Style i = textField.l1();
      ui.Stroke bd = new ui.Stroke(2.0F, 2, 0, 1.0f);
      i.K0(styles.RoundRectBorder.J0()
              .W0(0).X0(10)
              .V0(bd));
      i.G1((byte) 2);
      i.w1(3, 3, 1, 1);
      i.S0(ui.Font.B(64, 1, 0));
      i.C0(ColorPalette.colorSteelBlue);
      i.Q0(ColorPalette.colorTeal);
      i.I0(30);

      textField.j8("Usu\u00e1rio");

      styles.Style labelStyle;
      labelStyle = textField.t7().l1();
      labelStyle.G1((byte) 2);
      labelStyle.w1(1, 1, 1, 1);
      labelStyle.S0(ui.Font.B(64, 0, 0));

      return textField;
   }


   /**
    * Offline the method answers false without asking the profile; an exception shows its message,
    * and because the finally block returns autoLogin the result is then false.
    */
   boolean isAutoLogin() {

      boolean autoLogin = false;

      try {
         if (IwMobileApp.getInstance().isOnline()) {

            autoLogin = IwMobileApp.getInstance().getRestClient().getUserProfile().isAutoLogin();
            return autoLogin;
         }
      } catch (Exception e) {

         MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
         return false;
      } finally {

         return autoLogin;
      }
   }


   boolean loadNurseMedCheck() {

      boolean nurseMedCheck = false;

      try {
         if (IwMobileApp.getInstance().isOnline()) {

            nurseMedCheck = IwMobileApp.getInstance().getRestClient().getUserProfile().isNurseMedCheck();
            // The flag is kept per server, profile and user: server "Base", profile "P1" and user
            // "u1" give the key "NurseMedCheck|Base|P1|u1", and the offline branch reads that same
            // key with false as default.
            Preferences.set("NurseMedCheck|" + IwMobileApp.getInstance().getRestClient().getConfig().getServerName() + "|" + IwMobileApp.getInstance().getRestClient().getConfig().getProfile() + "|" + IwMobileApp.getInstance().getRestClient().getConfig().getUserId(), nurseMedCheck);
            return nurseMedCheck;
         } else {

            nurseMedCheck = Preferences.get("NurseMedCheck|" + IwMobileApp.getInstance().getRestClient().getConfig().getServerName() + "|" + IwMobileApp.getInstance().getRestClient().getConfig().getProfile() + "|" + IwMobileApp.getInstance().getRestClient().getConfig().getUserId(), false);
            return nurseMedCheck;
         }
      } catch (Exception e) {

         e.printStackTrace();
         return nurseMedCheck;
      } finally {

         return nurseMedCheck;
      }
   }


   private lists.ListCellRenderer createServerSuggestions() {

      lists.DefaultListCellRenderer panelSuggestion = new lists.DefaultListCellRenderer<>(false);
      styles.Style style = panelSuggestion.l1();
      style.G1((byte) 2);
      style.w1(1, 1, 1, 1);
      ui.Stroke bd = new ui.Stroke(2.0F, 2, 0, 1.0f);
      style.K0(styles.RoundRectBorder.J0()
          .W0(0).X0(10)
          .V0(bd));
      style.C0(ColorPalette.colorSteelBlue);
      style.Q0(ColorPalette.colorTeal);
      style.I0(30);
      style.S0(ui.Font.B(64, 1, 0));

      // ao escolher uma sugestão, preenche o usuário do servidor
      panelSuggestion.j0(evt -> {

         // Only the user is filled here, not the password; the name is looked up in serverMap
         // directly.
         String serverName = panelSuggestion.g7();
         if (serverName != null) {

            String user = ((ServerAddress) serverMap.get(serverName)).getUserId();
            userField.p8(user);
         }
      });

      return panelSuggestion;
   }


   public static ServerAddress getCurrentServer() {

      return currentServer;
   }


   /**
    * Resets session to Session2(-1L, "") on every call. The terms panel is shown only when all
    * four hold: online, current server not locked, terms text present and a terms status of 0; any
    * other case answers true.
    */
   boolean checkTermsAccepted() throws Exception {

      boolean accepted = true;

      session = new Session2(-1L, "");
      if (IwMobileApp.getInstance().isOnline() && !currentServer.isLocked() && IwMobileApp.getInstance().getTermsText(session) != null &&
          IwMobileApp.getInstance().getRestClient().getUserProfile().getPermissions().getTermsStatus() == 0) {

         TemplateAgreementPanel panel = new TemplateAgreementPanel(session, "Termo de ci\u00eancia de utiliza\u00e7\u00e3o", IwMobileApp.getInstance().getTermsText(session),
                                                                   ui.Application.f0().Q().B1(), ui.Application.f0().Q().D2());
         panel.Ib();

         // Only a panel state of 1 counts as accepted; any other state answers false.
         if (panel.getState() == 1) {

            accepted = true;
         } else {

            accepted = false;
         }
      }

      return accepted;
   }


   private void attachMainPanel() {

      ui.Panel contentPane;

      // mainPanel must already exist, which initComponents ensures, before it is placed in the
      // centre of the content pane.
      contentPane = Y9();
      contentPane.V8(new layouts.BorderLayout());
      contentPane.b9(false);

      mainPanel.b9(true);
      contentPane.j7("Center", mainPanel);
   }


   /**
    * The reduced layout (no settings) is used while logged in to a locked (family) server.
    */
   public static boolean isReducedMode() {

      return isCurrentServerLocked();
   }


   /**
    * What choosing a server in the combo does (ComponentActionListener2): the user and password
    * kept for that server are filled in.
    */
   void serverChosen(ui.Component combo, events.ActionEvent evt) {

      String serverName = serverCombo.B7();
      if (serverName != null && serverMap.get(serverName) != null) {

         ServerAddress serverAddress = (ServerAddress) serverMap.get(serverName);
         userField.p8(serverAddress.getUserId());
         userField.B5(!serverAddress.isLocked());
         passwordField.p8(serverAddress.getPassword() != null ? serverAddress.getPassword() : "");
      }
   }


   /**
    * What choosing a suggested server does (ContextActionListener): its user is filled in.
    */
   void suggestionChosen(ui.Component suggestions, events.ActionEvent evt) {

      String serverName = ((lists.DefaultListCellRenderer) suggestions).g7();
      if (serverName != null && serverMap.get(serverName) != null) {

         userField.p8(((ServerAddress) serverMap.get(serverName)).getUserId());
      }
   }


   public static boolean isCurrentServerLocked() {

      // With no current server the answer is false, so isReducedMode is false before any login.
      if (currentServer == null) {

         return false;
      } else {

         return currentServer.isLocked();
      }
   }


   /**
    * mainPanel is built last because createMainLayout places every other component; the logo icon
    * goes to createBackgroundImage, while logoBG and logoLeft go to the ServerButton.
    */
   private void initComponents(ui.Icon logo, ui.Icon logoBG, ui.Icon logoLeft, ui.Icon logoRight) {

      serverPanel = createServerPanel(logoBG, logoLeft);
      serverCombo = createServerField();
      userField = createUserField();
      passwordField = createPasswordField();
      showPasswordCheck = createShowPasswordCheck();
      loginButton = createLoginButton(logoRight);
      logoPanel = createAddServerButton();
      logoImage = createBackgroundImage(logo);
      mainPanel = createMainLayout();
   }


   private boolean importServer(String key) {

      String serverName;
      String serverHost;
      String serverDatabase;
      String serverHttps;
      String serverUserId;
      ArrayList<String> serverAttributes;
      StringTokenizer st;
      HashMap<String, ServerAddress> serversInDB;
      Iterator<Map.Entry<String, ServerAddress>> iter;
      Map.Entry<String, ServerAddress> entry;
      String key2;
      ServerAddress serverAddress2;
      ServerAddress listedServer;
      String serverName2;
      String serverHost2;
      String serverDatabase2;
      String serverUserId2;
      boolean sameServerName;
      boolean sameServerId;
      boolean imported;
      int suffix;
      ArrayList<String> newServerAttributes;
      boolean familyServer;
      String distributionName;

      sameServerName = false;
      sameServerId = false;
      imported = false;
      try {

         // A null or blank key is refused with the invalid-login message before any decoding.
         if (key == null || key.trim().length() == 0) {

            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Informa\u00e7\u00e3o de login inv\u00e1lida.");
            return false;
         }
         distributionName = IwMobileApp.getInstance().decodeServerKey(key);
         familyServer = distributionName.startsWith(familyPrefix);

         // A family key keeps only what follows the first separator after the prefix:
         // "_IWFAMILY_%Base%h1%80%d1%u1%1%" leaves "Base%h1%80%d1%u1%1%", and familyServer stays
         // true for addServer or updateServer.
         if (familyServer)
            distributionName = distributionName.substring(distributionName.indexOf(fieldSeparator)+1);
         // StringTokenizer drops empty fields, so in the example above the empty password yields
         // six tokens, not seven; fields are also trimmed.
         st = new StringTokenizer(distributionName, String.valueOf(fieldSeparator), false);
         serverAttributes = new ArrayList<>();
         while (st.hasMoreTokens()) {

            serverAttributes.add(st.nextToken().trim());
         }
         // Six to eight fields are accepted; by buildLoginToken's layout they are name, host,
         // port, database, user, https flag and password, and positions 0 to 5 are read below.
         if (serverAttributes.size() < 6 || serverAttributes.size() > 8) {

            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Informa\u00e7\u00e3o de login inv\u00e1lida.");
            return false;
         }

         // With no servers known there is nothing to compare, so the key is always added as a new
         // server.
         serversInDB = serverMap;
         if (serversInDB == null || serversInDB.isEmpty()) {

            sameServerName = false;
            sameServerId = false;
            serverAddress2 = null;
         } else {

            serverName = serverAttributes.get(0);
            serverHost = serverAttributes.get(1);
            serverDatabase = serverAttributes.get(3);
            serverUserId = serverAttributes.get(4);

            // verifica se existem servidores iguais
            serverAddress2 = null;
            iter = serversInDB.entrySet().iterator();
            while (iter.hasNext()) {

               entry = iter.next();
               key2 = entry.getKey();
               listedServer = entry.getValue();
               serverName2 = listedServer.getName();
               serverHost2 = listedServer.getHost();
               serverDatabase2 = listedServer.getDatabase();
               serverUserId2 = listedServer.getUserId();

               // A server is the same when host, database and user all match; if several match,
               // the last one met in the map is the one offered for overwrite.
               if (serverHost.equals(serverHost2) && serverDatabase.equals(serverDatabase2) &&
                   serverUserId.equals(serverUserId2)) {

                  serverAddress2 = listedServer;
                  sameServerId = true;
               }
               // The name test is separate: a different server with the same name is added under a
               // numbered name rather than merged.
               if (serverName.equals(serverName2)) {

                  sameServerName = true;
               }
            }
         }

         // A matching server wins over a matching name: the user is asked to overwrite, and
         // answering no ends the import with false.
         if (sameServerId) {

            if (!MessageBox.show(MessageType.ERROR, DialogOptions.YES_NO,
                                   "Servidor j\u00e1 cadastrado." +
                                   "\nDeseja sobrepor as informa\u00e7\u00f5es ?" +
                                   "\n\nNome: " + serverAddress2.getName() +
                                   "\nHost: " + serverAddress2.getHost() +
                                   "\nBanco: " + serverAddress2.getDatabase() +
                                   "\nUsu\u00e1rio: " + serverAddress2.getUserId())) {

               return false;
            }

            IwMobileApp.getInstance().updateServer(serverAddress2, serverAttributes, familyServer);
         } else {

            newServerAttributes = new ArrayList<>();
            newServerAttributes.add(serverAttributes.get(0));
            //  verifica o nome do servidor
            if (sameServerName) {

               // Finds the first free numbered name: with "Base" and "Base (1)" already in a map
               // of two, suffix 1 is taken and suffix 2 is free, giving "Base (2)"; with only
               // "Base", suffix 1 is used.
               suffix = 0;
               for (int s = 0; s < serversInDB.size(); s++) {

                  ++suffix;
                  if (!serversInDB.containsKey(serverAttributes.get(0) + " (" + suffix + ")")) {

                     break;
                  }
               }

               newServerAttributes.set(0, serverAttributes.get(0) + " (" + suffix + ")");
            }

            // Every field after the name is copied unchanged, so a seven- or eight-field key keeps
            // its extra fields for addServer.
            for (int s = 1; s < serverAttributes.size(); s++) {

               newServerAttributes.add(serverAttributes.get(s));
            }

            ArrayList<String> sa = new ArrayList<>();
            for (int s = 0; s < newServerAttributes.size(); s++) {

               sa.add(newServerAttributes.get(s));
            }

            // An https flag of "0" is shown as Não and any other value as Sim; the flag itself is
            // passed to addServer as read.
            serverHttps = sa.get(5).equals("0") ? "N\u00e3o" : "Sim";
            if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.OK_CANCEL,
                                   "Deseja adicionar servidor com as seguintes configura\u00e7\u00f5es abaixo ?" +
                                           "\nNome: " + sa.get(0) +
                                           "\nHost: " + sa.get(1) +
                                           "\nPorta: " + sa.get(2) +
                                           "\nBanco: " + sa.get(3) +
                                           "\nUsu\u00e1rio: " + sa.get(4) +
                                           "\nHttps: " + serverHttps)) {

               return false;
            }

            IwMobileApp.getInstance().addServer(sa, familyServer);
         }

         // Reached only after addServer or updateServer returns; any exception shows its message,
         // leaves imported false and the finally block returns that.
         imported = true;
      } catch (Exception e) {

         MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
      } finally {

         return imported;
      }

   }


   private void openServerList() {

      ReportScreen serverListScreen;
      ui.Action commandBack;

      serverListScreen = new ReportScreen();
      commandBack = new ui.Action(localize("TT_Back")) {

         @Override
         public void g(events.ActionEvent evt) {

            // After closing the list the servers are read again, so additions or removals made
            // there appear in the combo.
            serverListScreen.C6(false);
            LoginScreen.this.Kb();

            // reload servers
            LoginScreen.this.reloadServers();
         }
      };

      serverListScreen.kb(commandBack);

      serverListScreen.Ib();
   }


   private ui.Button createLoginButton(ui.Icon icon1) {

      StyledButton button;
      styles.Style i;

      button = new StyledButton();
      button.J7("Entrar");

      i = button.l1();

      i.K0(styles.RoundRectBorder.J0()
              .W0(0).X0(10)
              .V0(null));
      i.C0(ColorPalette.colorTeal);
      i.Q0(graphics.Colors.white);
      i.I0(200);
      i.G1((byte) 2);
      i.w1(2, 2, 4, 4);
      i.n1((byte) 2);
      i.d1(1, 2, 1, 1);
      i.S0(ui.Font.B(64, 1, 0));

      // The entry itself is carried out by LoginHandler, which is given this screen.
      button.t(new LoginHandler(this));

      return button;
   }


   private ServerButton createServerPanel(ui.Icon icon1, ui.Icon icon2) {

      ServerButton button;
      styles.Style i;

      button = new ServerButton(icon1, icon2);
      button.setLoginScreen(this);

      i = button.l1();

      i.K0(styles.RoundRectBorder.J0()
              .W0(0).X0(10)
              .V0(null));
      i.C0(ColorPalette.colorSteelBlue);
      i.Q0(Colors.white);
      i.I0(255);
      i.G1((byte) 2);
      i.w1(2, 2, 4, 4);
      i.n1((byte) 2);
      i.d1(1, 1, 1, 1);
      i.S0(ui.Font.B(64, 1, 0));

      return button;
   }


   /**
    * Every Kb on this screen, including the one in openServerList's back action, also refreshes
    * serverPanel.
    */
   @Override
   public void Kb() {

      super.Kb();

      serverPanel.refresh();
   }


   public String buildLoginToken() {

      ServerAddress serverAddress;
      StringBuffer distributionBuffer;
      String distributionKey;
      String distributionName;

      serverAddress = (ServerAddress) serverMap.get(serverCombo.B7());
      distributionBuffer = new StringBuffer();
      // The token always carries the family prefix and seven fields, in the order importServer
      // reads them, with an empty password when none is kept; the selected name must be in
      // serverMap, since its fields are read without a null test.
      distributionBuffer.append(familyPrefix);
      distributionBuffer.append(fieldSeparator);
      distributionBuffer.append(serverAddress.getName());
      distributionBuffer.append(fieldSeparator);
      distributionBuffer.append(serverAddress.getHost());
      distributionBuffer.append(fieldSeparator);
      distributionBuffer.append(serverAddress.getPort());
      distributionBuffer.append(fieldSeparator);
      distributionBuffer.append(serverAddress.getDatabase());
      distributionBuffer.append(fieldSeparator);
      distributionBuffer.append(serverAddress.getUserId());
      distributionBuffer.append(fieldSeparator);
      distributionBuffer.append(serverAddress.isHttps() ? "1" : "0");
      distributionBuffer.append(fieldSeparator);
      distributionBuffer.append(serverAddress.getPassword() != null ? serverAddress.getPassword() : "");

      distributionName= distributionBuffer.toString();
      distributionKey = IwMobileApp.getInstance().encodeServerKey(distributionName);

      return distributionKey;
   }


   public ServerAddress getServer(String serverName) {

      ServerAddress server;

      // Answers null for a name that is not a key of serverMap.
      server = (ServerAddress) serverMap.get(serverName);

      return server;
   }


   public String getSelectedServerName() {

      return serverCombo.B7();
   }


   public void openAddServerDialog() {

      AddServerByKeyDialog dialog;
      boolean serverImported;
      String serverKey;

      dialog = new AddServerByKeyDialog();
      dialog.Ib();
      if (dialog.getResult() == 1) {

         // E9 is called on the dialog before its key is read, and only for a result of 1.
         dialog.E9();
         serverKey = dialog.getKey();
         serverImported = importServer(serverKey);
         // The servers are read again whether or not the import succeeded; the success message
         // appears only when importServer answered true.
         reloadServers();

         if (serverImported)
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Servidor cadastrado com sucesso.");
      }
   }


   public String getSelectedUser() {

      return userField.B7();
   }


   @Override
   protected void Sa() {

      // The reload happens only when IwMobileApp reports a changed list, and the flag is reset
      // right after so the next Sa does not reload again.
      if (IwMobileApp.getInstance().isServerListChanged()) {
         reloadServers();
         IwMobileApp.getInstance().setServerListChanged(false);
      }
   }


   public boolean isSelectedServerLocked() {

      ServerAddress selectedAddress;

      // An empty or unknown name in the combo counts as not locked.
      selectedAddress = (ServerAddress) serverMap.get(serverCombo.B7());
      if (selectedAddress == null) {

         return false;
      } else {

         return selectedAddress.isLocked();
      }
   }


   public void reloadServers() {

      storage.LocalCache localCache;
      ArrayList<ServerAddress> serverList;
      ArrayList<String> serverNameList;
      ServerAddress serverAddress;
      String lastServerName;
      ServerAddress lastServerAddress;
      Object lastServer;
      String sortedKey;

      localCache = storage.LocalCache.h();

      // Both maps are rebuilt from scratch on every call, so servers removed from the list
      // disappear from the combo and from the field fills.
      serverNames.o();
      serverMap = new HashMap<>();
      serverList = IwMobileApp.getInstance().getServers();

      // preenche o mapa e a lista de servidores encontrados, fazendo uma cópia ordenada
      sortedServerMap = new TreeMap<>();
      serverNameList = new ArrayList<>();
      for (ServerAddress server : serverList) {

         sortedKey = server.getName() + "[" + server.getId() + "]";
         sortedServerMap.put(sortedKey.toUpperCase(), server);
         serverNameList.add((String) server.getName());
         if (!serverMap.containsKey(server.getName()))
            serverMap.put((String) server.getName(), server);
      }

      // atualiza combo de servidores em ordem alfabética
      for (String name : new TreeSet<String>(serverMap.keySet())) {

         // Names are added in TreeSet order, which is case-sensitive: "Zeta" comes before "alfa".
         serverNames.c(name);
      }

      // busca ultimo servidor
      lastServerAddress = null;
      // A non-null value is cast to ServerAddress and matched against the fresh list by id, so a
      // renamed server is still chosen under its new name.
      lastServer = localCache.k(lastServerKey);
      if (lastServer != null)
         lastServerAddress = (ServerAddress) lastServer;
      if (lastServerAddress != null) {

         for (ServerAddress server : serverList) {

            if (server.getId() == lastServerAddress.getId()) {

               lastServerName = (String) server.getName();
               serverCombo.p8(lastServerName);
               break;
            }
         }
      }

      // When no last server matched, or the combo holds only blanks, the first server in
      // getServers order is chosen, not the first alphabetically.
      if (serverList.size() > 0 &&
          (serverCombo.B7() == null ||
           (serverCombo.B7() != null && serverCombo.B7().trim().length() == 0))) {
         lastServerName = (String) serverList.get(0).getName();
         serverCombo.p8(lastServerName);
      }

      // preenche usuário e senha do servidor selecionado
      if (serverCombo.B7() != null && serverCombo.B7().trim().length() > 0) {
         // The name in the combo may no longer exist after a reload; then the combo, user and
         // password are all cleared rather than left with stale values.
         if (serverMap.containsKey(serverCombo.B7())) {
            serverAddress = (ServerAddress) serverMap.get(serverCombo.B7());
            userField.p8(serverAddress.getUserId());
            userField.B5(!serverAddress.isLocked());
            if (serverAddress.getPassword() != null)
               passwordField.p8((String) serverAddress.getPassword());
            else
               passwordField.p8("");
         } else {
            serverCombo.p8("");
            userField.p8("");
            passwordField.p8("");
         }
      }

      // atualiza botão Servidores
      serverPanel.refresh();
   }


   /**
    * Writes into the field only; nothing is stored for the selected server.
    */
   public void setPasswordText(String password) {

      passwordField.p8(password);
   }
}
