/*
 * Menu page with four toggle buttons stacked in one box, each with its own listener from
 * CacheActionListener, CacheReloadListener, ProxyActionListener or ClickForwarder. Each
 * no-argument show method passes its button's g7() value as the title to the titled variant. That
 * variant builds its sub-screen on the first call, gives it a back action calling E9 on this page
 * and CommonTransitions.n() for Eb and Fb, then calls Ib on it every time.
 */
package app.admission;

import api.Session2;
import app.activity.GoalSearchPanel;
import app.activity.NursingSearchPanel;
import app.activity.ScheduleGapPanel;
import app.activity.TeamSearchPanel;
import app.pdf.ToggleButton;
import com.iw.mobile.ColorPalette;

public class TeamSchedulePage extends BaseScreen {
	/**
	 * One Session2 built from -1L is shared by all four sub-screens.
	 */
	private final Session2 placeholderKey;
	
	/**
	 * Each stays null until its show method first runs, then keeps the built screen, so later
	 * calls reuse it with its earlier state.
	 */
	ui.Screen teamsPage = null, gapPage = null, schedulePage = null, reversalPage = null;
	final ToggleButton button0, button1, button2, button3;

	public TeamSchedulePage(String pageTitle) {
		Bb(pageTitle);
		placeholderKey = new Session2(-1L, "");

		button0 = new ToggleButton("Designação de Equipes",
				'\ue7fe', ColorPalette.colorForestGreen, true, true);
		button0.t(CacheActionListener.of(this));
		button0.l1().n1((byte) 2);
		button0.l1().d1(1, 1, 1, 1);

		button1 = new ToggleButton("Registrar Furo de Escala",
				'\ue85e', ColorPalette.colorForestGreen, true, true);
		button1.t(CacheReloadListener.of(this));
		button1.l1().n1((byte) 2);
		button1.l1().d1(1, 1, 1, 1);

		button2 = new ToggleButton("Escala das Equipes",
				'\uf1bb', ColorPalette.colorForestGreen, true, true);
		button2.t(ProxyActionListener.of(this));
		button2.l1().n1((byte) 2);
		button2.l1().d1(1, 1, 1, 1);

		button3 = new ToggleButton("Estornar Registro Saída",
				'\uea77', ColorPalette.colorForestGreen, true, true);
		button3.t(ClickForwarder.of(this));
		button3.l1().n1((byte) 2);
		button3.l1().d1(1, 1, 1, 1);

		V8(new layouts.GridLayout(1, 1));
		i7(layouts.BoxLayout.n(button0, button1, button2, button3));
		b9(true);
	}

	final void showTeams() {
		showTeams(button0.g7());
	}

	final void showGap() {
		showGap(button1.g7());
	}

	final void showSchedule() {
		showSchedule(button2.g7());
	}

	final void showReversal() {
		showReversal(button3.g7());
	}

	final void showTeams(String pageTitle) {
		// A new back action is made on every call, but it is attached only when the page is
		// created, so later ones go unused.
		ui.Action backAction = new ui.Action("Voltar") {
			@Override
			public void g(events.ActionEvent evt) {
				TeamSchedulePage.this.E9();
			}
		};
		// pageTitle counts only on the first call; a later call with another title still shows the
		// screen built with the first.
		if (teamsPage == null) {
			teamsPage = new GoalSearchPanel(placeholderKey, pageTitle);
			teamsPage.kb(backAction);
			teamsPage.Eb(config.CommonTransitions.n());
			teamsPage.Fb(config.CommonTransitions.n());
		}
		teamsPage.Ib();
	}

	final void showSchedule(String pageTitle) {
		ui.Action backAction = new ui.Action("Voltar") {
			@Override
			public void g(events.ActionEvent evt) {
				TeamSchedulePage.this.E9();
			}
		};
		if (schedulePage == null) {
			schedulePage = new TeamSearchPanel(placeholderKey, pageTitle);
			schedulePage.kb(backAction);
			schedulePage.Eb(config.CommonTransitions.n());
			schedulePage.Fb(config.CommonTransitions.n());
		}
		schedulePage.Ib();
	}

	final void showGap(String pageTitle) {
		ui.Action backAction = new ui.Action("Voltar") {
			@Override
			public void g(events.ActionEvent evt) {
				TeamSchedulePage.this.E9();
			}
		};
		if (gapPage == null) {
			gapPage = new ScheduleGapPanel(placeholderKey, pageTitle);
			gapPage.kb(backAction);
			gapPage.Eb(config.CommonTransitions.n());
			gapPage.Fb(config.CommonTransitions.n());
		}
		gapPage.Ib();
	}

	final void showReversal(String pageTitle) {
		ui.Action backAction = new ui.Action("Voltar") {
			@Override
			public void g(events.ActionEvent evt) {
				TeamSchedulePage.this.E9();
			}
		};
		if (reversalPage == null) {
			reversalPage = new NursingSearchPanel(placeholderKey, pageTitle);
			reversalPage.kb(backAction);
			reversalPage.Eb(config.CommonTransitions.n());
			reversalPage.Fb(config.CommonTransitions.n());
		}
		reversalPage.Ib();
	}
}
