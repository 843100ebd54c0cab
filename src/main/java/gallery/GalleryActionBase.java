package gallery;

import j1.a_2;

public abstract class GalleryActionBase<T> extends a_2 {

    /**
     * Adds nothing of its own; source and type go straight to a_2.
     */
    public GalleryActionBase(Object source, a_2.a_3 type) {
        super(source, type);
    }
}
