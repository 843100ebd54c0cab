/*
 * Receives the result of saving a note for one NotesScreen task: failures show an error box, and a
 * non-null reply goes to onNoteSaved with the request's id, while null is ignored.
 */
package app.admission;

import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

class NoteSaveCallback implements api.TextCallback
{
	final NotesScreen.NoteTask task;

	NoteSaveCallback(final NotesScreen.NoteTask task)
	{
		this.task = task;
	}

	@Override
	public void onFailure(final String msg)
	{
		MessageBox.show(MessageType.ERROR,DialogOptions.OK,msg);
	}

	@Override
	public void onSuccess(final String v)
	{
		if ( v != null)
		{
			task.outer.onNoteSaved(v,task.request.getId());
		}
	}

}
