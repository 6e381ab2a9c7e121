/*
 * Adds behaviour to the list of aef_acelre_rpt records. The "imageview" toolbar item opens images
 * for one selected record through ImageViewUtils, unless its upload way is 3, 5 or 6. When the
 * filter panel is built, the upload way is read once from the aef_serviceconfig record into the
 * page cache under "uploadway" and used to trim the upload-status options. Column creation hides
 * the reason column and toggles two toolbar items from the status filter. A click on the scheme
 * number opens the linked archive scheme read-only.
 */
package kd.fi.aef.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListGridView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.common.util.ImageViewUtils;

/**
 * 电子档案记录报表列表插件
 */
public class AccElectronicRecordRptPlugin extends AbstractListPlugin implements FilterContainerInitListener {

	/**
	 * Entity used both to load the selected record for image viewing and to find the data type for
	 * loading it.
	 */
	private static final String AEF_ACELRE_RPT = "aef_acelre_rpt";

	@Override
	public void initialize() {
		super.initialize();
		// Registers this plugin for the grid's click events, in addition to the toolbar item
		// listener added in registerListener.
		ListGridView grid = this.getView().getControl("gridview");
		grid.addClickListener(this);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("imageview");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		final String key = evt.getItemKey();
		switch (key) {
			case "imageview":
				this.imageView();
				break;

			default:
				break;
		}
	}

	/**
	 * 查看影像
	 */
	private void imageView() {
		DynamicObject entry = this.getCurSelectedRow();
		// 如果是空的,不允许查看影像
		if (entry == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选中列表中的一行进行查看影像。",
					"AccElectronicRecordPlugin_0", "fi-aef-formplugin", new Object[0]));
			return;
		}
		String uploadway = entry.getString("uploadway");
		// 上传方式为3、5、6时不支持查看影像
		if ("3".equals(uploadway) || "5".equals(uploadway) || "6".equals(uploadway)) {
			this.getView().showTipNotification(ResManager.loadKDString("发票云方式归档暂不支持查看影像。",
					"AccElectronicRecordPlugin_2", "fi-aef-formplugin", new Object[0]));
			return;
		}
		// The bill id and type are read from the record loaded through the cache, not from the
		// grid row itself.
		String billId = entry.getString("billid");
		String billType = entry.getString("billType");
		ImageViewUtils.imageView(this.getView(), billId, billType);
	}

	/**
	 * Returns a record only when exactly one row is selected; with none or with two or more it
	 * returns null, so imageView shows the selection tip.
	 */
	private DynamicObject getCurSelectedRow() {
		ListSelectedRowCollection listSelectedRows = ((ListView) this.getView()).getSelectedRows();
		if (listSelectedRows.size() > 0 && listSelectedRows.size() <= 1) {
			return BusinessDataServiceHelper.loadSingleFromCache(
					listSelectedRows.get(0).getPrimaryKeyValue(), MetadataServiceHelper.getDataEntityType(AEF_ACELRE_RPT));
		} else {
			return null;
		}
	}

	/**
	 * Runs each time the list columns are built, so the visible columns follow the current status
	 * filter.
	 */
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		//隐藏失败原因,默认隐藏该字段,当上传状态筛选为"失败"时,会添加该列展示
		IListColumn reasonListColumn = args.getListColumn("reason");
		List<IListColumn> columns = args.getListColumns();
		// Removing the reason column first means that every other status value, or having no
		// filter at all, leaves it hidden.
		columns.remove(reasonListColumn);

		//上传状态筛选
		IListView view = (IListView) this.getView();
		ControlFilters cfs = view.getControlFilters();
		if (cfs != null) {
			Map<String, ControlFilter> map = cfs.getFilters();
			ControlFilter type = map.get("type"); //获取页面筛选条件
			List<Object> vals = type == null ? null : type.getValue(); //获取上传状态筛选值
			if (vals != null && !vals.isEmpty()) {
				// Only the first selected filter value is checked; with "2" first, the
				// reversefiling and imageview items are hidden and reason is appended as the last
				// column.
				if ("2".equals(vals.get(0))) {
					view.setVisible(false,"reversefiling");
					view.setVisible(false,"imageview");
					columns.add(reasonListColumn);
				}else {
					view.setVisible(true,"reversefiling");
					view.setVisible(true,"imageview");
				}
			}
		}
	}

	public void filterContainerInit(FilterContainerInitEvent evt) {
		//将上传方式加入缓存中,避免在循环筛选字段的时候多次使用此字段值
		if (null == this.getPageCache().get("uploadway")) {
			DynamicObject imageConfig = QueryServiceHelper.queryOne("aef_serviceconfig", "id,serviceip,serviceport,username,password,uploadway,requestway", null);
			if (imageConfig != null) {
				String upload = imageConfig.getString("uploadway");
				this.getPageCache().put("uploadway",upload);
			}
		}
		List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
		for (FilterColumn filterColumn : commonFilterColumns) {
			CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
			String fieldName = commFilter.getFieldName();
			// Matches by prefix, so every common filter field whose name starts with "type" is
			// trimmed.
			if (fieldName.startsWith("type")) { //上传状态
				String uploadway = this.getPageCache().get("uploadway");
				if (!"3".equals(uploadway) && !"5".equals(uploadway) && !"6".equals(uploadway)) { //上传方式不为3、5、6时移除第二个选项
					List<ComboItem> list = commFilter.getComboItems();
					// Drops the item at index 1, the second option, which needs at least two combo
					// items to be present.
					list.remove(1);
					commFilter.setComboItems(list);
				}
			}
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Default navigation is cancelled for every hyperlink field; only "wayid_number" gets a
		// replacement action, and other links do nothing.
		args.setCancel(true);
		String hyperLinkName = args.getHyperLinkClickEvent().getFieldName();
		if (StringUtils.equals("wayid_number", hyperLinkName)) {
			// 获取当前选中行
			ListSelectedRow listSelectedRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
			// 加载当前记录的动态对象
			DynamicObject dynamicObject = BusinessDataServiceHelper.load(new String[]{listSelectedRow.getPrimaryKeyValue().toString()}, MetadataServiceHelper.getDataEntityType("aef_acelre_rpt"))[0];
			// 获取动态对象的档案方案ID
			String pkId = dynamicObject.getString("wayid.id");
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setPkId(pkId);
			// 档案方案的基础编码
			showParameter.setFormId("aef_archivescheme");
			// 设置打开模式为模态窗口打开
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// 设置档案方案单据的状态
			showParameter.setStatus(OperationStatus.VIEW);
			// 显示对象档案方案的表单界面
			this.getView().showForm(showParameter);
		}
	}

}
