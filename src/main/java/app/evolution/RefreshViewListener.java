/*
 * Highlights the clicked card. It holds the panel, the clicked row and that row's inner card
 * panel. It dims every other row's panels through deselectOthers, raises this card's opacity from
 * 30 to 90, and then refreshes the panel's card list to repaint.
 */
package app.evolution;

import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class RefreshViewListener implements ActionListener{
    private final OfflineEvolutionPanel panel;
    private final SelectableRow item;
    private final Panel list;

    private RefreshViewListener(OfflineEvolutionPanel panel, SelectableRow item, Panel list){
        this.panel = panel;
        this.item = item;
        this.list = list;
    }

    public static ActionListener create(OfflineEvolutionPanel panel, SelectableRow item, Panel list){
        return new RefreshViewListener(panel, item, list);
    }

    @Override
    public void actionPerformed(ActionEvent event){
          panel.deselectOthers(item);
          list.getStyle().setOpacity(90);
          panel.cardList.refresh();
    }
}
