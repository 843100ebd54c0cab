/*
 * Screen that asks whether to download every contract or only updates into the offline cache, and
 * then starts that generation. createComponents builds the radio pair, warnings, labels and the
 * start and cancel buttons that buildOptionsLayout then arranges, so it must run first. The start
 * handler reads the checked radio, passes it to generateCache, which queues
 * OfflineCache.syncOffline through ui.Application.f0().m, and then swaps in the progress view.
 * selectedOption is a separate flag, exposed by getChosenOption and set by the start and cancel
 * handlers.
 */
package app.admission;

import com.iw.mobile.OfflineCache;

public class CacheGenerationScreen2 extends BaseScreen {

	private ui.RadioButton allContractsOption;
	private ui.RadioButton updatesOption;
	widgets.SpanLabel generationWarning;
	private widgets.SpanLabel wifiWarning;
	ui.Button2 searchingLabel;
	ui.Button startButton;
	ui.Button cancelButton;
	ui.Panel optionsPanel;
	ui.Panel resultPanel;
	ui.Panel buttonPanel;
	/**
	 * These are public, non-final instance fields. Field initializers run in declaration order, so
	 * selectedOption below starts at ALL_OPTION, that is 0.
	 */
	public int ALL_OPTION = 0;
	public int UPDATES_OPTION = 1;
	int selectedOption = ALL_OPTION;

	public CacheGenerationScreen2() {
		Bb(translate("TT_GenerateCacheContracts"));
		
		createComponents();
		buildOptionsLayout();
		setupExtras();

	}

	private ui.Button createCancelButton() {
		ui.Button button = new ui.Button(translate("TT_Cancel"));
		button.t(CancelListener2.create(this));
		return button;
	}

	private ui.Button createStartButton() {
		ui.Button button = new ui.Button("Iniciar");
		button.t(OwnerClickListener.create(this));
		button.B5(true);

		return button;
	}

	private ui.Button2 createSearchingLabel() {
		ui.Button2 progressDescription = new ui.Button2(
				"Buscando Contratos. AGUARDE...");
		return progressDescription;
	}

	private widgets.SpanLabel createGenerationWarning() {
		String text = "Assim que a geração do cache terminar, "
				+ "esta janela será fechada automaticamente.\n\n"
				+ "Qualquer interrupção:\n" + "  1) Maximize tempo bloqueio tela\n"
				+ "      nas Configurações Dispositivo.\n" + "  2) Feche o IwMobile.\n"
				+ "  3) Acione o IwMobile novamente.\n"
				+ "  4) Faça novo login.\n"
				+ "  5) Rode novamente Geração do\n" + "      Cache sem interrupções.";
		widgets.SpanLabel l = new widgets.SpanLabel(text);
		l.l1().Q0(255);
		l.l1().K0(styles.Border.D(1));
		return l;
	}

	private widgets.SpanLabel createWifiWarning() {
		String text = "Execute essa operação somente\n"
				+ "quando estiver conectado\n" + "em uma internet rápida\n"
				+ "via WiFi.";
		widgets.SpanLabel l = new widgets.SpanLabel(text);
		l.l1().Q0(255);
		l.l1().K0(styles.Border.D(1));
		return l;
	}

	private ui.RadioButton createAllOption() {
		ui.RadioButton button = new ui.RadioButton();
		button.J7("Baixar Todos Contratos");
		button.x8(false);
		return button;
	}

	private ui.RadioButton createUpdatesOption() {
		ui.RadioButton button = new ui.RadioButton();
		button.J7("Baixar Somente Atualizações");
		button.x8(false);
		return button;
	}

	/**
	 * Maps the radios to 0 for all contracts, 1 for updates and -1 when neither reports checked.
	 * The all-contracts radio is tested first, so it wins if both report true. The literals match
	 * the default ALL_OPTION and UPDATES_OPTION values.
	 */
	final int getSelectedOption() {
		boolean a = allContractsOption.f8();
		boolean b = updatesOption.f8();
		if (a) {
			return 0;
		} else if (b) {
			return 1;
		} else {
			return -1;
		}
	}

	private void buildOptionsLayout() {
		allContractsOption.l1().d1(10, 5, 5, 10);
		updatesOption.l1().d1(10, 5, 5, 10);
		optionsPanel = new ui.Panel(layouts.BoxLayout.u());
		optionsPanel.i7(wifiWarning);
		optionsPanel.i7(new ui.Button2(" "));
		optionsPanel.i7(new ui.Button2("Selecione uma opção:"));
		optionsPanel.i7(new ui.Button2(" "));
		optionsPanel.i7(allContractsOption);
		optionsPanel.i7(new ui.Button2(" "));
		optionsPanel.i7(updatesOption);
		// The blank Button2 labels and the run of newlines serve as vertical spacing between the
		// warning, the prompt and the two options.
		optionsPanel.i7(new widgets.SpanLabel("\n\n\n\n\n\n\n"));

		ui.Panel bkg = Y9();
		bkg.V8(new layouts.BorderLayout());
		bkg.j7("North", optionsPanel);
		bkg.j7("Center", resultPanel);
		bkg.j7("South", buttonPanel);
	}

	// Start button: runs the cache generation for the chosen option and switches to the progress view
	static void access$500(final CacheGenerationScreen2 owner, events.ActionEvent event) {
		// selectedOption becomes UPDATES_OPTION on every press, before the check below and even if
		// that check returns early. The radio choice itself reaches only generateCache, so
		// getChosenOption tells that start was pressed, not which radio was picked.
		owner.selectedOption = owner.UPDATES_OPTION;
		// With no radio checked the press does nothing more: no sync is started and the view is
		// left unchanged.
		if (owner.getSelectedOption() == -1) {
			return;
		}
		// run() is a direct call on this thread. generateCache only hands the sync to
		// ui.Application.f0().m, so the view switch below follows right away.
		new Runnable() {
			public void run() {
				owner.generateCache(owner.getSelectedOption());
			}
		}.run();
		owner.cancelButton.B5(false);
		owner.startButton.B5(false);
		owner.cancelButton.C6(false);
		owner.startButton.C6(false);
		owner.optionsPanel.B8();
		owner.optionsPanel.i7(owner.generationWarning);
		owner.buttonPanel.B8();
		owner.buttonPanel.i7(owner.searchingLabel);
		owner.resultPanel.h();
		owner.buttonPanel.h();
		owner.Y9().o();
	}

	public void generateCache(int option) {
		// The option is copied into a final local so the anonymous Runnable can capture it.
		final int optionr = option;

		Runnable refreshTask = new Runnable() {
			public void run() {
				// syncOffline runs first in the same task, so E9() is reached only after it
				// returns, and not at all if it throws.
				OfflineCache.getInstance().syncOffline(optionr);
				E9();
			}
		};
		ui.Application.f0().m(refreshTask);
	}

	public int getChosenOption() {
		return selectedOption;
	}

	private void setupExtras() {
		
	}

	private void createComponents() {
		
		allContractsOption = createAllOption();
		updatesOption = createUpdatesOption();
		ui.ButtonGroup optionsGroup = new ui.ButtonGroup();
		optionsGroup.a(allContractsOption);
		optionsGroup.a(updatesOption);
		resultPanel = new ui.Panel();
		generationWarning = createGenerationWarning();
		wifiWarning = createWifiWarning();
		searchingLabel = createSearchingLabel();
		startButton = createStartButton();
		cancelButton = createCancelButton();
		buttonPanel = new ui.Panel(new layouts.FlowLayout(4));
		buttonPanel.i7(startButton);
		buttonPanel.i7(cancelButton);
	}
}
