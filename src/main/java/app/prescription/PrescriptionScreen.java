package app.prescription;

import app.admission.StatusPanel;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

/**
 * Screen with a bar stacked from header (North) and barHeader (Center) above a single back button;
 * the bar sits in a scrollable column.
 */
public class PrescriptionScreen extends StatusPanel {

	private h1.h0_2 backButton;
	private h1.x_2 constraints = h1.x_2.B(64, 1, 0);

	public PrescriptionScreen(String title, h1.r_2 header, h1.r_2 barHeader) {
		Bb(title);
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		b9(false);

		backButton = createBackButton();

		// Barra com cabeçalho ao norte e barra de integração ao centro
		h1.r_2 barButton = new h1.r_2(new m1.a_2());
		barButton.e7("North", header);
		barButton.e7("Center", barHeader);

		int barColor = ColorPalette.colorTeal;
		// fundo colorTeal, transparência 110
		decorateButton(barButton, barColor, barColor, 110);
		decorateButtonTail(barButton, barColor, barColor, 110);
		// header: fundo branco, fonte teal
		decorateButton(header.V7(0), g0.a_2.d,
				ColorPalette.colorTeal, 255);
		decorateButtonTail(header.V7(0), g0.a_2.d,
				ColorPalette.colorTeal, 255);
		// centro da barra: fundo branco, fonte teal
		decorateButton(barHeader.V7(0), g0.a_2.d,
				ColorPalette.colorTeal, 255);
		decorateButtonTail(barHeader.V7(0), g0.a_2.d,
				ColorPalette.colorTeal, 255);

		h1.r_2 rightColumn = new h1.r_2(m1.b_2.u());
		rightColumn.b9(true);
		rightColumn.a9(false);
		rightColumn.l1().C0(ColorPalette.colorSteelBlue);
		rightColumn.l1().Q0(ColorPalette.colorTeal);
		rightColumn.l1().I0(30);
		rightColumn.l1().n1((byte) 2);
		rightColumn.l1().d1(0, 0, 0, 0);
		rightColumn.d7(barButton);

		h1.r_2 panel = m1.c_2.m(backButton);
		V8(new m1.a_2());
		j7("Center", rightColumn);
		j7("South", panel);
		Y9().Q7();
	}

	private h1.h0_2 createBackButton() {

		o1.g_2 style = o1.j_2.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);

		h1.c0_2 icon = h1.y_2.m0('\ue5c4',
				style).c0(100);
		h1.h0_2 b = new h1.h0_2("Voltar", icon);
		b.l1().l0(4);
		b.K7(2);

		o1.g_2 s = b.A2();
		s.S0(h1.x_2.B(64, 0, 8));
		s.Q0(ColorPalette.colorForestGreen);
		s.C0(g0.a_2.d);

		s = b.f2();
		s.S0(h1.x_2.B(64, 0, 8));
		s.Q0(g0.a_2.a);
		s.C0(g0.a_2.a);

		b.l1().l0(4);
		b.i0(new j1.b_2() {

			@Override
			public void g(j1.a_2 evt) {
				// Same call as MaterialListScreen.goBack().
				h1.u_2.f0().Q().U9().g(null);

			}
		});

		return b;
	}

	public h1.x_2 getConstraints() {
		return constraints;
	}

	/**
	 * Same settings as decorateButton, applied to the t2() style instead of A2(). Keep the two
	 * methods in step, or the button looks different between its two styles.
	 */
	public o1.g_2 decorateButtonTail(h1.o_2 comp, int bgColor,
			int fontColor, int border) {
		o1.g_2 stl = comp.t2();

		h1.w0_2 b = new h1.w0_2(2.0F, 2, 0, 1.0F);
		stl.K0(o1.f_2.J0().W0(0).X0(10).V0(b));

		stl.G1((byte) 2);
		stl.w1(1, 1, 1, 1);

		// Every decorated component shares the one constraints object from getConstraints().
		stl.S0(getConstraints());
		stl.n1((byte) 2);
		stl.d1(1, 1, 1, 1);

		stl.C0(bgColor);
		stl.Q0(fontColor);
		stl.I0(border);

		return stl;
	}

	public o1.g_2 decorateButton(h1.o_2 comp, int bgColor,
			int fontColor, int border) {
		o1.g_2 stl = comp.A2();

		h1.w0_2 b = new h1.w0_2(2.0F, 2, 0, 1.0F);
		stl.K0(o1.f_2.J0().W0(0).X0(10).V0(b));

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
