/*
 * Builds a screen that stacks a caller-supplied header and bar panel in a teal-styled column, with
 * a back button at the bottom. The constructor styles the combined bar, and the component returned
 * by V7(0) on header and on barHeader, through decorateButton and decorateButtonTail. These two
 * apply the same rounded border, the shared constraints font and the given colors, one to the
 * component's A2 style and the other to its t2 style. handleAction only redraws the owning screen.
 */
package app.prescription;

import app.admission.StatusPanel;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

public class PrescriptionScreen extends StatusPanel {

	private ui.Button2 backButton;
	/**
	 * Shared through getConstraints by both decorators, so every decorated component uses this
	 * font.
	 */
	private ui.Font constraints = ui.Font.B(64, 1, 0);

	public PrescriptionScreen(String title, ui.Panel header, ui.Panel barHeader) {
		Bb(title);
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		b9(false);

		backButton = createBackButton();

		// Barra com cabeçalho ao norte e barra de integração ao centro
		ui.Panel barButton = new ui.Panel(new layouts.BorderLayout());
		barButton.e7("North", header);
		barButton.e7("Center", barHeader);

		// The last argument, named border, goes to the style's I0, the same setter rightColumn
		// receives 30 from.
		int barColor = ColorPalette.colorTeal;
		// fundo colorTeal, transparência 110
		decorateButton(barButton, barColor, barColor, 110);
		decorateButtonTail(barButton, barColor, barColor, 110);
		// header: fundo branco, fonte teal
		decorateButton(header.V7(0), graphics.Colors.d,
				ColorPalette.colorTeal, 255);
		decorateButtonTail(header.V7(0), graphics.Colors.d,
				ColorPalette.colorTeal, 255);
		// centro da barra: fundo branco, fonte teal
		decorateButton(barHeader.V7(0), graphics.Colors.d,
				ColorPalette.colorTeal, 255);
		decorateButtonTail(barHeader.V7(0), graphics.Colors.d,
				ColorPalette.colorTeal, 255);

		ui.Panel rightColumn = new ui.Panel(layouts.BoxLayout.u());
		rightColumn.b9(true);
		rightColumn.a9(false);
		rightColumn.l1().C0(ColorPalette.colorSteelBlue);
		rightColumn.l1().Q0(ColorPalette.colorTeal);
		rightColumn.l1().I0(30);
		rightColumn.l1().n1((byte) 2);
		rightColumn.l1().d1(0, 0, 0, 0);
		rightColumn.d7(barButton);

		ui.Panel panel = layouts.FlowLayout.m(backButton);
		V8(new layouts.BorderLayout());
		j7("Center", rightColumn);
		j7("South", panel);
		Y9().Q7();
	}

	/**
	 * Its listener runs the same navigation call chain as MaterialListScreen's back button.
	 */
	private ui.Button2 createBackButton() {

		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);

		ui.Icon icon = ui.IconFactory.m0('\ue5c4',
				style).c0(100);
		ui.Button2 b = new ui.Button2("Voltar", icon);
		b.l1().l0(4);
		b.K7(2);

		styles.Style s = b.A2();
		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(ColorPalette.colorForestGreen);
		s.C0(graphics.Colors.d);

		s = b.f2();
		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(graphics.Colors.a);
		s.C0(graphics.Colors.a);

		b.l1().l0(4);
		b.i0(new events.ActionListener() {

			@Override
			public void actionPerformed(events.ActionEvent evt) {
				ui.Application.f0().Q().U9().g(null);

			}
		});

		return b;
	}

	/** A tap on the item card of the bar redraws the screen, showing the card's selection. */
	static void handleAction(PrescriptionScreen owner, PrescriptionItemPanel item, events.ActionEvent evt) {
		owner.Y9().Q7();
	}

	public ui.Font getConstraints() {
		return constraints;
	}

	/**
	 * Returns the modified style so callers can adjust it further; it differs from decorateButton
	 * only in taking t2 instead of A2.
	 */
	public styles.Style decorateButtonTail(ui.Component comp, int bgColor,
			int fontColor, int border) {
		styles.Style stl = comp.t2();

		ui.Stroke b = new ui.Stroke(2.0F, 2, 0, 1.0F);
		stl.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(b));

		stl.G1((byte) 2);
		stl.w1(1, 1, 1, 1);

		stl.S0(getConstraints());
		stl.n1((byte) 2);
		stl.d1(1, 1, 1, 1);

		stl.C0(bgColor);
		stl.Q0(fontColor);
		stl.I0(border);

		return stl;
	}

	public styles.Style decorateButton(ui.Component comp, int bgColor,
			int fontColor, int border) {
		styles.Style stl = comp.A2();

		ui.Stroke b = new ui.Stroke(2.0F, 2, 0, 1.0F);
		stl.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(b));

		stl.G1((byte) 2);
		stl.w1(1, 1, 1, 1);

		stl.S0(getConstraints());
		stl.n1((byte) 2);
		stl.d1(1, 1, 1, 1);

		stl.C0(bgColor);
		stl.Q0(fontColor);
		stl.I0(border);

		return stl;
	}
}
