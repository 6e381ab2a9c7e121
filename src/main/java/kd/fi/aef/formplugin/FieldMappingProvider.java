package kd.fi.aef.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.list.ListDataProvider;

/**
 * 凭证归档字段配置列表数据：已保存的字段配置及其单据类型，按页取数
 **/
public class FieldMappingProvider extends ListDataProvider {

    /**
     * 每行都带出单据类型及其名称
     */
    private static final String[] BILLTYPE_FIELDS = {"billtype", "billtype.name"};

    /**
     * 取第 start 行起的 limit 行（limit 不大于 0 时取其后全部），按单据类型编码排序
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        List<String> fields = new ArrayList<>(getSelectFields());
        for (String field : BILLTYPE_FIELDS) {
            if (!fields.contains(field)) {
                fields.add(field);
            }
        }
        setSelectFields(fields);
        // The header number is the bill type's number (FieldMappingEdit copies it).
        if (StringUtils.isBlank(getOrderBy())) {
            setOrderBy("number");
        }
        return super.getData(start, limit);
    }
}
