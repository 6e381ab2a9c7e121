/*
 * Drives the merged report archive form as a user would and checks the fi_archive operation it
 * runs. setUp sets user 7 and grants that user permission on org 1. It also seeds model 10 with
 * templates 21 and 22, a currency, a fiscal year, and periods 51 to 53. Scene 41 (MRpt) holds
 * periods 51 and 52, and scene 42 (QRpt) holds none. The tests pick orgs through the member picker
 * and fill the remaining fields in a fixed order with fillAfterOrg. They then cover confirm and
 * the background run, the order of the checks, the clearing of dependent fields and the filters of
 * the F7 lookups.
 */
package kd.fi.aef.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.harness.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper.ExecutedOperation;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.aef.entity.ArchiveRangeInfo;

/** The merged report archive form, opened through the harness and used as a user does. */
class MergeRptArchiveFormPluginTest {

    /**
     * Form shown by the org text button. closeChild hands its member rows back to the archive
     * form.
     */
    private static final String PICKER = "bcm_mulmemberf7base_tem";
    private static final long USER = 7L;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        PermissionServiceHelper.clear();
        OperationServiceHelper.EXECUTED.clear();
        // The id becomes the current user, so the permission granted on the next lines applies to
        // requests made in the tests.
        RequestContext.get().setUserId(USER);
        DataStore.save(AppMetadataCache.APP_ENTITY, "id", "aef-app", "number", "aef");
        PermissionServiceHelper.setPermItemOrgs(USER, "aef_archive", "/=N=NAA4+3V2", List.of(1L));
        DataStore.save("bcm_model", "id", 10L, "number", "M1");
        DataStore.save("bcm_model", "id", 11L, "number", "M2");
        // Both templates belong to model 10 and are the report ids the run sends.
        DataStore.save("bcm_templateentity", "id", 21L, "model", 10L);
        DataStore.save("bcm_templateentity", "id", 22L, "model", 10L);
        DataStore.save("bcm_currencymembertree", "id", 31L, "number", "CNY");
        DataStore.save("bcm_fymembertree", "id", 61L, "name", "FY2024");
        DynamicObjectCollection periods = new DynamicObjectCollection(new DynamicObjectType("sceneperiod"));
        // Periods get names M01 to M03. Only ids 51 and 52 (id < 53) join scene 41, so 53 never
        // appears in a filter or variable.
        for (long id = 51; id <= 53; id++) {
            DynamicObject period = DataStore.save("bcm_periodmembertree", "id", id, "name", "M0" + (id - 50));
            if (id < 53) {
                periods.addNew().set("fbasedataid", period);
            }
        }
        DataStore.save("bcm_scenemembertree", "id", 41L, "number", "MRpt", "model", 10L, "sceneperiod", periods);
        // Scene 42 has no periods, which yields the empty id list in the period filter.
        DataStore.save("bcm_scenemembertree", "id", 42L, "number", "QRpt", "model", 10L);
    }

    @Test
    void picksMembersAndRunsAnArchiveToTheFinalMessage() throws InterruptedException {
        FormView v = Host.open("aef_mergerptarchive");
        assertFalse(v.isVisible("allcount"));
        v.setValue("model", 10L);
        assertTrue(v.clickTextButton("org"));
        FormShowParameter picker = lastShown(v);
        assertEquals(PICKER, picker.getFormId());
        // The picker gets the model id as a string, and "[]" as Entity while no org is chosen.
        assertEquals("10", picker.getCustomParam("KEY_MODEL_ID"));
        assertEquals("[]", picker.getCustomParam("Entity"));
        // Two members come back. Their names are joined with a full-width semicolon.
        v.closeChild(PICKER, members("101", "O1", "Org A", "3", "102", "O2", "Org B", "1"));
        assertEquals("Org A；Org B", v.getModel().getValue("org"));
        fillAfterOrg(v, 5);

        // Answering Yes starts the run: the button is disabled and the count field is shown until
        // the run ends.
        v.click("doarchive");
        v.answerConfirm(MessageBoxResult.Yes);
        assertFalse(v.isEnabled("doarchive"));
        assertTrue(v.isVisible("allcount"));
        // After the pool finishes, the first tick reports 1 and posts the final tip, which is that
        // there is no data to archive. The next tick reports 0.
        assertTrue(ThreadPools.awaitAll(5000));
        assertEquals(1, v.tickProgress());
        assertEquals("暂无需要归档的数据。", lastTip(v));
        assertTrue(v.isEnabled("doarchive"));
        assertFalse(v.isVisible("allcount"));
        assertEquals(0, v.tickProgress());

        ExecutedOperation op = OperationServiceHelper.EXECUTED.get(0);
        assertEquals("fi_archive", op.getOperationKey());
        assertEquals("aef_archive", op.getEntityNumber());
        Map<String, String> vars = op.getVariables();
        assertEquals("reportform", vars.get("archivetype"));
        assertEquals("0", vars.get("archiveplan"));
        assertEquals("1", vars.get("mergeRptArchivePage"));
        assertEquals("MRpt", vars.get("bcmsceneType"));
        assertEquals("41", vars.get("bcmscene"));
        assertEquals("FY2024", vars.get("bcmfyName"));
        assertEquals("61", vars.get("bcmfy"));
        // bcmperiod is Base64-serialized and holds a map from each chosen period id to its name.
        assertEquals(Map.of(51L, "M01", 52L, "M02"), SerializationUtils.deSerializeFromBase64(vars.get("bcmperiod")));
        ArchiveRangeInfo info = SerializationUtils.fromJsonString(vars.get("mergeRptArchiveRangeJsonInfo"), ArchiveRangeInfo.class);
        assertEquals(10L, info.getModelId());
        assertEquals(List.of(21L, 22L), info.getReportEntityIds());
        // The amount unit "1000" becomes the int 1000.
        assertEquals(1000, info.getAmountUnit());
        assertEquals(31L, info.getCurrencyId());
        // Each org keeps id, number, name and scope, taken from mid1, mnum1, mname1 and
        // filltypevalue1.
        List<Map> orgs = SerializationUtils.fromJsonStringToList(info.getOrgJson(), Map.class);
        assertEquals(Map.of("id", "101", "number", "O1", "name", "Org A", "scope", "3"), orgs.get(0));
    }

    @Test
    void runChecksPermissionThenEachFieldInOrder() {
        FormView v = Host.open("aef_mergerptarchive");
        // Without permission, the run stops at the permission tip before any confirm is asked.
        PermissionServiceHelper.clear();
        v.click("doarchive");
        assertEquals("您没有会计档案归档的归档操作权限。", lastTip(v));
        assertFalse(v.isConfirmPending());
        PermissionServiceHelper.setAllOrgPerm(USER, true);
        String[] messages = {"请先选择体系。", "请选择归档组织。", "请选择报表。", "请选择金额单位。", "请选择币别。",
            "请选择情景。", "请选择财年。", "请选择期间。"};
        // Each step sets one more field, and the next missing one is the one reported. At step 3,
        // fillAfterOrg(v, 0) fills only the report, so the amount unit tip follows. The button is
        // enabled again after every failure.
        for (int step = 0; step < messages.length; step++) {
            if (step == 1) {
                v.setValue("model", 10L);
            } else if (step == 2) {
                pickOrg(v);
            } else if (step > 2) {
                fillAfterOrg(v, step - 3);
            }
            v.click("doarchive");
            v.answerConfirm(MessageBoxResult.Yes);
            assertEquals(messages[step], lastTip(v));
            assertTrue(v.isEnabled("doarchive"));
        }
        // With everything filled, answering No runs nothing. The earlier failed checks ran nothing
        // either.
        v.click("doarchive");
        v.answerConfirm(MessageBoxResult.No);
        assertTrue(OperationServiceHelper.EXECUTED.isEmpty());
    }

    @Test
    void modelChangeClearsItsDependentsAndSceneChangeClearsPeriods() {
        FormView v = Host.open("aef_mergerptarchive");
        v.setValue("model", 10L);
        pickOrg(v);
        fillAfterOrg(v, 5);
        // Changing the scene clears the periods but keeps the fiscal year.
        v.setValue("bcmscene", 42L);
        assertTrue(periods(v).isEmpty());
        assertEquals(61L, v.getModel().getValue("bcmfy_id"));
        v.setValue("bcmperiod", List.of(51L));
        // Clearing the model keeps the scene. Switching to model 11 clears org, currency, scene,
        // year, reports and periods, but leaves the amount unit.
        v.setValue("model", null);
        assertEquals(42L, v.getModel().getValue("bcmscene_id"));
        v.setValue("model", 11L);
        for (String key : new String[]{"org", "orgjson", "currency", "bcmscene", "bcmfy"}) {
            Object value = v.getModel().getValue(key);
            assertTrue(value == null || "".equals(value), key);
        }
        assertTrue(((DynamicObjectCollection) v.getModel().getValue("reportform")).isEmpty());
        assertTrue(periods(v).isEmpty());
        assertEquals("1000", v.getModel().getValue("amountunit"));
    }

    @Test
    void memberPickerNeedsAModelAndItsReturnSetsOrClearsTheOrgs() {
        FormView v = Host.open("aef_mergerptarchive");
        // Without a model, the button only tips and shows no form.
        v.clickTextButton("org");
        assertEquals("请先选择体系。", lastTip(v));
        assertTrue(v.getShownForms().isEmpty());
        v.setValue("model", 10L);
        pickOrg(v);
        String json = (String) v.getModel().getValue("orgjson");
        v.clickTextButton("org");
        // The current orgjson is passed to the picker as Entity.
        assertEquals(json, lastShown(v).getCustomParam("Entity"));
        // A null return keeps the chosen orgs. An empty collection clears both org and orgjson.
        v.closeChild(PICKER, null);
        assertEquals("Org A", v.getModel().getValue("org"));
        v.closeChild(PICKER, members());
        assertEquals("", v.getModel().getValue("org"));
        assertEquals("", v.getModel().getValue("orgjson"));
        pickOrg(v);
        // Clearing the org text also clears orgjson.
        v.setValue("org", "");
        assertEquals("", v.getModel().getValue("orgjson"));
    }

    @Test
    void lookupsFilterByModelAndPeriodsByScene() {
        FormView v = Host.open("aef_mergerptarchive");
        // Each lookup needs a model first: it opens nothing and tips.
        for (String key : new String[]{"reportform", "currency", "bcmscene", "bcmfy", "bcmperiod"}) {
            assertNull(v.openF7(key), key);
            assertEquals("请先选择体系。", lastTip(v));
        }
        v.setValue("model", 10L);
        assertEquals("[model.id = 10]", filters(v, "reportform"));
        assertEquals("[model.id = 10, isleaf = true]", filters(v, "currency"));
        assertEquals("[model = 10, enable = 1, isleaf = true, aggoprt = 1]", filters(v, "bcmfy"));
        // Scenes are limited to the numbers MRpt, QRpt and ARpt.
        assertEquals("[model = 10, enable = 1, isleaf = true, number in [MRpt, QRpt, ARpt]]", filters(v, "bcmscene"));
        // Periods also need a scene.
        assertNull(v.openF7("bcmperiod"));
        assertEquals("请先选择情景。", lastTip(v));
        v.setValue("bcmscene", 41L);
        // The period ids come from the chosen scene's sceneperiod rows.
        assertEquals("[model = 10, enable = 1, isleaf = true, id in [51, 52]]", filters(v, "bcmperiod"));
        v.setValue("bcmscene", 42L);
        assertEquals("[model = 10, enable = 1, isleaf = true, id in []]", filters(v, "bcmperiod"));
    }

    /** Fills report, amount unit, currency, scene, year and periods: the first count of them. */
    private static void fillAfterOrg(FormView v, int count) {
        Object[][] values = {{"reportform", List.of(21L, 22L)}, {"amountunit", "1000"}, {"currency", 31L},
            {"bcmscene", 41L}, {"bcmfy", 61L}, {"bcmperiod", List.of(51L, 52L)}};
        // count is inclusive, so count + 1 fields are set. count 5 sets all six, and the second
        // bound stops larger counts.
        for (int i = 0; i <= count && i < values.length; i++) {
            v.setValue((String) values[i][0], values[i][1]);
        }
    }

    private static void pickOrg(FormView v) {
        v.clickTextButton("org");
        v.closeChild(PICKER, members("101", "O1", "Org A", "1"));
    }

    /**
     * cols comes in groups of four, and a length that is not a multiple of 4 throws. No arguments
     * give an empty collection, which is how the tests clear the orgs.
     */
    private static DynamicObjectCollection members(String... cols) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("member"));
        for (int i = 0; i < cols.length; i += 4) {
            DynamicObject r = rows.addNew();
            r.set("mid1", cols[i]);
            r.set("mnum1", cols[i + 1]);
            r.set("mname1", cols[i + 2]);
            r.set("filltypevalue1", cols[i + 3]);
        }
        return rows;
    }

    private static String filters(FormView v, String key) {
        ListShowParameter p = v.openF7(key);
        List<QFilter> filters = p.getListFilterParameter().getQFilters();
        return filters.toString();
    }

    private static DynamicObjectCollection periods(FormView v) {
        return (DynamicObjectCollection) v.getModel().getValue("bcmperiod");
    }

    private static FormShowParameter lastShown(FormView v) {
        List<FormShowParameter> shown = v.getShownForms();
        return shown.get(shown.size() - 1);
    }

    /**
     * Unlike FieldMappingTest's helper, this one requires at least one notification and asserts
     * that it is a tip.
     */
    private static String lastTip(FormView v) {
        List<FormView.Notification> n = v.getNotifications();
        FormView.Notification last = n.get(n.size() - 1);
        assertEquals("tip", last.kind());
        return last.text();
    }
}
