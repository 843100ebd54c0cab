/*
 * Wraps a QuestionnaireScreen in a non-scrolling status panel for an Intercurrence owner, passing
 * it the source name, ids, params and read-only flag. The constructor picks the component factory
 * before building the screen. setBackAction and setListener forward their action to that screen,
 * so they work only after construction, once form is set.
 */
package app.complication;

import api.Session2;

import app.admission.StatusPanel;
import app.model.ComponentFactory2;

import com.iw.mobile.IwMobileApp;

import layouts.BorderLayout;
import ui.Action;
import ui.Panel;

import java.util.ArrayList;
import java.util.HashMap;

public class MobileUnitFormDialog extends StatusPanel {
		
	private String sourceName = null;
	private ArrayList<Long> ids = new ArrayList<Long>();
	private ComponentFactory2 parameters = null;
	private Session2 session = null;
	private HashMap<String, Object> params = null;
	private boolean readOnly = false;
	
	private QuestionnaireScreen form = null;
	private Action listener = null;
	
	private Intercurrence owner = null;
	
	public MobileUnitFormDialog(Session2 session, String title, ComponentFactory2 parameters, HashMap<String, Object> params, Intercurrence owner, String sourceName, ArrayList<Long> ids, boolean readOnly) throws Exception {
		setTitle(title);
		this.session = session;
		this.params = params;
		this.owner = owner;
		this.sourceName = sourceName;
		this.ids = ids;
		this.readOnly = readOnly;
		
		// Read-only view of an existing intercurrence uses its own factory
		if (readOnly && owner.getId() != null) {
			// Otherwise the factory given by the caller reaches the questionnaire unchanged.
			this.parameters = new ComponentFactory2();
		} else {
			this.parameters = parameters;
		}
		
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		setScrollable(false);
		initHook();
		buildCenter();
		afterBuild();
	}
	
	/**
	 * Static, so it clears the questionnaire cache for every instance, not state held by this
	 * dialog.
	 */
	public static void clearCache() {
		QuestionnaireScreen.clearCache();
	}

	private void buildCenter() throws Exception {
		Panel panel = getContentPane();
		panel.setLayout(new BorderLayout());
		this.form = new QuestionnaireScreen(session, parameters, params, owner, sourceName, ids, readOnly);
		
		panel.addWithConstraint("Center", form);
	}

	private void afterBuild() {
	}
	
	private void initHook() throws Exception {}
	
	@Override
	public void setBackAction(Action action) {
		super.setBackAction(action);
		form.setDialog(action);
	}
	
	/**
	 * Stored here and passed to the questionnaire as its callback.
	 */
	public void setListener(Action action) {
		listener = action;
		form.setCallback(action);
	}
	
}
