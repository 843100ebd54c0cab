// The family portal's jobs, each reached the way the program reaches it (a locked server entry, its info
// screen, the menu's buttons from the stand-in's configuration) and run against the stand-in.
package app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

/**
 * Every test logs in anew through FamilyRun on a fresh server, so the tables it asserts on start
 * from the shipped data and no test depends on another's order. A test that needs other data
 * passes a change that is applied to the store before the login.
 */
public class FamilyPortalTest {

    @Test
    public void lockedEntryOpensThePatientsInfoAndTheConfiguredMenu() {
        FamilyRun.loginFamily();
        FamilyRun.awaitShowing(FamilyInfoScreen.class, "Nome: Lúcia Ferreira");
        assertTrue(Ui.shows("Responsável: Marcos Ferreira"));
        assertTrue(Ui.shows("Rua Harmonia, 310 casa 2 Vila Madalena"));
        // The login itself records the access on admission 5401 in FAMILYLASTLOGINDATE.
        assertNotNull("the access is recorded", FamilyRun.rows("CAPADMISSION", "ID", 5401L).get(0).get("FAMILYLASTLOGINDATE"));
        // "Entrar" on the info screen leads on to the portal's menu.
        Ui.click("Entrar");
        Ui.awaitScreen(FamilyMenu.class);
        // Each configured button is awaited in turn, so the test fails if any of them is missing
        // once Ui.await gives up.
        for (String button : new String[] {"Ligar - Emergência", "Registros / Solicitações", "Faturas", "Exames", "Canal Educativo"}) {
            Ui.awaitText(button);
        }
    }

    @Test
    public void familySendsARequestThatTheListThenShows() {
        FamilyRun.menu();
        Ui.click("Registros / Solicitações");
        // The list opens with an existing request already on show before a new one is registered.
        FamilyRun.awaitShowing(FamilyListScreen.class, "Falta de gaze para o curativo de amanhã.");
        FamilyRun.tap("Registrar");
        Ui.awaitScreen(FamilyPanel.class);
        FamilyRun.pick("Assunto", "Receita médica");
        // The description is the form's first text field.
        Ui.type(0, "Preciso da receita nova de metformina.");
        FamilyRun.tap("Enviar");
        // Answering the confirmation returns to the list, which must then show the new request.
        assertTrue(FamilyRun.answerMessage().contains("Sua mensagem foi enviada"));
        FamilyRun.awaitShowing(FamilyListScreen.class, "Preciso da receita nova de metformina.");
        // The request is found by its classification, 5313, the subject picked above, as the
        // history check below confirms.
        List<Map<String, Object>> sent = FamilyRun.rows("CAPEXCEPTION", "IDFAMILYCLASSIF", 5313L);
        assertEquals(1, sent.size());
        assertEquals(5401L, ((Number) sent.get(0).get("IDADMISSION")).longValue());
        // FAMILY 1 marks a request sent from the portal, against 0 for one registered by the
        // staff.
        assertEquals(1, ((Number) sent.get(0).get("FAMILY")).intValue());
        // the history names the request's subject as its classification
        String history = (String) FamilyRun.rows("GLBHISTORY", "ID", sent.get(0).get("ID")).get(0).get("Description");
        assertTrue(history, history.contains("Classificação : Receita médica"));
        // Sending also stores a team notification, looked up by its message ID.
        assertFalse("the team is notified", FamilyRun.rows("IFRMSGNOTIFICATION", "IDMessage", 6964L).isEmpty());
    }

    @Test
    public void invoicesOpenTheInvoiceReportAndThePaymentInstructions() throws java.io.IOException {
        // Reports left by earlier tests are deleted first, so the file awaited below can only be
        // the one this test downloads.
        FamilyRun.deleteStoredFiles("IwReport_5421_");
        FamilyRun.menu();
        Ui.click("Faturas");
        FamilyRun.awaitShowing(InvoiceListPage.class, "ID Doc. Receber: 54501");
        assertTrue(Ui.shows("ID Doc. Receber: 54503"));
        // The default list leaves out settled documents; 54502 appears only through the
        // substitution list in aSettledDocumentCannotBePaidAgain.
        assertFalse("settled documents are not listed by default", Ui.shows("ID Doc. Receber: 54502"));
        FamilyRun.tapContaining("ID Doc. Receber: 54501");
        FamilyRun.tap("Ver Fatura");
        Ui.awaitText("Nota Fiscal");
        FamilyRun.tap("Fatura");
        // The report counts as opened once its file shows up in the app's file store.
        Ui.await("the invoice report", () -> FamilyRun.storedFile("IwReport_5421_54120") != null);
        FamilyRun.tap("Voltar para LISTA DE FATURAS");
        Ui.awaitScreen(InvoiceListPage.class);
        FamilyRun.tap("Pagamento");
        FamilyRun.awaitShowing(InvoiceDetailScreen.class, "Pague com o QR code no aplicativo do banco");
        FamilyRun.tap("Pagamento");
        Ui.awaitText("Ver QRCODE");
        // the browser gets the QR code image of the bill (5494) from the server the family logged in to
        String qrCode = FamilyRun.opened(() -> FamilyRun.tap("Ver QRCODE"));
        // The address is built from the running server's port, which changes with each fresh
        // server.
        assertEquals("http://127.0.0.1:" + FamilyRun.server().port() + "/IwRestAPI/ws/medicalRecord/getImage/5494", qrCode);
        // Fetching the address proves that the server really serves the image and returns HTTP
        // 200.
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(qrCode).openConnection()).getResponseCode());
        FamilyRun.tap("Copiar QRCode");
        FamilyRun.answerMessage();
        // The clipboard is read through Ui.read so that it is taken while the copy's message is
        // answered.
        assertEquals("00020126580014BR.GOV.BCB.PIX0136nexocare@pagamentos.com.br520400005303986540592050",
                Ui.read(() -> com.codename1.ui.Display.getInstance().getPasteDataFromClipboard()));
        // this computer has no share sheet: the code is shown with a word on it, and the payment screen comes back
        FamilyRun.tap("Compartilhar");
        // The message shown instead of the share sheet must carry the same code that was copied.
        assertTrue(FamilyRun.answerMessage().contains("nexocare@pagamentos.com.br520400005303986540592050"));
        FamilyRun.awaitShowing(PaymentMethodScreen.class, "Ver QRCODE");
    }

    @Test
    public void withoutTheFinancialModuleInvoicesAreTheAdmissionsBills() {
        // The change sets FIN_IW_FOC_ACTIVE to 0 before the login. "Faturas" then lists the
        // admission's bills by "Nº Fatura", and no "Pagamento" button is offered.
        FamilyRun.menu(store -> FamilyRun.param(store, "FIN_IW_FOC_ACTIVE", "0"));
        Ui.click("Faturas");
        FamilyRun.awaitShowing(InvoiceListPage.class, "Nº Fatura: 5411");
        assertTrue(Ui.shows("Nº Fatura: 5412"));
        assertFalse("no payment screen without the financial module", Ui.shows("Pagamento"));
    }

    @Test
    public void deliveryProtocolsListAndOpenTheDeliveryReceipt() {
        // Old receipts are deleted so the awaited file is this test's download.
        FamilyRun.deleteStoredFiles("MATMED_PROTOCOL_ATT");
        FamilyRun.menu();
        Ui.click("Protocolos de Entrega");
        FamilyRun.awaitShowing(ProtocolPanel.class, "ID Protocolo Entrega: 54601");
        assertTrue(Ui.shows("Recebedor: Marcos Ferreira"));
        FamilyRun.tapContaining("ID Protocolo Entrega: 54601");
        FamilyRun.tap("Comprovante");
        Ui.await("the receipt", () -> FamilyRun.storedFile("MATMED_PROTOCOL_ATT_5495") != null);
        // After the download the protocol list is shown again.
        Ui.awaitScreen(ProtocolPanel.class);
    }

    @Test
    public void phoneListsShowTheBranchAndEmergencyNumbersAndDialThem() {
        FamilyRun.menu();
        Ui.click("Telefones");
        FamilyRun.awaitShowing(TelephoneListScreen.class, "(11) 3333-5555");
        assertTrue(Ui.shows("Enfermagem"));
        // FamilyRun.dialed catches the "dialing to N" line, so the number reaches the platform
        // without its spaces, brackets and dash, as the shown "(11) 3333-5555" becomes
        // "1133335555".
        assertEquals("1133335555", FamilyRun.dialed(() -> FamilyRun.tapContaining("(11) 3333-5555")));
        // "Menu" goes back to the portal's menu, where the emergency list starts.
        FamilyRun.tap("Menu");
        Ui.click("Ligar - Emergência");
        FamilyRun.awaitShowing(PhoneListForm.class, "Plantão NexoCare");
        assertTrue(Ui.shows("SAMU"));
        assertTrue(Ui.shows("(11) 98888-7777"));
        assertEquals("192", FamilyRun.dialed(() -> FamilyRun.tapContaining("192")));
    }

    @Test
    public void testsListTheContractsSamplesAndTheirResultFiles() {
        FamilyRun.deleteStoredFiles("Iw_Anexo_5494");
        FamilyRun.menu();
        Ui.click("Exames");
        FamilyRun.awaitShowing(app.attachment.AttachmentListScreen.class, "Hemograma completo");
        FamilyRun.tapContaining("Glicemia de jejum");
        FamilyRun.awaitShowing(app.attachment.SampleAttachmentPanel.class, "glicemia.png");
        // The family sees the sample's files but gets no "Novo" button to add one.
        assertFalse("the family cannot add files", Ui.shows("Novo"));
        FamilyRun.tapContaining("glicemia.png");
        // Tapping a file downloads it into the file store, under a name containing
        // "Iw_Anexo_5494".
        Ui.await("the result file", () -> FamilyRun.storedFile("Iw_Anexo_5494") != null);
        Ui.awaitScreen(app.attachment.SampleAttachmentPanel.class);
    }

    @Test
    public void teleconsultationsListAndANewOneIsScheduled() {
        FamilyRun.menu();
        Ui.click("Teleconsultas");
        FamilyRun.awaitShowing(TeleconsultList.class, "Profissional (Geriatria)");
        FamilyRun.tapContaining("Profissional (Geriatria)");
        // FamilyRun.opened swaps the browser for a script that records the URL; entering a
        // teleconsultation opens the room page among the server's resources.
        assertEquals(resources() + "iwfamily-sala.html", FamilyRun.opened(() -> FamilyRun.tap("Entrar")));
        FamilyRun.tap("Teleconsulta");
        Ui.awaitText("Salvar");
        FamilyRun.tap("Salvar");
        assertTrue(FamilyRun.answerMessage().contains("Teleconsulta registrada"));
        // One teleconsultation existed before, so the saved one makes two.
        assertEquals(2, FamilyRun.rows("CAPTELECONSULT", "IDADMISSION", 5401L).size());
        // the list is read again through the period's dialog
        Ui.awaitText("Data inicial:");
        // "OK" takes the dialog's proposed period.
        Ui.click("OK");
        FamilyRun.awaitShowing(TeleconsultList.class, "Profissional (Geriatria)");
    }

    @Test
    public void educationChannelAndHelpOpenTheirPages() throws java.io.IOException {
        FamilyRun.menu();
        // Both buttons open pages under resources(); the channel's page is then fetched directly
        // to check its content.
        String channel = FamilyRun.opened(() -> Ui.click("Canal Educativo"));
        assertEquals(resources() + "iwfamily-canal.html", channel);
        assertEquals(resources() + "iwfamily-ajuda.html", FamilyRun.opened(() -> Ui.click("Ajuda")));
        // the stand-in serves the page at its own port
        try (java.io.InputStream in = new java.net.URL(channel).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Canal Educativo"));
        }
    }

    /** The resource pages' address on the running stand-in. */
    private static String resources() {
        // Computed on each call because every fresh server runs on its own port.
        return "http://127.0.0.1:" + FamilyRun.server().port() + "/IwRestAPI/resources/";
    }

    @Test
    public void documentsListTheAdmissionsDocuments() {
        FamilyRun.menu();
        Ui.click("Documentos");
        // Waits for a document of the admission to appear in the list.
        FamilyRun.awaitContaining("ID: 5441");
    }

    @Test
    public void familyBookOpensTheContractsBook() {
        FamilyRun.deleteStoredFiles("FAMILY_BOOK");
        FamilyRun.menu();
        Ui.click("Livro da Família");
        // The family book is downloaded into the file store, and the menu stays on show
        // afterwards.
        Ui.await("the family book", () -> FamilyRun.storedFile("FAMILY_BOOK_5492") != null);
        Ui.awaitScreen(FamilyMenu.class);
    }

    @Test
    public void medicationRecipeShowsThePatientsRecipe() {
        FamilyRun.menu();
        Ui.click("Receita de Medicamentos");
        // Only a known line of the patient's recipe is awaited.
        FamilyRun.awaitContaining("Metformina 850 mg");
    }

    @Test
    public void vaccineCardShowsThePatientsVaccines() {
        FamilyRun.menu();
        Ui.click("Carteira de Vacinação");
        FamilyRun.awaitContaining("Influenza");
    }

    @Test
    public void carePlanDownloadsTheReportOfTheAdmission() {
        FamilyRun.deleteStoredFiles("IwReport_5411_");
        FamilyRun.menu();
        Ui.click("Plano de Cuidados");
        // The care plan's file name ends with the admission, 5401.
        Ui.await("the care plan", () -> FamilyRun.storedFile("IwReport_5411_5401") != null);
        Ui.awaitScreen(FamilyMenu.class);
    }

    // ---- rules and error paths

    @Test
    public void anExpiredAccessIsRefusedAndThePortalDoesNotOpen() {
        // Setting ACTIVE to "0" on the access row makes the login refuse, so startLogin is used
        // because the info screen never arrives.
        FamilyRun.startLogin(store -> store.table("CAPADMFAMILYACCESS").rows.get(0).put("ACTIVE", "0"));
        assertTrue(FamilyRun.answerMessage().contains("O seu acesso ao NexoCare expirou."));
        // the info screen, left without the admission's data, then fails to build: the login reports it too
        assertTrue(FamilyRun.answerMessage().contains("Erro na inicializa\u00e7\u00e3o do IWMobile."));
        // The check runs through Ui.read and proves the portal's info screen never took over.
        assertFalse(Ui.read(() -> ui.Component.wrap(Ui.current()) instanceof FamilyInfoScreen));
        assertFalse(Ui.shows("Nome: Lúcia Ferreira"));
    }

    @Test
    public void aRestrictedAccessShowsOnlyItsOptionsAndAnIncompleteRequestIsNotSent() {
        // ACTIVE "2" with OPTIONS listing REG_EXCEP and TELEPHONE limits the menu to those
        // options, so "Faturas" and "Exames" must be absent.
        FamilyRun.menu(store -> {
            Map<String, Object> access = store.table("CAPADMFAMILYACCESS").rows.get(0);
            access.put("ACTIVE", "2");
            access.put("OPTIONS", "REG_EXCEP,TELEPHONE");
        });
        Ui.awaitText("Telefones");
        assertFalse(Ui.shows("Faturas"));
        assertFalse(Ui.shows("Exames"));
        int before = FamilyRun.rows("CAPEXCEPTION", "IDADMISSION", 5401L).size();
        Ui.click("Registros / Solicitações");
        Ui.awaitScreen(FamilyListScreen.class);
        FamilyRun.tap("Registrar");
        Ui.awaitScreen(FamilyPanel.class);
        // Sending an empty request is refused with a message naming the subject and the
        // description, and the row count stays the same.
        FamilyRun.tap("Enviar");
        String message = FamilyRun.answerMessage();
        assertTrue(message, message.contains("Assunto") && message.contains("Descrição"));
        assertEquals(before, FamilyRun.rows("CAPEXCEPTION", "IDADMISSION", 5401L).size());
    }

    @Test
    public void aSettledDocumentCannotBePaidAgain() {
        FamilyRun.menu();
        Ui.click("Faturas");
        FamilyRun.awaitShowing(InvoiceListPage.class, "ID Doc. Receber: 54503");
        FamilyRun.tapContaining("ID Doc. Receber: 54503");
        // "Substituição" lists only the documents tied to 54503 by substitution: 54502 appears,
        // 54501 does not.
        FamilyRun.tap("Substituição");
        FamilyRun.awaitShowing(InvoiceListPage.class, "ID Doc. Receber: 54502");
        assertFalse("only the substituted documents", Ui.shows("ID Doc. Receber: 54501"));
        FamilyRun.tapContaining("ID Doc. Receber: 54502");
        FamilyRun.tap("Pagamento");
        // The detail of a settled document shows "Liquidado", and pressing "Pagamento" there only
        // brings up the refusal message.
        FamilyRun.awaitShowing(InvoiceDetailScreen.class, "Liquidado");
        FamilyRun.tap("Pagamento");
        assertTrue(FamilyRun.answerMessage().contains("Esse documento já foi liquidado"));
    }
}
