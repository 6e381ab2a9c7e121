/*
 * Makes the voucher archiving field configuration list load its rows through a
 * FieldMappingProvider, set before the list's data provider is created.
 */
package kd.fi.aef.formplugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 凭证归档字段配置列表，动态加载列表数据
 **/
public class FieldMappingListPlugin extends AbstractListPlugin {

    /**
     * 创建列表数据
     *
     * @param args 创建列表数据参数事件
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new FieldMappingProvider());
    }

}
