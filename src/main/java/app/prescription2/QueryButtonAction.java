package app.prescription2;

/**
 * Action that runs the owning query panel's query when fired.
 */
class QueryButtonAction extends h1.n_2 {

    final BaseForm.QueryPanel query;

    QueryButtonAction(BaseForm.QueryPanel query, String name) {
        super(name);
        this.query = query;
    }

    public void g(j1.a_2 event) {
        query.runQuery();
    }
}
