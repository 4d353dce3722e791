/*
 * Tests of UI helper jobs: age from a birth date, image URL building, date formatting, filling a
 * filter grid from an entity's fields, and opening a configuration page from a caller view.
 * uiHelpers reads the result lines of the ui-helpers request by index. The other two tests prepare
 * that request, then call FilterGridUtils and OpenPageUtil directly on objects built in the test.
 * In openConfigPage, a root view, an app view and a caller view below the root are built so the
 * test can see which view gets the shown form and which gets the sent action.
 */
package kd.tsc.recru.business.infra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;

import org.junit.jupiter.api.Test;

import stub.RequestRun;
import stub.Runner;

class UiJobsTest {
    @Test
    void uiHelpers() {
        List<JSONObject> out = RequestRun.run("ui-helpers");
        // The expected age is computed from today's date, so the check stays right as time passes.
        assertEquals(Period.between(LocalDate.of(1990, 6, 15), LocalDate.now()).getYears(), out.get(0).getIntValue("result"));
        assertEquals("IllegalArgumentException: 出生日期不能在当前日期之后！", out.get(1).getString("error"));
        assertTrue(out.get(2).getString("result").matches("http://127\\.0\\.0\\.1:\\d+/images/logo\\.png"));
        // A URL that already starts with HTTPS, in any letter case, is returned unchanged.
        assertEquals("HTTPS://cdn.example/a.png", out.get(3).getString("result"));
        assertEquals("2025-03-01 08:30:00", out.get(4).getString("result"));
        assertEquals("2025-03-01", out.get(5).getString("result"));
        // Call 6 gives an empty string.
        assertEquals("", out.get(6).getString("result"));
    }

    @Test
    void filterPanelLeavesOutPictures() {
        Runner.prepare(RequestRun.request("ui-helpers"));
        FilterGrid grid = new FilterGrid();
        FilterGridUtils.setFilterControl("recru_team", grid);
        List<Object> names = new ArrayList<>();
        grid.getFilterColumns().forEach(c -> names.add(c.get("fieldName")));
        // Picture fields such as logo are left out, while date and text fields are listed.
        assertTrue(names.contains("start_date") && names.contains("name") && !names.contains("logo"));
        assertEquals("recru_team", grid.getEntityNumber());
        // A blank entity number leaves the grid with no filter columns.
        FilterGridUtils.setFilterControl(" ", grid);
        assertTrue(grid.getFilterColumns().isEmpty());
    }

    @Test
    void openConfigPageInTheAppPage() {
        Runner.prepare(RequestRun.request("ui-helpers"));
        // The app page's id "recruuiRoot" is what openConfigPage finds for app "recru"; with app
        // "other" nothing is shown, as the end of this test checks.
        IFormView main = new IFormView("uiRoot", null, null);
        IFormView app = new IFormView("recruuiRoot", main, null);
        IFormView caller = new IFormView("uiCaller", main, null);
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("status", "1");
        parameter.put("caption", "团队");
        parameter.put("isModal", "Modal");
        parameter.put("filtercondition", "{\"filterRow\": [{\"fieldName\": \"status\", \"compareType\": \"=\", \"value\": \"C\"}]}");
        Map<String, Object> custom = new HashMap<>();
        custom.put("k", "v");
        Map<String, Object> params = new HashMap<>();
        params.put("view", caller);
        params.put("formnumber", "recru_team");
        params.put("parameter", parameter);
        params.put("customparameters", custom);
        OpenPageUtil.openConfigPage("recru", params);

        FormShowParameter shown = app.getShownForms().get(0);
        // The form is shown in the app page, and the caller is sent the app view.
        assertEquals(app, caller.getSentActions().get(0));
        assertEquals("recru", shown.getAppId());
        assertEquals("团队", shown.getCaption());
        // Status "1" gives EDIT, and "Modal" gives the modal show type.
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertFalse(shown.isShowTitle());
        assertEquals("list", shown.getCustomParam("type"));
        // The filtercondition JSON becomes a list filter; the value C comes out quoted.
        assertEquals("status = \"C\"", shown.getListFilterParameter().getFilter().toString());
        assertEquals("v", shown.getCustomParam("k"));
        assertEquals("recru", shown.getCustomParam("appid"));
        // The page id is the form number, an underscore, 16 digits and the root view's id.
        assertTrue(shown.getPageId().matches("recru_team_\\d{16}uiRoot"));

        // the app page itself opens a plain form, with no parameter map, as a new tab;
        // no app page: nothing is shown
        params.put("view", app);
        // Without a parameter map and with FormShowParameter as the type, the form id goes into a
        // custom parameter and the form opens in the main tab area.
        params.put("parametertype", "FormShowParameter");
        params.remove("parameter");
        OpenPageUtil.openConfigPage("recru", params);
        FormShowParameter tab = app.getShownForms().get(1);
        assertEquals("recru_team", tab.getCustomParam("formId"));
        assertEquals(ShowType.NewTabPage, tab.getOpenStyle().getShowType());
        assertEquals("_submaintab_", tab.getOpenStyle().getTargetKey());
        OpenPageUtil.openConfigPage("other", params);
        assertEquals(2, app.getShownForms().size());
        // The second open started from the app page itself, so the caller still has only its first
        // action.
        assertEquals(1, caller.getSentActions().size());
    }
}
