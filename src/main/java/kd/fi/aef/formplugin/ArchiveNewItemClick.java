/*
 * List plugin for an archive-scheme list with a group tree, which guards its toolbar and tree
 * buttons. Delete is cancelled when any selected scheme has rows in either archive-record entity.
 * New is cancelled on a parent tree node, and the tree's new and edit buttons are cancelled when
 * the focused group already owns a scheme. The tblnew item opens the scheme form modally. Opening
 * the form needs a license check for the current user, and the use-organization filter defaults to
 * the "org" custom parameter.
 */
package kd.fi.aef.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 扩展列表插件，点击页签中的新增按钮弹出对应的档案方案新增页面
 */
public class ArchiveNewItemClick extends AbstractListPlugin implements ClickListener {
	
	@Override
	public void initialize() {
		super.initialize();
		// Without these registrations, itemClick and beforeClick would not receive events for
		// these control keys.
		this.addItemClickListeners("tblnew");
		this.addClickListeners("btnnew", "btndel", "btnedit");
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		// 操作标识
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
		case "delete":
		case "deletesingle":
			Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
			ORM orm = ORM.create();
			// The selected primary keys are matched against wayid, so one selected scheme with
			// records cancels the whole delete. For example, selecting schemes 1 and 2 when only 2
			// has records still blocks both.
			if (orm.exists("aef_acelre", new QFilter("wayid", "in", primaryKeyValues).toArray())
					|| orm.exists("aef_acelre_rpt", new QFilter("wayid", "in", primaryKeyValues).toArray())) {
				String msg = ResManager.loadKDString("存在有归档记录的归档方案，不能删除。",
						"ArchiveNewItemClick_11", "fi-aef-formplugin");
				this.getView().showTipNotification(msg);
				args.setCancel(true);
				return;
			}
			break;
		case "new": // 新增
			IListView listView = (IListView) this.getView();
			Map<String, Object> focusNode = listView.getTreeListView().getTreeView().getTreeState().getFocusNode();
			Object isParent = focusNode.get("isParent");
			// Boolean.TRUE.equals treats a missing or non-Boolean isParent value as a detail node,
			// so only an explicit true blocks the operation.
			if (Boolean.TRUE.equals(isParent)) {
				this.getView().showTipNotification(ResManager.loadKDString("不能选择非明细分组新增归档方案，请选择明细分组。",
						"ArchiveNewItemClick_1", "fi-aef-formplugin"));
				args.setCancel(true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if ("btnnew".equals(key) || "btnedit".equals(key)) { // 新增/編輯
			IListView listView = (IListView) this.getView();
			String focusNodeId = listView.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
			// Non-numeric node ids skip the check entirely, which also keeps Long.parseLong from
			// throwing on them.
			if (StringUtils.isNumeric(focusNodeId)) {
				boolean exists = QueryServiceHelper.exists("aef_archivescheme",
						new QFilter("group", "=", Long.parseLong(focusNodeId)).toArray());
				if (exists) {
					// The same existence check serves both buttons; only the message differs by
					// key.
					String msg = null;
					if ("btnnew".equals(key)) {
						msg = ResManager.loadKDString("当前分组已存在归档方案，不能新增子分组。", "ArchiveNewItemClick_2",
								"fi-aef-formplugin");
					} else {
						msg = ResManager.loadKDString("当前分组已存在归档方案，不能编辑。", "ArchiveNewItemClick_3", "fi-aef-formplugin");
					}
					this.getView().showTipNotification(msg);
					evt.setCancel(true);
				}
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		Control source = (Control) evt.getSource();

		String key = source.getKey();
		switch (key) {
		// Only tblnew is handled; other item keys fall through to default and do nothing.
		case "tblnew":
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("aef_archivescheme");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(formShowParameter);
			break;
		default:
			break;
		}

	}
	
	/**
	 * 在页签中打开单据之前，先进行license验证，然后再真正的打开该单据
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// The check is scoped to the scheme entity and the user of the current request.
		LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj("/T89/HOQNVSV",
				"aef_archivescheme",
				RequestContext.get().getUserId());
		if (!result.getHasLicense()) {
			String msg = ResManager.loadKDString("没有会计电子档案集成专业分组许可，请联系管理员。",
					"ArchiveSchemeEdit_11", "fi-aef-formplugin");
			e.setCancel(true);
			e.setCancelMessage(msg);
			// Handing over the result's own cancel form lets the framework show it in place of the
			// blocked form.
			e.setCancelFormShowParameter(result.getCancelFormShowParameter());
		} else {
			// The base handler runs only when licensed, so an unlicensed open never reaches it.
			super.preOpenForm(e);
		}
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for(FilterColumn filterColumn : commonFilterColumns){
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commFilter.getFieldName();
            // The prefix match also covers any longer field name beginning with useorg.id.
            if(fieldName.startsWith("useorg.id")) {
                FormShowParameter formShow = this.getView().getFormShowParameter();
                Object org = formShow.getCustomParam("org");
                // With no org parameter, that filter keeps whatever default it already had.
                // Otherwise the value is stored as text, e.g. a Long 100 becomes "100".
                if (org == null) {
                    continue;
                }
                commFilter.setDefaultValue(org.toString());
            }
        }
    }
	

}
