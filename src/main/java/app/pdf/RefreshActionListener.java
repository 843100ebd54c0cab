package app.pdf;

import ui.Button2;
import ui.Component;
import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

/**
 * Listener de ação para atualizar o layout ao selecionar um item.
 * Aplica alterações de expansão e atualiza a interface.
 */
final class RefreshActionListener implements ActionListener {

    // Referências externas utilizadas pela implementação
    private final PrescriptionPanel owner;
    private final SelectableRow source;
    private final Panel container;
    private final Button2 button;
    private final Component component;

    private RefreshActionListener(PrescriptionPanel owner,
                                  SelectableRow source,
                                  Panel container,
                                  Button2 button,
                                  Component component) {
        this.owner = owner;
        this.source = source;
        this.container = container;
        this.button = button;
        this.component = component;
    }

    // Cria uma instância já vinculada à fonte de eventos
    public static ActionListener create(PrescriptionPanel owner,
                                        SelectableRow source,
                                        Panel container,
                                        Button2 button,
                                        Component component) {
        return new RefreshActionListener(owner, source, container, button, component);
    }

    /**
     * Runs on every action on the row. The rows are restyled and the list is laid out again
     * whether or not the details toggle.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // Other rows are dimmed to 30 before this row is raised to 90, so exactly one row keeps
        // the highlight.
        owner.resetOtherGroups(source);
        container.getStyle().setTransparency(90);
        // Se for o botão de detalhe do item clicado, alterna hide/show
        if (owner.detailPanels != null && owner.detailPanels.length > 0) {
            // Alterna visibilidade do painel de detalhes
            Component target = source.getComponentAt(event.getX(), event.getY());
            // Only a hit on the expand button toggles the details. A click anywhere else on the
            // row just highlights it.
            if (target == button) {
                component.setVisible(!component.isVisible());
                // Reads the visibility that was just set, so the hidden flag is always its
                // opposite.
                component.setHidden(!component.isVisible(), false);
                // The open icon shows while details are visible and the closed icon while they are
                // hidden, matching the initial closed state.
                if (component.isVisible()) {
                    button.setIcon(owner.iconOpen);
                } else {
                    button.setIcon(owner.iconClosed);
                }
                button.repaint();
            }
        }
        // Showing or hiding details changes the row height, so the whole list is laid out again.
        owner.listPanel.revalidate();
    }
}
