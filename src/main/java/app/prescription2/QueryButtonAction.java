package app.prescription2;

/**
 * An Action whose g handler ignores the event and calls runQuery on the QueryPanel given at
 * construction.
 */
class QueryButtonAction extends ui.Action {

    final BaseForm.QueryPanel query;

    QueryButtonAction(BaseForm.QueryPanel query, String name) {
        super(name);
        this.query = query;
    }

    public void g(events.ActionEvent event) {
        query.runQuery();
    }
}
