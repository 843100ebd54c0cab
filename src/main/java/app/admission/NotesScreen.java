// The notes of a patient: the screen that NoteLoadCallback and NoteSaveCallback report to (the text
// loaded from the server, the text saved). Nothing in the first commit opens it or makes its tasks.
package app.admission;

import api.Session2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

/**
 * Shows the notes text of a patient (the session of a NoteTask): onNotesLoaded puts the text read in
 * the screen, onNoteSaved the text stored, and says it was saved.
 */
public class NotesScreen extends StatusPanel {
	private final ui.TextArea notesText = new ui.TextArea();

	public NotesScreen(String title) {
		super(title);
		notesText.setEditable(false);
		setLayout(new layouts.BorderLayout());
		add("Center", notesText);
	}

	void onNotesLoaded(String text, Long patientId) {
		notesText.setText(text);
		revalidate();
	}

	void onNoteSaved(String text, Long patientId) {
		notesText.setText(text);
		revalidate();
		MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nota salva.");
	}

	/** One request for the notes of a patient (its session), answered by the callbacks. */
	final class NoteTask {
		final NotesScreen outer = NotesScreen.this;
		final Session2 request;

		NoteTask(Session2 request) {
			this.request = request;
		}
	}
}
