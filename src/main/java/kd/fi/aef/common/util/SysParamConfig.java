/*
 * Reads administrator-maintained system parameters by number from aef_sysparam and interprets them
 * as booleans.
 */
package kd.fi.aef.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 电子档案系统参数：管理员在 aef_sysparam 中按参数编码（number）维护参数值（value）
 */
public class SysParamConfig {

    private static final String SYSPARAM = "aef_sysparam";

    private SysParamConfig() {
    }

    /**
     * 布尔参数，未设置时为 false
     */
    public static boolean getBoolean(String number) {
        return getBoolean(number, false);
    }

    /**
     * 布尔参数，未设置时取给定的默认值；值为 true 或 1 时为真
     */
    public static boolean getBoolean(String number, boolean defaultValue) {
        // For example, " 1 " and "TRUE" are true, "yes" and "0" are false, and a blank or missing
        // value takes the default.
        String value = getValue(number);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        value = value.trim();
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    private static String getValue(String number) {
        // A missing parameter row gives null, which getBoolean treats like a blank value.
        DynamicObject param = QueryServiceHelper.queryOne(SYSPARAM, "value",
                new QFilter[]{new QFilter("number", "=", number)});
        return param == null ? null : param.getString("value");
    }
}
