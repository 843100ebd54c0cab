package app.admission;

import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.ServerAddress;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import java.util.ArrayList;
import java.util.Random;

/**
 * The servers list ("Servidores") that the login screen opens: one row per server kept on the
 * device. A tap on a row edits the server (ServerConfigPanel), "Copiar" adds a copy of it, "Remover"
 * removes it, and "Adicionar" opens AddServerScreen. The screens it opens come back here through
 * their back command, which reloads the list.
 */
public class ReportScreen extends StatusPanel {

   private final Random random = new Random();

   private ui.Panel listPanel;

   public ReportScreen() {

      setTitle("Servidores");

      listPanel = new ui.Panel(new layouts.BoxLayout(2));
      listPanel.setScrollableY(true);

      ui.Button addButton = new ui.Button(translate("TT_ADD_SERVER"));
      addButton.getAllStyles().setFgColor(ColorPalette.colorForestGreen);
      addButton.addActionListener(new events.ActionListener() {

         @Override
         public void actionPerformed(events.ActionEvent evt) {

            ui.Application.getInstance().callSerially(ForwardingTask2.create(ReportScreen.this, ReportScreen.this, random, null));
         }
      });

      ui.Panel footer = new ui.Panel(new layouts.FlowLayout(4));
      footer.add(addButton);

      setLayout(new layouts.BorderLayout());
      add("Center", listPanel);
      add("South", footer);

      reloadServers();
   }


   /**
    * Rebuilds the rows from the servers kept on the device, in alphabetical order of their names.
    */
   void reloadServers() {

      listPanel.removeAll();

      ArrayList<ServerAddress> servers = IwMobileApp.getInstance().getServers();
      java.util.Collections.sort(servers, new java.util.Comparator<ServerAddress>() {

         @Override
         public int compare(ServerAddress a, ServerAddress b) {

            return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
         }
      });

      if (servers.isEmpty()) {

         listPanel.add(new ui.Button2("Nenhum servidor cadastrado."));
      }

      for (ServerAddress server : servers) {

         widgets.SelectableRow row = new widgets.SelectableRow(server.getName());
         row.setTextLine2(server.getHost() + ":" + server.getPort() + " / " + server.getDatabase());
         row.setTextLine3(server.getUserId() + (server.isHttps() ? " (https)" : ""));
         row.addActionListener(ReportActionListener.create(this, server));

         ui.Button copyButton = new ui.Button("Copiar");
         copyButton.addActionListener(new events.ActionListener() {

            @Override
            public void actionPerformed(events.ActionEvent evt) {

               ui.Application.getInstance().callSerially(ForwardingTask.create(ReportScreen.this, ReportScreen.this, random, server));
            }
         });
         copyButton.setEnabled(!server.isLocked());

         ui.Button removeButton = new ui.Button("Remover");
         removeButton.addActionListener(ForwardingActionListener.create(this, server, row));

         ui.Panel buttons = new ui.Panel(new layouts.GridLayout(2, 1));
         buttons.add(copyButton);
         buttons.add(removeButton);

         ui.Panel line = new ui.Panel(new layouts.BorderLayout());
         line.add("Center", row);
         line.add("East", buttons);
         listPanel.add(line);
      }

      revalidate();
   }


   /**
    * A tap on a server row: its editor opens once the tap is handled.
    */
   void handleRequest(ServerAddress server, events.ActionEvent event) {

      ui.Application.getInstance().callSerially(ForwardingTask2.create(this, this, random, server));
   }


   /**
    * "Remover": after a confirmation the server leaves the kept list and its row the screen.
    */
   void editCacheList(ServerAddress server, widgets.SelectableRow row, events.ActionEvent event) {

      if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO,
                           "Remover o servidor " + server.getName() + " ?")) {

         return;
      }

      IwMobileApp.getInstance().removeServer(server);
      reloadServers();
   }


   /**
    * Opens the editor of a server (ServerConfigPanel), or AddServerScreen when server is null. Its
    * back command (also run by Salvar) returns to frame and reloads it.
    */
   void openServer(ui.Screen frame, Random unused, ServerAddress server) {

      ui.Screen editor = server != null ? new ServerConfigPanel(server) : new AddServerScreen();
      final events.ActionListener refresh = FrameRefreshTask.create(frame);
      editor.setBackCommand(new ui.Action(translate("TT_Back")) {

         @Override
         public void actionPerformed(events.ActionEvent evt) {

            refresh.actionPerformed(evt);
         }
      });
      editor.show();
   }


   /**
    * "Copiar": keeps a copy of the server under a new id (the time plus a random part, so that two
    * copies made in the same millisecond differ) and a new name, then reloads frame.
    */
   void duplicateServer(ui.Screen frame, Random random, ServerAddress server) {

      ServerAddress copy = new ServerAddress(System.currentTimeMillis() + 1 + random.nextInt(1000),
                                             server.getName() + " (c\u00f3pia)", server.getHost(),
                                             server.getDatabase(), server.getUserId(), server.getPort(),
                                             server.isHttps());
      ArrayList<ServerAddress> servers = IwMobileApp.getInstance().getServers();
      servers.add(copy);
      IwMobileApp.getInstance().saveServers(servers);
      refreshFrame(frame, null);
   }


   /**
    * Back to frame; a servers list reloads first.
    */
   static void refreshFrame(ui.Screen frame, events.ActionEvent event) {

      if (frame instanceof ReportScreen) {

         ((ReportScreen) frame).reloadServers();
      }
      frame.showBack();
   }
}
