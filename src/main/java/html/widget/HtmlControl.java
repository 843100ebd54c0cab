/*
 * Abstract button base whose subclasses must accept a numeric size and a text label.
 */
package html.widget;

import ui.Button2;

abstract class HtmlControl extends Button2{
    public abstract void setSize(int value);
    public abstract void setLabel(String value);
}
