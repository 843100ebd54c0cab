package app.pdf;

import api.Record;
import api.RecordSet;
import api.ServiceException;
import app.model.Evolution;
import com.codename1.util.SuccessCallback;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import ui.Action;
import ui.Application;
import ui.Browser;
import ui.Screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The HTML evolution form: shows an evolution template (evolutions/getTemplateByIdText, or the one
 * a cached evolution keeps) in the browser. The template's fields name their variables as
 * ng-model="variables.iwvar_x"; the page keeps them in $scope.variables and reports each change
 * through a JavaScript callback, so getValues/setValues read and write the same map. Image and PDF
 * variables open ImageChooserPanel and PdfAttachPanel (an image variable holds the image file's
 * path, a PDF variable the id of the uploaded PDF). The listeners hear when a page has loaded.
 */
public class SelectionController extends Browser {

    private final app.evolution.EvolutionScreen owner;
    private String html = "";
    private String fichaId = "";
    private String textId = "";
    private String patientId = "";
    private String consistFunction;
    private boolean templateLoaded;
    private boolean pageLoaded;
    private HashMap<String, String> variables = new HashMap<String, String>();
    private HashMap selection = new HashMap();
    private final ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

    // Binds the fields to $scope.variables and the images / PDF holders to their choosers.
    private static final String BIND_SCRIPT = "function iwBind(){var els=document.querySelectorAll('[ng-model]');"
            + "for(var i=0;i<els.length;i++){(function(e){var n=e.getAttribute('ng-model').replace('variables.','');"
            + "var v=$scope.variables[n];var chk=e.type=='checkbox'||e.type=='radio';"
            + "if(chk){e.checked=(v==e.value||(e.type=='checkbox'&&v=='true'));}else if(v!=null){e.value=v;}"
            + "var f=function(){if(e.type=='radio'&&!e.checked)return;var x=e.type=='checkbox'?(e.checked?'true':'false'):e.value;"
            + "$scope.variables[n]=x;var r=n+'='+x;if(chk||e.tagName=='SELECT')iwSelect(r);else if(e.type=='date')iwDate(r);"
            + "else if(e.type=='time')iwTime(r);else if(e.type=='datetime-local')iwDateTime(r);else iwValue(r);};"
            + "e.addEventListener('change',f);if(!chk)e.addEventListener('input',f);})(els[i]);}"
            + "var imgs=document.querySelectorAll('img[ng-src]');for(var j=0;j<imgs.length;j++){(function(g){"
            + "var m=/variables\\.(iwvar_[^}]*)/.exec(g.getAttribute('ng-src'));if(!m)return;var n=m[1];"
            + "if($scope.variables[n])g.src=$scope.variables[n];g.onclick=function(){iwImage(n);};})(imgs[j]);}"
            + "var pdfs=document.querySelectorAll('[iw-pdf]');for(var k=0;k<pdfs.length;k++){(function(p){"
            + "var n=p.getAttribute('iw-pdf').replace('variables.','');p.onclick=function(){iwPdf(n);};})(pdfs[k]);}}";

    public SelectionController(app.evolution.EvolutionScreen owner) {
        this.owner = owner;
        // a loaded page is kept (render updates it in place), so its callbacks are installed once per browser and a
        // listener that sets values (OfflineEvolutionEditor's) does not reload it in a loop
        u9("onLoad", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pageLoaded = true;
                installCallbacks();
                fireLoaded();
            }
        });
    }

    private void installCallbacks() {
        com.codename1.ui.BrowserComponent b = getBrowserPeer();
        b.addJSCallback("window.iwValue=function(s){callback.onSuccess(s);};", wrap(ComboValueListener.create(this)));
        b.addJSCallback("window.iwSelect=function(s){callback.onSuccess(s);};", wrap(ComboSelectListener.create(this)));
        b.addJSCallback("window.iwDate=function(s){callback.onSuccess(s);};", wrap(DateChangeListener.create(this)));
        b.addJSCallback("window.iwTime=function(s){callback.onSuccess(s);};", wrap(TimeChangeListener.create(this)));
        b.addJSCallback("window.iwDateTime=function(s){callback.onSuccess(s);};", wrap(ResultListener.create(this)));
        b.addJSCallback("window.iwImage=function(s){callback.onSuccess(s);};", wrap(ViewPdfEventListener.create(this)));
        b.addJSCallback("window.iwPdf=function(s){callback.onSuccess(s);};", wrap(SelectionListener.create(this)));
    }

    /** Hands the page's value (a Codename One JSRef) to a forwarder as the code's Browser.JSRef. */
    private static SuccessCallback<com.codename1.ui.BrowserComponent.JSRef> wrap(final SuccessCallback forwarder) {
        return new SuccessCallback<com.codename1.ui.BrowserComponent.JSRef>() {
            @Override
            public void onSucess(com.codename1.ui.BrowserComponent.JSRef value) {
                forwarder.onSucess(new Browser.JSRef(value));
            }
        };
    }

    private void fireLoaded() {
        for (ActionListener l : new ArrayList<ActionListener>(listeners)) {
            l.actionPerformed(new ActionEvent(this));
        }
    }

    /** Shows the template with the current variables. */
    private void render() {
        StringBuilder vars = new StringBuilder("{");
        for (Map.Entry<String, String> e : variables.entrySet()) {
            if (vars.length() > 1) {
                vars.append(',');
            }
            vars.append(jsString(e.getKey())).append(':').append(jsString(e.getValue()));
        }
        vars.append('}');
        if (pageLoaded) {
            getBrowserPeer().execute("document.body.innerHTML=" + jsString(html) + ";window.$scope={variables:" + vars + "};iwBind();");
            return;
        }
        Q9("<html><head><meta charset=\"UTF-8\"></head><body>" + html + "<script>window.$scope={variables:" + vars
                + "};" + BIND_SCRIPT + "iwBind();</script></body></html>", null);
    }

    private static String jsString(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** A variable the page reports as "name=value". */
    private void onValue(Browser.JSRef ref) {
        String s = ref.getPeer().getValue();
        int eq = s == null ? -1 : s.indexOf('=');
        if (eq > 0) {
            variables.put(s.substring(0, eq), s.substring(eq + 1));
        }
    }

    static void handleValueChange(SelectionController controller, Browser.JSRef ref) {
        controller.onValue(ref);
    }

    static void handleSelect(SelectionController controller, Browser.JSRef ref) {
        controller.onValue(ref);
        String s = ref.getPeer().getValue();
        controller.selection.put(s.substring(0, Math.max(0, s.indexOf('='))), s.substring(s.indexOf('=') + 1));
    }

    static void handleClick(SelectionController controller, Browser.JSRef ref) {
        controller.onValue(ref);
    }

    static void onCalendarChanged(SelectionController controller, Browser.JSRef ref) {
        controller.onValue(ref);
    }

    static void onTimeChanged(SelectionController controller, Browser.JSRef ref) {
        controller.onValue(ref);
    }

    static void onDateTimeSubmitted(SelectionController controller, Browser.JSRef ref) {
        controller.onValue(ref);
    }

    /** Shows the form again (its screen) with the current values. */
    static void viewHandler(SelectionController controller, ActionEvent event) {
        controller.render();
    }

    /** An image variable was touched: ImageChooserPanel picks (or clears) its image. */
    static void onImageSelected(final SelectionController controller, Browser.JSRef ref) {
        final String name = ref.getPeer().getValue();
        final Screen back = Application.getInstance().getCurrent();
        final ImageChooserPanel panel = new ImageChooserPanel(name, controller.variables.get(name));
        panel.kb(new Action(panel.translate("TT_Back")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (panel.getPendingAction() == panel.ACTION_SELECT) {
                    controller.variables.put(name, panel.getImagePath());
                } else {
                    controller.variables.remove(name);
                }
                controller.render();
                back.showBack();
            }
        });
        panel.show();
    }

    /** A PDF variable was touched: PdfAttachPanel attaches, views or detaches its PDF. */
    static void onFileSelected(final SelectionController controller, Browser.JSRef ref) {
        final String name = ref.getPeer().getValue();
        final Screen back = Application.getInstance().getCurrent();
        final PdfAttachPanel panel = new PdfAttachPanel(name, controller.variables.get(name));
        panel.kb(new Action(panel.translate("TT_Back")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.variables.put(name, panel.getPdfId());
                controller.render();
                back.showBack();
            }
        });
        panel.show();
    }

    /**
     * Shows a template of evolutions/getTemplateByIdText (rsTemplateInfo: HTML, IDTEMPLATE, IDTEXT and
     * CONSISTFUNCTION, the template's consistency function if it has one). The token is the
     * session's, for the page's own requests.
     */
    public void fillFromTemplate(Map<String, RecordSet> result, String token) {
        Record info = result.get("rsTemplateInfo").records.get(0);
        fichaId = text(info, "IDTEMPLATE", fichaId);
        textId = text(info, "IDTEXT", textId);
        consistFunction = text(info, "CONSISTFUNCTION", null);
        resetTemplate(info.getField("HTML").getString(), null);
    }

    private static String text(Record r, String field, String otherwise) {
        return r.getField(field) == null || r.getField(field).getValue() == null ? otherwise : r.getField(field).getValue().toString();
    }

    /** Shows another template (an empty one clears the form); values of the same names stay. */
    public void resetTemplate(String templateHtml, HashMap<String, String> values) {
        html = templateHtml == null ? "" : templateHtml;
        if (values != null) {
            variables = new HashMap<String, String>(values);
        }
        templateLoaded = html.length() > 0;
        render();
    }

    /** Shows a cached evolution: its template, values and selection. */
    public void populate(Evolution evolution, Object config) {
        fichaId = String.valueOf(evolution.getTemplateId());
        patientId = String.valueOf(evolution.getAdmissionId());
        if (evolution.getDefaultValues() != null) {
            selection = new HashMap(evolution.getDefaultValues());
        }
        resetTemplate(evolution.j(), evolution.getValues());
    }

    public HashMap<String, String> getValues() {
        return new HashMap<String, String>(variables);
    }

    public void setValues(HashMap<String, String> values) {
        variables = new HashMap<String, String>(values);
        render();
    }

    public void applyValues(Map<String, String> values) {
        setValues(new HashMap<String, String>(values));
    }

    public HashMap getSelection() {
        return selection;
    }

    /** The template's HTML (kept with an offline evolution, which populate shows again). */
    public String getText() {
        return html;
    }

    /** The variables chosen in the form's selections (lists, options, check boxes). */
    public ArrayList<String> getComboItems() {
        return new ArrayList<String>(selection.keySet());
    }

    /** The image variables of the template: its img elements with ng-src="{{variables.iwvar_x}}". */
    public ArrayList<String> getImages() {
        return names("<img[^>]*ng-src=\"\\{\\{variables\\.(iwvar_[^}\"]*)\\}\\}\"");
    }

    /** The image variables, whose files are uploaded with the evolution. */
    public ArrayList<String> getKeys() {
        return getImages();
    }

    /** The PDF variables of the template (elements with iw-pdf="variables.iwvar_x"). */
    public ArrayList<String> getAdditionalKeys() {
        return names("iw-pdf=\"variables\\.(iwvar_[^\"]*)\"");
    }

    private ArrayList<String> names(String regex) {
        ArrayList<String> out = new ArrayList<String>();
        Matcher m = Pattern.compile(regex).matcher(html);
        while (m.find()) {
            out.add(m.group(1));
        }
        return out;
    }

    /** The values sent for the image variables: their files' paths. */
    public HashMap<String, String> getExtraValues() {
        HashMap<String, String> out = new HashMap<String, String>();
        for (String name : getImages()) {
            out.put(name, variables.get(name));
        }
        return out;
    }

    public void removeKey(String key) {
        variables.remove(key);
    }

    /** Whether the template has a consistency function that the values must pass. */
    public boolean hasValidation() {
        return consistFunction != null && consistFunction.length() > 0;
    }

    /**
     * The values as the template's consistency function returns them (evolutions/
     * execConsistPluggedFunction), with ConsistResult and, on a failure, displayError.
     */
    public Map readValues() throws ServiceException {
        return IwMobileApp.getInstance().getActiveService().execConsistPluggedFunctionSync(textId, fichaId, getPatientId(), getPatientId(), getValues());
    }

    public String getFichaId() {
        return fichaId;
    }

    /** The patient (admission) of a shown cached evolution, else the one the screen was opened for. */
    public String getPatientId() {
        return patientId.length() > 0 ? patientId : String.valueOf(owner.getAdmissionId());
    }

    public boolean isTemplateLoaded() {
        return templateLoaded;
    }

    public boolean isLoaded() {
        return isTemplateLoaded();
    }

    /** Told each time a page of the form has loaded. */
    public void addListener(ActionListener l) {
        listeners.add(l);
    }

    public void addSelectionListener(ActionListener l) {
        addListener(l);
    }
}
