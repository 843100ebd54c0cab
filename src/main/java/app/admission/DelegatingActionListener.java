/*
 * Wraps a CacheGenerationScreen behind the ActionListener interface through the static create
 * factory, so it can be handed to components that take only listeners; the event itself is never
 * read.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;

/**
 * Closes the owner (its Cancel button) on every action event.
 */
final class DelegatingActionListener implements ActionListener {
    private final CacheGenerationScreen owner;
    
    private DelegatingActionListener(CacheGenerationScreen worker) {
        this.owner=worker;
    }
    
    public static ActionListener create(CacheGenerationScreen worker) {
        return new DelegatingActionListener(worker);
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
        this.owner.close();
    }
}
