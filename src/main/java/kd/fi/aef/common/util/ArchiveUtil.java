/*
 * Builds per-voucher archive JSON from the voucher field mapping configuration. The mapping rows
 * become one select list in which each archive key is a column alias. gl_voucher is queried once
 * for all the ids. The first result row of each voucher becomes a JSONObject holding billid plus
 * every mapped key.
 */
package kd.fi.aef.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 归档工具类
 */
public class ArchiveUtil {

    /**
     * Bill type of the voucher, used both as the queried entity and as the filter on the mapping
     * configuration.
     */
    private static final String VOUCHER = "gl_voucher";
    /**
     * 凭证归档字段配置（FieldMappingEdit 维护）
     */
    private static final String FIELD_MAPPING = "aef_fieldmapping";
    private static final String BASEDATA_TYPE = "3";
    private static final String DISPLAY_NAME = "2";

    private ArchiveUtil() {
    }

    /**
     * 凭证的归档数据，按凭证id分组：键为凭证归档字段配置中的归档字段标识，值取自凭证的对应字段
     * （基础资料按归档属性取编码或名称）。没有配置时只有 billid。
     */
    public static Map<Long, JSONObject> getVoucherJson(Set<Long> voucherIds) {
        Map<Long, JSONObject> result = new HashMap<>(voucherIds.size());
        List<String> keys = new ArrayList<>(16);
        StringBuilder select = new StringBuilder("id");
        // Blank keys or field numbers are skipped. A repeated archive key keeps only its first
        // mapping, so the select list never gets a duplicate alias.
        for (DynamicObject field : getVoucherFieldMapping()) {
            String key = field.getString("xmlfiled");
            String fieldNumber = field.getString("fieldnumber");
            if (StringUtils.isBlank(key) || StringUtils.isBlank(fieldNumber) || keys.contains(key)) {
                continue;
            }
            // Base data fields are read through a sub-property: displayprop "2" selects the name
            // and any other value selects the number. For example, fieldnumber "org" with
            // displayprop "2" and key "orgname" appends ",org.name orgname".
            if (BASEDATA_TYPE.equals(field.getString("fieldtype"))) {
                fieldNumber += DISPLAY_NAME.equals(field.getString("displayprop")) ? ".name" : ".number";
            }
            keys.add(key);
            select.append(',').append(fieldNumber).append(' ').append(key);
        }
        // A voucher id that the query does not return gets no entry in the result map.
        QFilter filter = new QFilter("id", "in", new ArrayList<>(voucherIds));
        for (DynamicObject voucher : QueryServiceHelper.query(VOUCHER, select.toString(), new QFilter[]{filter})) {
            // Entry fields give one row per entry row; the first row of each voucher is kept.
            result.computeIfAbsent(voucher.getLong("id"), id -> {
                JSONObject json = new JSONObject();
                json.put("billid", id);
                // Every voucher JSON carries the same key set; a key whose column is empty on the
                // voucher gets whatever null or default value the row holds.
                for (String key : keys) {
                    json.put(key, voucher.get(key));
                }
                return json;
            });
        }
        return result;
    }

    private static List<DynamicObject> getVoucherFieldMapping() {
        return QueryServiceHelper.query(FIELD_MAPPING, "entryentity.fieldnumber fieldnumber,"
                        + "entryentity.xmlfiled xmlfiled,entryentity.fieldtype fieldtype,entryentity.displayprop displayprop",
                new QFilter[]{new QFilter("billtype", "=", VOUCHER)});
    }
}
