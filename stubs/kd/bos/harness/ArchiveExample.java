// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.harness;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;

/** The host's part of an archive run: seeds data, opens aef_archive, archives, prints what the user sees. */
public final class ArchiveExample {
    private static final String[] FIELDS = {"archiveplan", "org", "booktype", "startperiod", "endperiod",
        "fadepreuse", "daterange", "bcmscene", "bcmfy", "bcmperiod"};
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    public static void main(String[] args) throws InterruptedException {
        seed();
        FormView view = Host.open("aef_archive");
        show("Opened aef_archive", view);
        for (String key : new String[]{"org", "archiveplan", "booktype", "startperiod", "endperiod"}) {
            ListShowParameter f7 = view.openF7(key);
            System.out.println("  F7 of " + key + " offers " + (f7 == null ? "nothing (cancelled)"
                : names(f7.getBillFormId(), f7.getListFilterParameter().getAllFilters())));
        }
        view.setValue("archiveplan", DataStore.rows("aef_archivescheme").get(1).getPkValue());
        show("Scheme changed to the bill scheme", view);
        view.setValue("archiveplan", DataStore.rows("aef_archivescheme").get(0).getPkValue());
        view.setValue("org", DataStore.rows("bos_org").get(1).getPkValue());
        show("Scheme back to GL vouchers, org changed to the branch (no books)", view);
        view.setValue("org", DataStore.rows("bos_org").get(0).getPkValue());
        show("Org back to the head office", view);
        view.click("doarchive");
        System.out.println("\nConfirm: " + view.getConfirmMessage());
        view.answerConfirm(MessageBoxResult.Yes);
        System.out.println("Yes -> archive button enabled: " + view.isEnabled("doarchive")
            + ", counters shown: " + view.isVisible("hasarchievecount"));
        for (int tick = 1; view.tickProgress() > 0; tick++) {
            System.out.println("Tick " + tick + ": archived " + label(view, "hasarchievecount") + " of "
                + label(view, "allcount") + (view.isEnabled("doarchive") ? ", run finished" : ", running"));
            ThreadPools.awaitAll(1000);
        }
        System.out.println("The task ran " + OperationServiceHelper.EXECUTED.get(0).getOperationKey()
            + " with " + OperationServiceHelper.EXECUTED.get(0).getVariables());
        view.getNotifications().forEach(n -> System.out.println("[" + n.kind() + "] " + n.text()));
        System.out.println("Archive button enabled: " + view.isEnabled("doarchive"));
    }

    private static void show(String title, FormView view) {
        System.out.println("\n" + title);
        for (String key : FIELDS) {
            if (view.isVisible(key)) {
                Object v = "daterange".equals(key) ? DAY.format(view.getModel().getValue("startdate")) + " .. "
                    + DAY.format(view.getModel().getValue("enddate")) : view.getModel().getValue(key);
                System.out.println("  " + key + ": " + (v instanceof DynamicObject ? ((DynamicObject) v).getString("name") : v));
            }
        }
        view.getNotifications().forEach(n -> System.out.println("  [" + n.kind() + "] " + n.text()));
    }

    private static List<String> names(String entity, List<QFilter> filters) {
        List<String> names = new ArrayList<>();
        DataStore.load(entity, filters.toArray(new QFilter[0])).forEach(r -> names.add(r.getString("name")));
        return names;
    }

    private static String label(FormView view, String key) {
        return ((kd.bos.form.control.Label) view.getControl(key)).getText();
    }

    private static void seed() {
        long user = 1001L;
        RequestContext.get().setUserId(user);
        DynamicObject app = DataStore.save("bos_devportal_bizapp", "id", "aef", "number", "aef");
        DynamicObject head = DataStore.save("bos_org", "number", "1001", "name", "Head office", "fistax", false);
        DataStore.save("bos_org", "number", "1002", "name", "Branch", "fistax", true);
        RequestContext.get().setOrgId((Long) head.getPkValue());
        PermissionServiceHelper.setAllOrgPerm(user, true);
        DynamicObject type = DataStore.save("bd_periodtype", "name", "Calendar months");
        Object[] periods = new Object[6];
        for (int m = 1; m <= 6; m++) {
            periods[m - 1] = DataStore.save("bd_period", "name", "2026-0" + m, "periodtype", type, "periodyear", 2026,
                "periodnumber", m, "isadjustperiod", false).getPkValue();
        }
        DynamicObject main = DataStore.save("bd_accountbookstype", "name", "Main book", "accounttype", "1");
        DataStore.save("gl_accountbook", "org", head.getPkValue(), "bookstype", main, "periodtype", type.getPkValue(),
            "startperiod", periods[0], "curperiod", periods[3]);
        DataStore.save("bos_entityobject", "id", "gl_voucher", "number", "gl_voucher", "name", "Voucher");
        DataStore.save("bos_entityobject", "id", "ap_finapbill", "number", "ap_finapbill", "name", "Payable");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("aef_archivescheme");
        scheme.set("number", "GL01");
        scheme.set("name", "GL vouchers");
        scheme.set("archivetype", "finance");
        scheme.set("enable", "1");
        scheme.getDynamicObjectCollection("entryentity").addNew().set("billtype", "gl_voucher");
        DataStore.save(scheme);
        DynamicObject bills = BusinessDataServiceHelper.newDynamicObject("aef_archivescheme");
        bills.set("name", "Payable bills");
        bills.set("archivetype", "bill");
        bills.set("enable", "1");
        bills.getDynamicObjectCollection("entryentity").addNew().set("billtype", "ap_finapbill");
        DataStore.save(bills);
        System.out.println("Seeded app " + app.getString("number") + ", 2 orgs, 6 periods, 1 account book, 2 schemes; user "
            + user + " has all-org permission");
    }

    private ArchiveExample() {
    }
}
