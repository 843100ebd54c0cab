/*
 * Opening the module only calls QuestionnaireForm.resetCache.
 */
package app.exception;

import app.admission.StatusPanel;

public class ExceptionModule extends StatusPanel
{
	public static void open()
	{
		QuestionnaireForm.resetCache();
	}
}
