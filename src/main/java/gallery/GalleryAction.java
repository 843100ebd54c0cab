package gallery;

import j1.b_2;

public class GalleryAction extends GalleryActionBase<Void> {
    private b_2 listener;
    private int index;

    public GalleryAction(b_2 listener, int index) {
        // The source is always null and the type is always OpenGallery.
        super(null, j1.a_2.a_3.OpenGallery);
        this.listener = listener;
        this.index = index;
    }

}
