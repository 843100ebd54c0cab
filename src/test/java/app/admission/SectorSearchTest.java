// "Meus pacientes" by sector: the branch and sector chosen in ServiceSectorPanel list the patients of
// that sector (medicalRecord/admissions/parameterized2).
package app.admission;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import testsupport.Ui;

public class SectorSearchTest {

    @Test
    public void patientsOfTheSectorChosenAreListed() {
        AdmissionRun.login("enfermeira", "enf123");
        Ui.click(AdmissionRun.label("TT_My_Patients"));
        AdmissionRun.awaitSettled(PatientScreen.class);
        Ui.await("the patients", () -> AdmissionRun.showsNow("José da Silva"));
        Ui.click("Setor");
        AdmissionRun.awaitSettled(ServiceSectorPanel.class);
        choose("Filial / Serviço", "Filial Centro");
        choose("Setor", "Atendimento Domiciliar");
        AdmissionRun.tap("Pesquisar");
        AdmissionRun.awaitSettled(PatientScreen.class);
        Ui.await("the sector's patients", () -> AdmissionRun.showsNow("Helena Martins") && !AdmissionRun.showsNow("José da Silva"));
        assertFalse(Ui.shows("Benedita Souza"));
    }

    /**
     * Opens the list of a field -- tapping the entry it shows, or the empty field ("Selecione um
     * item...") -- and picks the entry in it.
     */
    private static void choose(String caption, String entry) {
        Ui.await("the field " + caption, () -> AdmissionRun.showsNow(caption));
        if (Ui.shows(entry)) {
            AdmissionRun.tap(entry);
        } else {
            // the field under the caption: the last empty one
            AdmissionRun.tapAt(Ui.await("the empty field", () -> {
                com.codename1.ui.Component last = null;
                for (com.codename1.ui.Component c : Ui.all()) {
                    if (c instanceof com.codename1.ui.TextArea && c.isVisible()
                            && "Selecione um item...".equals(((com.codename1.ui.TextArea) c).getHint())) {
                        last = c;
                    }
                }
                return last;
            }));
        }
        Ui.await("the entries", () -> AdmissionRun.showsNow(entry) && !AdmissionRun.showsNow("Pesquisar"));
        AdmissionRun.tap(entry);
        AdmissionRun.awaitSettled(ServiceSectorPanel.class);
    }
}
