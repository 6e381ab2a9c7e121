/*
 * Static test data for the scheme tests. reset() empties DataStore and BaseDataServiceHelper and
 * makes org 9 current. It stores orgs 7 to 9, registers bill and report form entities with their
 * app and cloud, and adds tax types 31 and 32. scheme() builds and stores a scheme from key/value
 * rows. open() creates a form for an id and params.
 */
package kd.fi.aef.formplugin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.harness.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** Data of the scheme tests: orgs, the host's form registry, schemes and archive records. */
final class SchemeFixture {
    static final String TAX_CLOUD = "/RFOWJE1X=MZ";

    private SchemeFixture() {
    }

    static void reset() {
        DataStore.clear();
        BaseDataServiceHelper.clear();
        // Org 9 is the last of the orgs 7 to 9 stored below.
        RequestContext.get().setOrgId(9L);
        for (long id = 7; id <= 9; id++) {
            DataStore.save("bos_org", "id", id, "name", "org" + id);
        }
        form("gl_voucher", "gl", "FI", "BillFormModel");
        form("gl_rpt_generalledger", "gl", "FI", "ReportFormModel");
        form("er_tripreimbursebill", "er", "FI", "BillFormModel");
        form("bei_elecstatement", "bei", "FI", "BillFormModel");
        form("aef_archivescheme", "/T89/HOQNVSV", "FI", "BillFormModel");
        form("tcvat_nsrxx", "tcvat", TAX_CLOUD, "BillFormModel");
        form("itp_taxbill", "itp", TAX_CLOUD, "BillFormModel");
        DataStore.save("tccit_taxtype", "id", 31L, "number", "T1");
        DataStore.save("tccit_taxtype", "id", 32L, "number", "T2");
    }

    /**
     * The app record is saved first so the entity object can reference it as bizappid.
     */
    private static void form(String number, String app, String cloud, String modelType) {
        DynamicObject bizApp = DataStore.save("bos_devportal_bizapp", "id", app, "bizcloud", cloud);
        DataStore.save("bos_entityobject", "id", number, "number", number, "name", number, "modeltype", modelType, "bizappid", bizApp);
    }

    /** A stored scheme; each row is given as key/value pairs. */
    static long scheme(String archiveType, Object[]... rows) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("aef_archivescheme");
        s.set("number", "S-" + archiveType);
        s.set("archivetype", archiveType);
        for (Object[] kv : rows) {
            DynamicObject row = s.getDynamicObjectCollection("entryentity").addNew();
            for (int i = 0; i < kv.length; i += 2) {
                row.set((String) kv[i], kv[i + 1]);
            }
        }
        DataStore.save(s);
        return s.getLong("id");
    }

    /**
     * Varargs wrapper so that the calls to scheme() read as a list of rows.
     */
    static Object[] row(Object... kv) {
        return kv;
    }

    /** Opens a form behind its licence check: the view and plug-ins, events from initialize on. */
    static FormView open(String formId, Object pk, Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setCustomParams(params);
        FormView v = Host.create(p);
        v.openBehindPreOpen();
        return v;
    }

    /**
     * Gives null when nothing was notified.
     */
    static String lastTip(FormView v) {
        return v.getNotifications().isEmpty() ? null : v.getNotifications().get(v.getNotifications().size() - 1).text();
    }
}
