/*
 * Button labelled with the decimal form of number. Its style gets a rectangle-mode RoundBorder
 * colored byColor with a 2.0F stroke, plus bColor and a font built from borderColor.
 */
package app.pdf;

import ui.Button2;
import ui.Stroke;
import ui.Font;
import styles.RoundBorder;

public class NumberTile extends Button2 {

    public NumberTile(int number, float stretch, int byColor, int bColor, int borderColor) {

        super("" + number);
        l1().l0(4);
         l1().K0(RoundBorder.create()
             .rectangle(true)
             .color(byColor)
             .strokeColor(0)
             .strokeOpacity(110)
             .stroke(new Stroke(2.0F, 2, 0, 1.0F))
         );
         l1().Q0(bColor);
         l1().S0(Font.B(0, 1, borderColor));
    }
}
