/*
 * Reads the organization field configured for each bill type from aef_archiveorgcfg in one query
 * and returns it as a map keyed by bill type.
 */
package kd.fi.aef.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务参数：各单据类型归档时取组织的字段，维护在 aef_archiveorgcfg（billtype 单据类型，orgfield 组织字段）
 */
public class BizParamUtils {

    private static final String ARCHIVE_ORG_CFG = "aef_archiveorgcfg";

    private BizParamUtils() {
    }

    /**
     * 单据类型到归档组织字段的映射，未配置的单据类型不在结果中
     */
    public static Map<String, String> getBillType2ArchiveOrgCfgFieldMap(Set<String> billTypes) {
        Map<String, String> result = new HashMap<>(16);
        // Returns early so no query is built with an empty in list.
        if (billTypes == null || billTypes.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("billtype", "in", new ArrayList<>(billTypes));
        for (DynamicObject cfg : QueryServiceHelper.query(ARCHIVE_ORG_CFG, "billtype,orgfield",
                new QFilter[]{filter})) {
            String orgField = cfg.getString("orgfield");
            // Rows with a blank org field are dropped, and the field is trimmed. If several rows
            // share a bill type, the last row read wins.
            if (StringUtils.isNotBlank(orgField)) {
                result.put(cfg.getString("billtype"), orgField.trim());
            }
        }
        return result;
    }
}
