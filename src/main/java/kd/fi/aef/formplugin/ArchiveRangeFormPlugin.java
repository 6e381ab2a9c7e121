/*
 * Builds a modal form where the user sets an archive range for the bill type that the caller
 * passes as custom parameters. Before binding, a filter grid is loaded with that bill type's
 * filterable fields; after binding, any saved filter JSON is restored and panels are shown or
 * hidden by archive and bill type. For vouchers, an entry grid lists related bill types. Each row
 * gets print templates from a picker form, whose result returns through closedCallBack to the row
 * recorded in the page cache. Confirm sends the filter string, its JSON and, for vouchers, the
 * serialized rows back to the parent, then closes the form.
 */
package kd.fi.aef.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.entity.Printsample;

/**
 * Handles clicks on the confirm button and on the template field's button, and narrows the
 * related-bill F7 list.
 */
public class ArchiveRangeFormPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {
	/**
	 * Field keys of the entry rows; getPrintsampleList and afterCreateNewData copy these fields
	 * between rows and Printsample objects.
	 */
	private static final String REFBILL = "refbill";
	private static final String REFBILLSAMPLE = "refbillsample";
	private static final String REFBILLSAMPLEID = "refbillsampleid";
	private static final String ISNEEDREFATTACHFILE = "isneedrefattachfile";
	private static final String PERIODFLEX = "periodflex";
	private static final String DEFCONDITIONFLEX = "defconditionflex";
	private static final String ADVCONAP = "advconap";
	private static final String ENTITY = "entryentity";
	/**
	 * Form id of the template picker opened from the template field's button.
	 */
	private static final String PRINTTEMPLATEFORMID = "aef_printtemplatemultiple";
	private static final String PRINTTEMPLATE_TAG = "printtemplate_tag";

	@Override
	public void initialize() {
		super.initialize();
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "confirm" });
		BasedataEdit refbill = this.getControl(REFBILL);
		TextEdit refBillSampleEdit = this.getView().getControl(REFBILLSAMPLE);
		// The button on the template text field is routed to click(), where its key selects the
		// picker branch.
		refBillSampleEdit.addButtonClickListener(this);
		refbill.addBeforeF7SelectListener(this);

	}

	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The grid's columns must exist before afterBindData writes a saved condition into it.
		initFilterGrid();
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter showParam = this.getView().getFormShowParameter();
		// This JSON is the condition that click() returned on an earlier confirm, so reopening the
		// form shows the previous filter.
		String json = (String) showParam.getCustomParam("archiverangejson");
		if (StringUtils.isNotEmpty(json)) {
			FilterCondition fc = SerializationUtils.fromJsonString(json, FilterCondition.class);
			FilterGrid fg = this.getControl("filtergridap");
			fg.SetValue(fc);
		}
		// 控制弹性域显示隐藏
		setFlexVisible();
	}

	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		IDataModel model = this.getModel();
		// Only the first change in the change set is read, for both the row index and the new
		// value.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		// Choosing a new related bill blanks that row's template names, so getPrintsampleList
		// makes the user pick templates again. Clearing the field returns early and leaves the row
		// unchanged.
		if (key.equals(REFBILL)) {
			DynamicObject newValObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (newValObj == null) {
				return;
			}else {
				model.setValue(REFBILLSAMPLE, "", rowIndex);
			}
		}
	}
	@Override
	public void afterCreateNewData(EventObject e){
		super.afterCreateNewData(e);
		FormShowParameter showParam = this.getView().getFormShowParameter();
		String billType = (String) showParam.getCustomParam("billtype");
		// Only vouchers rebuild entry rows, from the list that click() serialized under
		// largesamplejson_tag. Row i is filled from list element i.
		if("gl_voucher".equals(billType)){
			String largesamplejson_tag = (String) showParam.getCustomParam("largesamplejson_tag");
			if(!StringUtils.isEmpty(largesamplejson_tag)){
				List<Printsample> list = SerializationUtils.fromJsonStringToList(largesamplejson_tag,Printsample.class);
				if(list != null && list.size() > 0){
					this.getModel().batchCreateNewEntryRow("entryentity", list.size());
					for(int i = 0; i < list.size(); i++){
						this.getModel().setValue("refbill",list.get(i).getBillType(),i);
						this.getModel().setValue("refbillsample",list.get(i).getRefbillsampleName(),i);
						this.getModel().setValue("refbillsampleid",list.get(i).getRefbillsampleid(),i);
						this.getModel().setValue("printtemplate_tag",list.get(i).getPrintTemplateJson(),i);
						// A null attachment flag leaves the row's default value in place.
						if(list.get(i).getIsNeedRefAttachFile()!=null){
							this.getModel().setValue("isneedrefattachfile",list.get(i).getIsNeedRefAttachFile(),i);
						}
					}
				}
			}
		}
	}
	@SuppressWarnings("unchecked")
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("confirm".equals(key)) {
			FormShowParameter showParam = this.getView().getFormShowParameter();
			String billtype = (String) showParam.getCustomParam("billtype");
			String archivetype = (String) showParam.getCustomParam("archivetype");
			Map<String, String> dataMap = new HashMap<String, String>();
			// The range filter is built only for bill and tax archive types; other types return no
			// archiverange.
			if ("bill".equals(archivetype) || "tax".equals(archivetype)) {
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(billtype);
				FilterGrid fg = this.getControl("filtergridap");
				FilterCondition fc = fg.getFilterGridState().getFilterCondition();
				FilterBuilder filterBuilder = new FilterBuilder(entityType, fc, false);
				filterBuilder.buildFilter(false);
				// FilterBuilder turns the grid condition into a filter string against the bill's
				// metadata.
				String filterStr = filterBuilder.getFilterString();
				// 压缩过滤串中连续的空白
				filterStr = filterStr.replaceAll("\\s{3,}", "  ");
				dataMap.put("archiverange", filterStr);
				// The condition is saved as JSON so that afterBindData can restore it in the grid
				// later.
				dataMap.put("archiverangejson", SerializationUtils.toJsonString(fc));
			}
			if("gl_voucher".equals(billtype)){
				List<Printsample> printsampleList = getPrintsampleList();
				// Null means a row failed validation and a tip was already shown, so the form
				// stays open and nothing is returned.
				if(printsampleList == null){
					return;
				}
				dataMap.put("largesamplejson_tag",SerializationUtils.toJsonString(printsampleList));
			}
			this.getView().returnDataToParent(dataMap);
			this.getView().close();
		}else if(REFBILLSAMPLE.equals(key)){
			String billtype = getBillTypeField();
			// getBillTypeField has already shown a tip for an empty bill type.
			if(StringUtil.isEmpty(billtype)){
				return;
			}
			// Maps template number to template name for the row's bill type; an empty map shows a
			// tip instead of opening the picker.
			Map<String, String> printTemplates = getTemplates(billtype);
			if(printTemplates != null && printTemplates.size() > 0){
				int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId(PRINTTEMPLATEFORMID);
				parameter.setCustomParam("formLs", printTemplates);
				parameter.setCustomParam("billtype", billtype);
				// The row's current template JSON and template id go to the picker as its starting
				// state.
				parameter.setCustomParam("templatelist", (String)this.getModel().getValue(PRINTTEMPLATE_TAG, rowIndex));
				parameter.setCustomParam("oldprintsmaple", (String)this.getModel().getValue(REFBILLSAMPLEID, rowIndex));
				// The REFBILL action id is the case that closedCallBack matches when the picker
				// returns.
				parameter.setCloseCallBack(new CloseCallBack(this, REFBILL));
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(parameter);
			}else {
				getView().showTipNotification(ResManager.loadKDString("当前单据没有配置打印模板。", "ArchiveRangeFormPlugin_1", "fi-aef-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * Collects one Printsample per row that has a related bill, and returns null after showing a
	 * tip on the first failure. Rows without a related bill are skipped. A related bill id seen
	 * twice aborts with its name. A row with no template names aborts with its 1-based position.
	 * An empty grid yields an empty list, not null.
	 */
	private List<Printsample> getPrintsampleList() {
		List<Printsample> printsampleList = new ArrayList<>();
		DynamicObjectCollection dyns = this.getModel().getEntryEntity("entryentity");
		Set<String> refBillIds = new HashSet<>();
		int  i =0;
		for(DynamicObject dyn : dyns){
			// The counter rises before the skip check, so the reported row number matches the
			// row's place in the grid, including skipped rows.
			i++;
			Printsample printsample = new Printsample();
			if(dyn.getDynamicObject("refbill") == null){
				continue;
			}
			String id = dyn.getDynamicObject("refbill").getString("id");
			//判重
			if(refBillIds.contains(id)){
				getView().showTipNotification(String.format(ResManager.loadKDString("存在重复的关联单据[%s],请修改。",
						"ArchiveRangeFormPlugin_2", "fi-aef-formplugin", new Object[0]),
						dyn.getDynamicObject("refbill").getString("name")));
				return null;
			}
			refBillIds.add(id);
			printsample.setBillType(dyn.getDynamicObject("refbill").getString("number"));
			printsample.setRefbillsampleName(dyn.getString(REFBILLSAMPLE));
			printsample.setRefbillsampleid(dyn.getString(REFBILLSAMPLEID));
			printsample.setIsNeedRefAttachFile(dyn.getString(ISNEEDREFATTACHFILE));
			printsample.setPrintTemplateJson(dyn.getString(PRINTTEMPLATE_TAG));
			// The template check runs after the earlier duplicate check, so a duplicate is
			// reported even when its row also lacks templates.
			if(StringUtils.isEmpty(dyn.getString(REFBILLSAMPLE))){
				getView().showTipNotification(String.format(ResManager.loadKDString("第%s行没有配置模板。",
						"ArchiveRangeFormPlugin_3", "fi-aef-formplugin", new Object[0]),""+i));
				return null;
			}
			printsampleList.add(printsample);
		}
		return printsampleList;
	}
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		Object returnValue = closedCallBackEvent.getReturnData();
		// A picker closed without a selection returns null and leaves the row unchanged.
		if (returnValue == null) {
			return;
		}
		IDataModel model = this.getModel();
		// The row comes from the page cache that getBillTypeField wrote when the picker was
		// opened, so the result lands on that row even if the focus has moved since. The cache
		// entry must exist before this point, or parseInt fails.
		int currentRow = Integer.parseInt(this.getPageCache().get("currentrow"));
		switch (closedCallBackEvent.getActionId()){
			case REFBILL:
				// Template names are joined with commas, e.g. two templates named A and B display
				// as "A,B". The id field is blanked, and the full list is stored as JSON in the
				// tag field.
				List<PrintTemplate> templateList = (List<PrintTemplate>) returnValue;
				List<String> templatenames = templateList.stream().map(PrintTemplate::getTemplateName).collect(Collectors.toList());
				model.setValue(REFBILLSAMPLE, String.join(",", templatenames),currentRow);
				model.setValue(REFBILLSAMPLEID,"",currentRow);
				model.setValue(PRINTTEMPLATE_TAG,SerializationUtils.toJsonString(templateList),currentRow);
				break;
			default:
				break;
		}
	}
	/**
	 * Records the current row in the page cache, then returns that row's related bill number,
	 * showing a tip when it is empty. Callers must stop on an empty result.
	 */
	private String getBillTypeField(){
		int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		this.getPageCache().put("currentrow", Integer.toString(rowIndex));
		DynamicObject curRowObj = this.getModel().getEntryRowEntity("entryentity", rowIndex);
		String billtype = curRowObj.getString("refbill.number");
		if(StringUtil.isEmpty(billtype)){
			this.getView().showTipNotification(ResManager.loadKDString("当前单据行单据类型为空。", "ArchiveRangeFormPlugin_4", "fi-aef-formplugin", new Object[0]));
		}
		return billtype;
	}
	/**
	 * Loads enabled template assignments for the form id and returns a number-to-name map. An
	 * assignment goes to a second lookup by id in bos_formmeta when its printtplid reference is
	 * missing, or when its type is not "B" and its name is blank.
	 */
	private Map<String, String> getTemplates(String formId) {
		Map<String, String> templateMap = new HashMap<String, String>();
		List<QFilter> filters = new ArrayList<QFilter>();
		filters.add(new QFilter("billformid", "=", formId));
		filters.add(new QFilter("enable", "=", "1"));
		DynamicObject[] dyns = BusinessDataServiceHelper.load("bos_manageprinttpl",
				"printtplid, type", filters.toArray(new QFilter[0]));
		List<Object> oldPrintMetaIdList = new ArrayList<Object>(dyns.length);
		for (DynamicObject dyn : dyns) {
			String type = dyn.getString("type");
			DynamicObject printTplMetaDynObj = dyn.getDynamicObject("printtplid");
			Object printTplId = dyn.get("printtplid_id");
			if (printTplMetaDynObj == null) {
				// 旧版本存储数据
				oldPrintMetaIdList.add(printTplId);
			} else {
				String name = printTplMetaDynObj.getString("name");
				// Type "B" rows are added even when their name is blank.
				if (!"B".equals(type)) {
					if (StringUtils.isBlank(name)) {
						// 旧版本未启用的模板 查询打印元数据表可能为null
						oldPrintMetaIdList.add(printTplId);
					} else {
						templateMap.put(printTplMetaDynObj.getString("number"), name);
					}
				} else {
					// 内置模板
					templateMap.put(printTplMetaDynObj.getString("number"), name);
				}
			}
		}
		// With no ids left for the second lookup, the second query is skipped.
		if (oldPrintMetaIdList.isEmpty()) {
			return templateMap;
		}
		//兼容老版本数据
		DynamicObjectCollection formMetas = QueryServiceHelper.query("bos_formmeta",
				"id, number, name", new QFilter("id", "in", oldPrintMetaIdList).toArray());
		if (formMetas.size() > 0) {
			for(DynamicObject dynamicObject : formMetas) {
				Object number = dynamicObject.get("number");
				Object name = dynamicObject.get("name");
				// An entry found in bos_formmeta replaces any earlier entry with the same number.
				templateMap.put(number.toString(), name.toString());
			}
		}
		return templateMap;
	}
	/**
	 * Loads the filter grid with the bill type's filter columns, after removing date fields for
	 * every bill type and main-org fields for all but three ledger reports.
	 */
	private void initFilterGrid() {
		FormShowParameter showParam = this.getView().getFormShowParameter();
		String billtype = (String) showParam.getCustomParam("billtype");
		String archivetype = (String) showParam.getCustomParam("archivetype");
		// Without both parameters, an error is shown and the grid is left with no entity or
		// columns.
		if (StringUtils.isEmpty(archivetype) || StringUtils.isEmpty(billtype)) {
			getView().showErrorNotification(ResManager.loadKDString("异常：未获取到归档类型、单据类型。", "ArchiveRangeFormPlugin_5",
					"fi-aef-formplugin", new Object[0]));
			return;
		}
		FilterGrid fg = this.getControl("filtergridap");
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(billtype);
		String mainOrg = entityType.getMainOrg();
		((BillEntityType) entityType).getBillStatus();
		EntityTypeUtil util = new EntityTypeUtil();
		List<Map<String, Object>> filterColumns = util.getFilterColumns(entityType);
		// 总账报表之外的单据去掉主组织字段，所有单据去掉日期字段
		Iterator<Map<String, Object>> it = filterColumns.iterator();
		while (it.hasNext()) {
			Map<String, Object> filterColumn = it.next();
			String fieldName = (String) filterColumn.get("fieldName");// 字段编码
			String type = (String) filterColumn.get("type");// 字段分类
			// Example: if mainOrg is "org", a field "org.name" is dropped for an ordinary bill but
			// kept for gl_rpt_subledger.
			if (null != mainOrg && (!"gl_rpt_generalledger".equals(billtype)
					&& !"gl_rpt_subledger".equals(billtype)
					&& !"gl_rpt_subsidiaryledger".equals(billtype)) && fieldName.startsWith(mainOrg)) {
				it.remove();
				// continue skips the date check, so an entry is never removed twice.
				continue;
			}
			// Any column whose type starts with "date" is dropped, whatever the bill type.
			if (null != type && type.startsWith("date")) {
				it.remove();
			}
		}

		fg.setEntityNumber(billtype);
		fg.setFilterColumns(filterColumns);
	}

	private void setFlexVisible() {
		FormShowParameter showParam = this.getView().getFormShowParameter();
		String archivetype = (String) showParam.getCustomParam("archivetype");
		String billType = (String) showParam.getCustomParam("billtype");
		// Finance archives hide the custom-condition panel; the advanced panel is shown only for
		// vouchers and hidden otherwise.
		if ("finance".equals(archivetype)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { DEFCONDITIONFLEX });
		}
		this.getView().setVisible("gl_voucher".equals(billType), new String[] { ADVCONAP });
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		BasedataEdit baseData = (BasedataEdit)e.getSource();
		ListShowParameter f7List = (ListShowParameter)e.getFormShowParameter();
		// The list is limited to bill form models and leaves out the forms named here, so those
		// forms cannot be chosen as related bills.
		if(REFBILL.equals(baseData.getKey())){
			List<String> formIds = Arrays.asList("cas_balanceadjust","cas_bankstatement","gl_rpt_generalledger","gl_rpt_subledger","gl_voucher","bei_elecstatement","bei_elecreceipt");
			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter("number","not in",formIds));
			filters.add(new QFilter("modeltype", "=", "BillFormModel"));
			f7List.getListFilterParameter().setQFilters(filters);
		}
	}
}
