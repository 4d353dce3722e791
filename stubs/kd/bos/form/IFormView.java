/**
 * Stand-in for the platform's kd.bos.form.IFormView: a page of the client. Views are found by page id among
 * the views made in this process; each keeps the forms it was asked to show and the views whose actions it sent.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IFormView {
    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();

    private final String pageId;
    private final IFormView mainView;
    private final FormShowParameter formShowParameter;
    private final List<FormShowParameter> shown = new ArrayList<>();
    private final List<IFormView> sentActions = new ArrayList<>();

    /** A view with the page id, under the main view (null for a main view), opened with the parameter. */
    public IFormView(String pageId, IFormView mainView, FormShowParameter formShowParameter) {
        this.pageId = pageId;
        this.mainView = mainView;
        this.formShowParameter = formShowParameter == null ? new FormShowParameter() : formShowParameter;
        this.formShowParameter.setPageId(pageId);
        VIEWS.put(pageId, this);
    }

    public String getPageId() {
        return pageId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    public void showForm(FormShowParameter parameter) {
        synchronized (shown) {
            shown.add(parameter);
        }
    }

    public void sendFormAction(IFormView view) {
        synchronized (sentActions) {
            sentActions.add(view);
        }
    }

    /** Stand-in support: the forms this view was asked to show, oldest first. */
    public List<FormShowParameter> getShownForms() {
        synchronized (shown) {
            return new ArrayList<>(shown);
        }
    }

    /** Stand-in support: the views whose actions this view sent. */
    public List<IFormView> getSentActions() {
        synchronized (sentActions) {
            return new ArrayList<>(sentActions);
        }
    }
}
