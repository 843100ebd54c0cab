// The owner of a form's field rules (FormRuleListener): told when applying the rules changed the
// model, so that it can rebuild its panel. Also reached as api.ModelListener.
package api;

import app.model.FormRuleListener;

public interface ListenerOwner {

    void onModelChanged(FormRuleListener source);

    /** The rules of `source` were applied: the owner hears it as a model change. */
    default void removeListener(FormRuleListener source) { onModelChanged(source); }
}
