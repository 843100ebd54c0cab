/*
 * Screen that lets the user clear the app's offline cache and shows the outcome in two text labels
 * above a close button. The constructor creates the widgets, then lays them out, then sets the
 * labels from the app's last server date. That order matters because the layout and showStatus
 * both use the fields that initViews fills. The clear button's listener and refreshLastClean both
 * go through showStatus, which maps the three state codes to label text and colour.
 */
package app.admission;

import toast.Toast;
import app.pdf.StyledButton;
import app.storage.StorageException;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import java.util.Date;
import ui.Stroke;
import ui.Font;
import ui.Button;
import ui.Button2;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Style;
import styles.RoundRectBorder;

public class CacheCleanScreen extends BaseScreen {

	private Button2 titleLabel = null;
	private Button2 valueLabel = null;
	private StyledButton clearButton = null;
	private Button closeButton = null;

	/**
	 * Final fields with constant initialisers are compile-time constants, which is what lets
	 * showStatus use them as switch case labels.
	 */
	private final int stateEmpty = 0;
	private final int stateDone = 1;
	private final int stateFailed = 2;

	/**
	 * initViews must run before buildLayout and refreshLastClean, since both dereference the label
	 * and button fields it assigns.
	 */
	public CacheCleanScreen() {
		setTitle(translate("TT_Clean_Cache"));
		initViews();
		buildLayout();
		refreshLastClean();
	}

	private StyledButton createClearButton() {
		StyledButton button = new StyledButton(translate("TT_Clear_Cache"));
		Style style = button.getNormalStyle();

		Stroke border = new Stroke(2.0f, 2, 0, 1.0f);
		style.setBorder(RoundRectBorder.create()
				.color(0)
				.radius(10)
				.border(border));
		style.setFgColor(Colors.white);
		style.setBgColor(ColorPalette.M3SEA);
		style.setBgTransparency(220);
		style.setMarginUnit((byte) 2);
		style.setMargin(1, 1, 1, 1);
		style.setPaddingUnit((byte) 2);
		style.setPadding(3, 0, 3, 3);
		style.setAlignment(4);
		style.setFont(Font.create(64, 1, 0));
		// On StorageException the listener marks the failure and returns early, so the success
		// toast is never shown after a failed clear.
		button.addActionListener(event -> {
			try {
				IwMobileApp.getInstance().clearOfflineCache();
				showStatus(stateDone);
			} catch (StorageException e) {
				showStatus(stateFailed);
				try {
					Toast.show(IwMobileApp.getInstance().getCurrentForm(), "Erro na limpeza do cache", 0);
				} catch (Exception ignored) {
					// a failed notification is ignored
				}
				return;
			}
			try {
				Toast.show(IwMobileApp.getInstance().getCurrentForm(), "Cache limpo com sucesso.", 0);
			} catch (Exception ignored) {
				// a failed notification is ignored
			}
		});
		return button;
	}

	private Button createCloseButton() {
		Button button = new Button(translate("TT_Close"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The screen is hidden before it is disposed.
				setVisible(false);
				dispose();
			}
		});
		return button;
	}

	private Button2 createTitleLabel() {
		return new Button2();
	}

	private Button2 createValueLabel() {
		return new Button2();
	}

	private void buildLayout() {
		Panel panel;

		// A one-by-one grid makes the clear button fill the whole first row.
		panel = new Panel(new GridLayout(1, 1));
		panel.addComponent(clearButton);

		Panel labPanel = new Panel(new FlowLayout(4));
		labPanel.addComponent(titleLabel);

		Panel valPanel = new Panel(new FlowLayout(4));
		valPanel.addComponent(valueLabel);

		Panel closePanel = new Panel(new FlowLayout(4));
		closePanel.addComponent(closeButton);

		Panel emptyPanel = new Panel(new FlowLayout(4));
		// The single-space label only adds a blank row at the bottom.
		emptyPanel.addComponent(new Button2(" "));

		setLayout(new BoxLayout(2));

		this.addComponent(panel);
		this.addComponent(labPanel);
		this.addComponent(valPanel);
		this.addComponent(closePanel);
		this.addComponent(emptyPanel);
	}

	private void refreshLastClean() {
		// A null date selects the empty state; any other date selects the done state, which
		// formats the same getLastServerDate value.
		Date lastCleanData = IwMobileApp.getInstance().getLastServerDate();

		if (lastCleanData == null) {
			showStatus(stateEmpty);
		} else {
			showStatus(stateDone);
		}
	}


	private void initViews() {
		titleLabel = createTitleLabel();
		valueLabel = createValueLabel();
		clearButton = createClearButton();
		closeButton = createCloseButton();
	}

	final void showStatus(int status) {
		switch (status) {
			case stateEmpty:
				// A new char[35] holds 35 '\0' characters, and replacing them gives 35 spaces, so
				// the labels keep some width while blank.
				String text = new String(new char[35]).replace('\0', ' ');
				titleLabel.getStyle().setFgColor(ColorPalette.colorForestGreen);
				valueLabel.getStyle().setFgColor(ColorPalette.colorForestGreen);
				titleLabel.setText(text);
				valueLabel.setText(text);
				break;
			case stateDone:
				titleLabel.getStyle().setFgColor(ColorPalette.colorForestGreen);
				valueLabel.getStyle().setFgColor(ColorPalette.colorForestGreen);
				// The date is read again here, so the text shows whatever getLastServerDate
				// returns at the moment showStatus runs.
				String lastSync = IwMobileApp.getInstance().formatDateTime(IwMobileApp.getInstance().getLastServerDate());
				titleLabel.setText("Última Limpeza em:");
				valueLabel.setText(lastSync);
				break;
			case stateFailed:
				titleLabel.getStyle().setFgColor(ColorPalette.colorRed);
				valueLabel.getStyle().setFgColor(ColorPalette.colorRed);
				titleLabel.setText("Erro ao limpar cache");
				valueLabel.setText(" ");
				break;
			// Unknown codes leave both labels unchanged.
			default:
				break;
		}
	}
}
