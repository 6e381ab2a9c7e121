/*
 * Drives a report form over archive-pool records. On new data it picks a default organization the
 * user may see and a three-month date range. It limits the q_org picker to organizations with the
 * archive-pool permission, and rebuilds the filter grid so it offers only the fields
 * ArchivePoolHelper allows for the selected q_type. Clicking a number, source bill number or
 * voucher number opens that record read-only in a new main tab. The exprotVAT toolbar item turns
 * the rows held by the report model into XBRL files, adds issuer-side files where it can, zips
 * them and opens a download URL. preOpenForm blocks opening unless one of two license checks
 * passes.
 */
package kd.fi.aef.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportRowSet;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.query.ArchivePoolHelper;

/**
 * Acts as the listener for the q_org picker, the report's hyperlinks and the toolbar;
 * registerListener attaches it to each of them.
 */
public class ArchivePoolListPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener,
    HyperLinkClickListener {
  private static final Log logger = LogFactory.getLog(ArchivePoolListPlugin.class);

  private static final String FILTERGRIDAP = "filtergridap";
  private static final String Q_ORG = "q_org";
  private static final String Q_TYPE = "q_type";
  /**
   * Key under which a row's voucher JSON is put into its ticket JSON before XBRL conversion; it is
   * never set for aef_bkrs rows.
   */
  private static final String INFORMATIONOFACCOUNTINGDOCUMENTSTUPLE =
      "InformationOfAccountingDocumentsTuple";

  /**
   * Without these three registrations beforeF7Select, hyperLinkClick and itemClick below would
   * never be called for these controls.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);

    BasedataEdit orgBase = getView().getControl(Q_ORG);
    orgBase.addBeforeF7SelectListener(this);

    ReportList reportList = getControl("reportlistap");
    reportList.addHyperClickListener(this);

    Toolbar bar = getControl("toolbarap");
    bar.addItemClickListener(this);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public void afterCreateNewData(EventObject e) {
    // The request's organization is kept for users with all-org permission. Other users keep it
    // only if it is among the organizations granted the archive-pool permission, else they get the
    // first granted one. If none is granted, q_org stays empty.
    Long orgid = RequestContext.get().getOrgId();
    // 判断当前用户权限
    HasPermOrgResult result =
        PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
    if (result.hasAllOrgPerm()) {
      getModel().setValue(Q_ORG, orgid);
    } else {
      HasPermOrgResult archivePermResult = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
          "15", "aef", "aef_archivepool", "47150e89000000ac");
      List<Long> orgIds = archivePermResult.getHasPermOrgs();
      if (orgIds != null && !orgIds.isEmpty()) {
        if (!orgIds.contains(orgid)) {
          orgid = orgIds.get(0);
        }
        getModel().setValue(Q_ORG, orgid);

      }
    }

    // 默认近3个月
    Date now = new Date();
    getModel().setValue("enddate", now);
    Calendar c = Calendar.getInstance();
    c.setTime(now);
    // Calendar clamps the day to the target month's length, so opening on 31 May gives a startdate
    // of 28 or 29 February.
    c.add(Calendar.MONTH, -3);
    getModel().setValue("startdate", c.getTime());
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);

    // Passes false so filter rows already in the grid are kept; only columns and rows for fields
    // not allowed for the current q_type are dropped.
    flushFilterGridAp(false);
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    BasedataEdit baseData = (BasedataEdit) e.getSource();
    // Only the q_org picker is restricted, and users with all-org permission see the list
    // unfiltered.
    if (Q_ORG.equals(baseData.getKey())) {
      ListShowParameter f7List = (ListShowParameter) e.getFormShowParameter();

      // 判断当前用户权限
      HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(ContextUtil.getUserId());
      if (!result.hasAllOrgPerm()) {
        HasPermOrgResult archivePermResult = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
            "15", "aef", "aef_archivepool", "47150e89000000ac");

        QFilter qFilter = new QFilter("id", "in", archivePermResult.getHasPermOrgs()); // 按aef的权限项过滤组织
        f7List.getListFilterParameter().setFilter(qFilter);
      }
    }
  }

  /**
   * Loads the filter columns of the entity named by q_type, prunes columns and rows through
   * filterColumnList, then writes columns, entity number and condition back and refreshes the
   * grid. Passing true first discards every existing filter row.
   */
  private void flushFilterGridAp(boolean isClearRow) {
    FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
    FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
    FilterCondition fc = filterGridState.getFilterCondition();
    if (isClearRow) {
      fc.getFilterRow().clear();
    }
    EntityTypeUtil util = new EntityTypeUtil();
    String qType = (String) getModel().getValue(Q_TYPE);
    MainEntityType entityType = EntityMetadataCache.getDataEntityType(qType);
    List<Map<String, Object>> filterColumns = util.getFilterColumns(entityType);
    // Changes filterColumns and fc in place, so it must run before either is handed to the grid.
    filterColumnList(filterColumns, qType, fc);

    filterGrid.setFilterColumns(filterColumns);
    filterGrid.setEntityNumber(qType);
    filterGrid.SetValue(fc);
    getView().updateView(FILTERGRIDAP);
  }

  /**
   * Keeps only the columns and filter rows whose field name is in the list
   * ArchivePoolHelper.addSpecialFields fills for qType. For example, if that list holds two
   * fields, every other column and every condition on another field is removed. Columns are
   * removed through the iterator because the list is changed while it is walked.
   */
  @SuppressWarnings("unchecked")
  private void filterColumnList(List<Map<String, Object>> filterColumns, String qType,
      FilterCondition fc) {
    List<String> fieldList = new ArrayList<>(20);
    ArchivePoolHelper.addSpecialFields(fieldList, qType);
    Iterator<Map<String, Object>> iter = filterColumns.iterator();
    while (iter.hasNext()) {
      Map<String, Object> column = iter.next();
      String fieldName = (String) column.get("fieldName");
      if (!fieldList.contains(fieldName)) {
        iter.remove();
      }
    }

    fc.getFilterRow().removeIf(row -> !fieldList.contains(row.getFieldName()));
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String propertyName = e.getProperty().getName();

    // A new q_type means a different entity, so the old filter rows are cleared before the grid is
    // rebuilt.
    if (Q_TYPE.equals(propertyName)) {
      flushFilterGridAp(true);
    }
  }

  @Override
  public void hyperLinkClick(HyperLinkClickEvent event) {
    String fieldName = event.getFieldName();
    int rowIndex = event.getRowIndex();
    ReportList reportList = (ReportList) event.getSource();
    IReportListModel reportModel = reportList.getReportModel();
    DynamicObject rowData = reportModel.getRowData(rowIndex);

    switch (fieldName) {
      case "number":
        String number = rowData.getString("number");
        String type = rowData.getString("type");
        if (StringUtils.isNotEmpty(number)) {
          // The record id is the number with the type's prefix removed, so the rest must parse as
          // a long. With a prefix of "X", the number "X123" gives id 123. The caption joins the
          // entity's display name and the number.
          Long id = Long.parseLong(number.replace(ArchivePoolHelper.getNumberPrefixByType(type), ""));
          MainEntityType entityType = EntityMetadataCache.getDataEntityType(type);
          showTabForm(type, entityType.getDisplayName().getLocaleValue() + "_" + number, id);
        }
        break;
      case "sourcebillno":
        long billId = rowData.getLong("billid");
        String billType = rowData.getString("billtype");
        showTabForm(billType, null, billId);
        break;
      case "vouchernumber":
        long vchId = rowData.getLong("voucherid");
        showTabForm("gl_voucher", null, vchId);
        break;
      default:
    }
  }

  /**
   * Opens record pkValue of formId in view status in a new main tab, under the same parent form as
   * this report; the caption is set only when one is given.
   */
  private void showTabForm(String formId, String formName, Object pkValue) {
    IReportView view = (IReportView) this.getView();
    BaseShowParameter parameter = new BaseShowParameter();
    parameter.setPkId(pkValue);
    parameter.setFormId(formId);
    if (null != formName) {
      parameter.setCaption(formName);
    }
    parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
    parameter.setStatus(OperationStatus.VIEW);
    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    this.getView().showForm(parameter);
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    if ("exprotVAT".equals(evt.getItemKey())) {
      String billtype = "";
      long orgId = 0;
      Map<String, Long> numAndIdMap = new HashMap<>(16);
      ReportList control = this.getControl("reportlistap");
      ReportListModel reportModel = (ReportListModel) control.getReportModel();
      // Rows come from the report task result; with zero rows a message is shown and nothing is
      // exported.
      int rowCount = control.getReportModel().getRowCount(); // 当前页签数据量
      if (rowCount == 0) {
        this.getView().showMessage(ResManager.loadKDString("没有可以引出的电子凭证信息，请先查询后再引出。",
            "ArchivePoolListPlugin_1", "fi-aef-formplugin"));
        return;
      }
      ReportRowSet data = reportModel.getReportTaskResult().getData(0, rowCount);

      while (data.next()) {
        // The organization comes from the first row only and later decides the package name.
        if (orgId == 0) {
          orgId = (long) data.getObject("org");
        }
        // The map is keyed by number, so a repeated number keeps only the last id read. billtype
        // ends as the last row's type, and the query below reads only that entity.
        numAndIdMap.put((String) data.getObject("number"), (Long) data.getObject("id"));
        billtype = (String) data.getObject("type");
      }
      QFilter idFilter = new QFilter("id", "in", numAndIdMap.values());
      // aef_bkrs rows have no directvoucherid selected, so neither the voucher lookup nor the
      // tuple key applies to them.
      String selectField = "largejson_tag,xbrlurl,id";
      if (!"aef_bkrs".equals(billtype)) {
        selectField = selectField + ",directvoucherid";
      }
      DataSet set = QueryServiceHelper.queryDataSet("ArchivePoolListPlugin.excute", billtype,
          selectField, new QFilter[] {idFilter}, null);
      // The copy is taken before the first pass consumes set to collect voucher ids, so xbrlSet
      // can still be walked row by row afterwards.
      DataSet xbrlSet = set.copy();
      Set<Long> voucherSet = new HashSet<>(16);
      while (set.hasNext()) {
        Row row = set.next();
        if (!"aef_bkrs".equals(billtype)) {
          voucherSet.add(row.getLong("directvoucherid"));
        }
      }
      set.close();
      Map<Long, JSONObject> voucherJson = new HashMap<>(16);
      // With no voucher ids the map stays empty, and each row gets null under the tuple key.
      if (voucherSet.size() > 0) {
        voucherJson = ArchiveUtil.getVoucherJson(voucherSet);
      }

      JSONObject json;
      byte[] xbrlData;
      String tickettype = "";
      while (xbrlSet.hasNext()) {
        Row row = xbrlSet.next();
        json = JSONObject.parseObject(row.getString("largejson_tag"));
        if (!"aef_bkrs".equals(billtype)) {
          json.put(INFORMATIONOFACCOUNTINGDOCUMENTSTUPLE,
              voucherJson.get(row.getLong("directvoucherid")));
        }
        tickettype = json.getString("tickettype");
        // 此类票据的开票时间需用 DateUtil 格式化
        if ("einv_ord_receiver".equals(tickettype) || "einv_spcl_receiver".equals(tickettype)) {
          json.put("RequestTime",
              DateUtil.format(json.getDate("RequestTime"), "yyyy-MM-dd HH:mm:ss"));
        }
        // Json转xbrl数据
        xbrlData = FileUtils.json2Xbrl(json.toJSONString(), tickettype);
        // 创建生成文件目录
        String xbrlWriteDir = FileUtils
            .getXbrlWriteDir(FileUtils.getPoolXbrlDir(getView().getPageId()) + File.separator
                + ContextUtil.createXBRLPath(tickettype, json));
        // 生成受票方文件
        FileUtils.writeToFile(xbrlData,
            xbrlWriteDir + File.separator + ContextUtil.createXBRLFilename(tickettype, json));
        // For the nine invoice bill types listed in isInvoice, the issuer's XBRL is downloaded
        // from xbrlUrl. It is written beside the receiver file, with "receiver" replaced by
        // "issuer" in the file name. An empty download writes nothing.
        if (isInvoice(billtype)) {
          String issuerUrl = json.getString("xbrlUrl");
          if (StringUtils.isNotEmpty(issuerUrl)) {
            try {
              // 开具方
              byte[] issuerData = FileUtils.downLoadAnyUrl(issuerUrl);
              if (issuerData != null && issuerData.length > 0) {
                // 生成开票方文件
                FileUtils.writeToFile(issuerData,
                    xbrlWriteDir + File.separator + ContextUtil.createXBRLFilename(tickettype, json)
                        .replace("receiver", "issuer"));
              }
            } catch (IOException e) {
              logger.error(ResManager.loadKDString("{}获取开具端xbrl文件失败{}",
                  "ArchivePoolListPlugin_2", "fi-aef-formplugin"), tickettype.replace("receiver", "issuer"),
                  ExceptionUtils.getExceptionStackTraceMessage(e));
              // Skips zipSpecFile for this row after the failure is logged, so its directory is
              // not zipped.
              continue;
            }
          }
        }
        // 开具方
        if ("aef_bkerreceiver".equals(billtype)) {
          String url = json.getString("url"); // 开具方
          if (StringUtils.isNotBlank(url)) {
            try {
              byte[] pdfData = FileUtils.downLoadAnyUrl(url);
              // resolveInDir rejects a file name that would land outside xbrlWriteDir, and that
              // counts as a failure for this row.
              String downloadPath = resolveInDir(xbrlWriteDir, ElecreceiptUtils.getFileName(url));
              // 开票方文件
              FileUtils.writeToFile(pdfData, downloadPath);
              if ((url.endsWith(".ofd") || url.endsWith(".pdf")) && pdfData.length > 0) {
                FileUtils.extractXBRL(downloadPath, xbrlWriteDir + File.separator
                    + ContextUtil.createXBRLFilename(tickettype, json).replace("receiver", "issuer"));
              }
              // 删除下载下来的文件
              FileUtils.deleteFile(downloadPath);
            } catch (Exception e) {
              logger.error(ResManager.loadKDString("{}获取开具端xbrl文件失败{}",
                  "ArchivePoolListPlugin_2", "fi-aef-formplugin"), tickettype.replace("receiver", "issuer"),
                  ExceptionUtils.getExceptionStackTraceMessage(e));
              continue;
            }
          }
        }
        // 按具体xbrl目录压缩xbrlfile
        FileUtils.zipSpecFile(xbrlWriteDir);
      }
      xbrlSet.close();
      // The package is named by the organization's unified social credit code. The organization
      // number is used if that is blank, and an empty string if the organization is not found.
      DynamicObject orgDyn =
          BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "uniformsocialcreditcode,number");
      String orgUnionCode = "";
      if (null != orgDyn) {
        orgUnionCode = orgDyn.getString("uniformsocialcreditcode");
        if (StringUtils.isBlank(orgUnionCode)) {
          orgUnionCode = orgDyn.getString("number");
        }
      }
      // An empty result or a blank fileName ends the export without a download or notification.
      Map<String, String> result = FileUtils.exportPool(orgUnionCode, getView().getPageId());
      if (!result.isEmpty()) {
        String filePath = result.get("fileName");
        if (StringUtils.isNotBlank(filePath)) {
          // try-with-resources closes the stream before finally deletes the local package. The
          // uploaded name carries the current time in milliseconds.
          try (InputStream in = new BufferedInputStream(new FileInputStream(filePath))) {
            // 保存到文件服务器并获取下载地址
            String url = FileUtils.saveAsUrl(in,
                "receiver" + "_" + orgUnionCode + "_" + System.currentTimeMillis() + ".zip");
            this.getView().openUrl(url);
            getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "ArchiveEdit_14",
                "fi-ai-formplugin"), 5000);
          } catch (IOException e) {
            // An I/O failure is rethrown as KDBizException, and the finally block still deletes
            // the local file.
            throw new KDBizException(e.getMessage());
          } finally {
            FileUtils.deleteFile(filePath);
          }
        }
      }
    }
  }

  /**
   * Both paths are made canonical before comparing. A name that resolves to the directory itself
   * (".") or outside it ("../a.pdf") throws IOException. The returned path joins the given dir and
   * name, not the canonical forms.
   */
  private static String resolveInDir(String dir, String name) throws IOException {
    File base = new File(dir).getCanonicalFile();
    File target = new File(base, name).getCanonicalFile();
    if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
      throw new IOException("Invalid file name: " + name);
    }
    return dir + File.separator + name;
  }

  /**
   * Nine bill types count as invoices here; only these get the issuer XBRL download from xbrlUrl.
   */
  private boolean isInvoice(String billtype) {
    return "aef_atrreceiver".equals(billtype) || "aef_raireceiver".equals(billtype)
        || "aef_invordreceiver".equals(billtype) || "aef_invtlfreceiver".equals(billtype)
        || "aef_invspclreceiver".equals(billtype) || "aef_ntrevgpmreceiver".equals(billtype)
        || "aef_efi".equals(billtype) || "aef_einvspclreceiver".equals(billtype)
        || "aef_einvordreceiver".equals(billtype);
  }

  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
    // The form opens if either the PRO_EADA group check or the EVP right on evp_voucher passes.
    // result1 starts as unlicensed, so an exception in the second check counts as no license. When
    // both fail, opening is cancelled with the first check's cancel parameter.
    LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_EADA");
    LicenseCheckResult result1 = new LicenseCheckResult();
    result1.setHasLicense(false);
    try {
      result1 = LicenseServiceHelper.checkLicenseRight(UserServiceHelper.getCurrentUserId(), "EVP", "evp_voucher");
    } catch (Exception e1) {
    }
    if (!result.getHasLicense() && !result1.getHasLicense()) {
      String msg = ResManager.loadKDString("没有电子凭证池许可，请联系管理员。", "ArchivePoolListPlugin_0",
          "fi-aef-formplugin");
      e.setCancel(true);
      e.setCancelMessage(msg);
      e.setCancelFormShowParameter(result.getCancelFormShowParameter());
    } else {
      super.preOpenForm(e);
    }
  }

}
