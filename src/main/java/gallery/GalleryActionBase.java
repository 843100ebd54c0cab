/*
 * Abstract ActionEvent subclass that passes source and type straight to ActionEvent.
 */
package gallery;

import events.ActionEvent;

public abstract class GalleryActionBase<T> extends ActionEvent {

    public GalleryActionBase(Object source, ActionEvent.Type type) {
        super(source, type);
    }
}
