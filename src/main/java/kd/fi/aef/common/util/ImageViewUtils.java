/*
 * Opens the bill image viewer form modally for one bill. It passes the bill type and id, the
 * upload way from the service configuration, and the bill's upstream bills from aef_billlinkup,
 * grouped by bill type and serialized to Base64.
 */
package kd.fi.aef.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 影像查看：打开单据影像查看界面
 */
public class ImageViewUtils {

    private static final String SHOW_BILL_IMAGE = "aef_showbillimage";
    /**
     * 单据的上游单据关系：billtype、billid 为单据，srcbilltype、srcbillid 为其上游单据
     */
    private static final String BILL_LINKUP = "aef_billlinkup";

    private ImageViewUtils() {
    }

    /**
     * 打开单据影像，参数为单据类型、单据id、归档服务配置的上传方式和上游单据（按单据类型分组的id，Base64 序列化）
     */
    public static void imageView(IFormView view, String billId, String billType) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(SHOW_BILL_IMAGE);
        param.setCustomParam("billType", billType);
        param.setCustomParam("billId", billId);
        param.setCustomParam("uploadway", getUploadWay());
        // An empty map is still serialized when the bill has no upstream links.
        param.setCustomParam("bfRowLinkUp", SerializationUtils.serializeToBase64(getUpstreamBills(billType, billId)));
        param.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(param);
    }

    private static String getUploadWay() {
        DynamicObject config = QueryServiceHelper.queryOne("aef_serviceconfig", "uploadway", null);
        // Gives null when there is no service configuration, and the viewer then receives a null
        // uploadway.
        return config == null ? null : config.getString("uploadway");
    }

    private static HashMap<String, Set<Long>> getUpstreamBills(String billType, String billId) {
        HashMap<String, Set<Long>> billTypeAndIds = new HashMap<>(8);
        // billId must be a numeric string; otherwise Long.valueOf throws NumberFormatException
        // before any query runs.
        QFilter[] filters = new QFilter[]{new QFilter("billtype", "=", billType),
                new QFilter("billid", "=", Long.valueOf(billId))};
        for (DynamicObject link : QueryServiceHelper.query(BILL_LINKUP, "srcbilltype,srcbillid", filters)) {
            // Ids are grouped per source bill type, and the set drops repeated links; for example,
            // two rows for source X/5 give {X=[5]}.
            billTypeAndIds.computeIfAbsent(link.getString("srcbilltype"), k -> new HashSet<>())
                    .add(link.getLong("srcbillid"));
        }
        return billTypeAndIds;
    }
}
