/*
 * OpenGallery-typed event with a null source, carrying a listener and an integer index in private
 * fields.
 */
package gallery;

import events.ActionListener;

public class GalleryAction extends GalleryActionBase<Void> {
    private ActionListener listener;
    private int index;

    public GalleryAction(ActionListener listener, int index) {
        super(null, events.ActionEvent.Type.OpenGallery);
        this.listener = listener;
        this.index = index;
    }

}
