/*
 * Builds and drives an image tree for one archived bill: it reads the bill type, bill id, upload
 * way and a Base64 map of upstream bill ids from the form's show parameters. It then fills a tree
 * whose root holds the bill's own image, an attachment folder and an upstream-bill folder. The
 * bill's own image comes from archived image paths when the upload way is "2" and from
 * DowJonesVideoImp otherwise, while upstream images come from DowJonesVideoImp only when it is "1"
 * and from archived paths otherwise. Each leaf node's id is its image URL or path, and the page
 * cache maps that id to a file extension, alongside the "uploadWay" key itself. Clicking a leaf
 * renders it in an iframe inside one of two panels chosen by the upload way, while the fixed ids
 * "0", "1" and "2" mark folder nodes that show a tip instead.
 */
package kd.fi.aef.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.aef.common.util.DowJonesVideoImp;

public class ShowBillAchieveImage extends AbstractTreeListPlugin implements TreeNodeClickListener {

	private TreeView treeView;
	private String billType;// 单据业务类型，如 aef_rpt
	/**
	 * Bill id as text; the queries later parse it with Long.valueOf, so it must hold a decimal
	 * long.
	 */
	private String billId;

	/**
	 * Maps each upstream image URL or path, which later becomes the tree node id, to its display
	 * name built as bill id + bill type + ".pdf"; keying by URL means two bills sharing one URL
	 * keep only the last name put.
	 */
	private Map<String, String> billNodeAndUrlMap = new HashMap();

	private Map<String, Set<Long>> billTypeAndIds = new HashMap<>();// 上游单据类型和关联单据id键值对
	/**
	 * Fixed node ids of the virtual attachment folder and the upstream-bill folder; treeNodeClick
	 * refuses to preview these, as it does the root "0".
	 */
	final private static String AttachNodeId = "1";
	final private static String ParentBillNodeId = "2";

	@Override
	public void initialize() {
		// Kept in a field because afterCreateNewData and the node builders add nodes to this same
		// control.
		TreeView imageTree = this.getControl("treeviewap");
		imageTree.addTreeNodeClickListener(this);
		this.treeView = imageTree;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter fsp = getView().getFormShowParameter();

		billType = (String) fsp.getCustomParam("billType");
		// billId may arrive as String or Long; any other type fails the cast, and a missing value
		// fails when Long.toString unboxes null.
		if (fsp.getCustomParam("billId") instanceof String) {
			billId = (String) fsp.getCustomParam("billId");
		} else {
			billId = Long.toString((Long) fsp.getCustomParam("billId"));
		}
		// Later steps read the upload way back from the page cache, so it must be stored before
		// initBillNodeAndUrlMap and initTree run.
		this.getPageCache().put("uploadWay", (String) fsp.getCustomParam("uploadway"));// 获取上传方式

		// The upstream map must be filled before initTree, because buildBillNodes reads
		// billNodeAndUrlMap; when it is null the map stays empty and no upstream folder is built.
		billTypeAndIds = SerializationUtils
				.deSerializeFromBase64((String) fsp.getCustomParam("bfRowLinkUp"));
		initBillNodeAndUrlMap(billTypeAndIds);
		initTree(billType, billId);
	}

	/**
	 * 初始化上游单据类型和影像地址
	 */
	private void initBillNodeAndUrlMap(Map<String, Set<Long>> billTypeAndIds) {
		String uploadWay = this.getPageCache().get("uploadWay");
		// Key of the bill being shown, e.g. type "aef_rpt" and id "100" give "aef_rpt100";
		// upstream entries with the same type+id text are skipped, so the bill is not listed as
		// its own upstream bill.
		String billandtype = billType + billId;
		if (null != billTypeAndIds) {
			if ("1".equals(uploadWay)) {
				for (Map.Entry<String, Set<Long>> entry : billTypeAndIds.entrySet()) {
					Set<Long> billIds = entry.getValue();
					String billtype = entry.getKey();
					for (Long billid : billIds) {
						if (!(billtype + billid).equals(billandtype)) {
							// Bills whose view URL comes back empty are left out of the tree.
							String url = DowJonesVideoImp.GetBillIAttachmentViewUrl(billtype, billid + "");
							if (!StringUtils.isEmpty(url)) {
								billNodeAndUrlMap.put(url, billid + billtype + ".pdf");
							}
						}
					}
				}
			} else {
				List<QFilter> qFilters = new ArrayList<>(2);
				for (Map.Entry<String, Set<Long>> entry : billTypeAndIds.entrySet()) {
					String billtype = entry.getKey();
					Set<Long> billIds = entry.getValue();
					// The two filters are rebuilt for each bill type, so each query matches only
					// that type's ids.
					qFilters.clear();
					qFilters.add(new QFilter("billtype", QCP.equals, billtype));
					qFilters.add(new QFilter("billid", QCP.in, billIds));
					String algoKey = this.getClass().getName() + "initBillNodeAndUrlMap";
					try (DataSet set = QueryServiceHelper.queryDataSet(algoKey, "aef_archieve_imagepath",
							"billid,billtype,imagepath", qFilters.toArray(new QFilter[0]), null)) {
						if (set != null) {
							for (Row row : set) {
								// Columns 0, 1 and 2 are billid, billtype and imagepath, in the
								// order of the select list; the image path becomes the map key.
								if (!(billtype + row.getString(0)).equals(billandtype)) {
									billNodeAndUrlMap.put(row.getString(2), row.getString(0) + row.getString(1) + ".pdf");
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds root "0", then the bill's own node, then the upstream folder under the bill's node, or
	 * under the root when the bill has no archived image; the node chosen is focused and a click
	 * is issued for it.
	 */
	private void initTree(String billType, String billId) {
		TreeNode firstRoot = new TreeNode();
		firstRoot.setParentid("");
		firstRoot.setId("0");
		firstRoot.setText(ResManager.loadKDString("单据影像", "ShowBillAchieveImage_0", "fi-aef-formplugin"));
		firstRoot.setIsOpened(true);
		treeView.addNode(firstRoot);

		TreeNode treeNode = null;
		if ("2".equals(this.getPageCache().get("uploadWay"))) {
			treeNode = initSonRootByFtp(billType, billId, firstRoot);
		} else {
			treeNode = initSonRootByDowJones(billType, billId, firstRoot);
		}
		if (treeNode != null) {
			buildBillNodes(treeNode);

			treeView.focusNode(treeNode);
			treeView.treeNodeClick(firstRoot.getId(), treeNode.getId());
		} else {
			TreeNode billRootNode = buildBillNodes(firstRoot);
			if (billRootNode != null) {
				treeView.focusNode(billRootNode);
				treeView.treeNodeClick(firstRoot.getId(), billRootNode.getId());
			}
		}
	}

	/**
	 * 初始化一级根节点单据影像为电子影像
	 */
	private TreeNode initSonRootByDowJones(String billType, String billId, TreeNode firstRoot) {
		// Returns null when no aef_acelre row matches the bill id and type, which makes initTree
		// hang the upstream folder directly under the root.
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("billid", QCP.equals, Long.valueOf(billId)));
		filters.add(new QFilter("billType", QCP.equals, billType));
		DynamicObject archiveRecord = QueryServiceHelper.queryOne("aef_acelre", "billno", filters.toArray(new QFilter[0]));
		if (archiveRecord == null) {
			return null;
		}

		String viewUrl = DowJonesVideoImp.GetBillIAttachmentViewUrl(billType, billId);
		String rootName = archiveRecord.getString("billno") + ".pdf";
		TreeNode treeNode = createTreeNode(viewUrl, "0", rootName);// 凭证根节点
		firstRoot.addChild(treeNode);
		// Caches the text after the last dot of the URL as the node's extension; e.g. "x/a.b.pdf"
		// gives "pdf", and a URL with no dot caches the whole URL.
		this.getPageCache().put(viewUrl, viewUrl.split("\\.")[viewUrl.split("\\.").length - 1]);
		List<QFilter> attachmentFilters = new ArrayList<>();
		attachmentFilters.add(new QFilter("finterid", QCP.equals, billId));
		attachmentFilters.add(new QFilter("fbilltype", QCP.equals, billType));
		DynamicObjectCollection data = QueryServiceHelper.query("bos_attachment",
				"fattachmentname,ffileid,fextname",
				attachmentFilters.toArray(new QFilter[0]));
		if (data != null && data.size() > 0) {
			// Folder node with fixed id "1"; its parent id is the view URL, which is the bill
			// node's id.
			TreeNode appendNode = createTreeNode(AttachNodeId, viewUrl, ResManager.loadKDString("附件", "ShowBillAchieveImage_1", "fi-aef-formplugin"));
			treeNode.addChild(appendNode);
			for (int i = 0; i < data.size(); i++) {
				String fileName = data.get(i).getString("fattachmentname");
				String extName = data.get(i).getString("fextname");
				// Only attachments whose extension is in AVAILABLE_FORMATS, ignoring case, are
				// listed.
				if (Arrays.stream(AVAILABLE_FORMATS).anyMatch(h -> h.equalsIgnoreCase(extName))) {
					// Each attachment gets its own view URL from the bill type, id and file name,
					// and that URL is the leaf's node id.
					String url = DowJonesVideoImp.GetBillIAttachmentViewUrl(billType, billId, fileName);
					TreeNode attachNode = createTreeNode(url, AttachNodeId, fileName);
					appendNode.addChild(attachNode);
					this.getPageCache().put(url, fileName.split("\\.")[fileName.split("\\.").length - 1]);
				}
			}
		}
		return treeNode;
	}

	/**
	 * 初始化一级根节点单据影像为ftp影像
	 */
	private TreeNode initSonRootByFtp(String billType, String billId, TreeNode firstRoot) {
		List<QFilter> filters = new ArrayList<>();
		MainEntityType dataEntityType;
		String billTypeName;
		String entityName;

		// Parsing billId throws NumberFormatException when it is not a decimal long.
		filters.add(new QFilter("billid", QCP.equals, Long.valueOf(billId)));
		filters.add(new QFilter("billType", QCP.equals, billType));

		// Report bills ("aef_rpt") and a null type get no name prefix; other types are prefixed
		// with their entity's display name from metadata.
		if(null==billType||"aef_rpt".equals(billType)){
			billTypeName = "";
		}else{
			filters.add(new QFilter("billType", QCP.equals, billType));
			dataEntityType=EntityMetadataCache.getDataEntityType(billType);
			billTypeName = dataEntityType.getDisplayName().toString();
		}
		// Report bills are looked up in aef_acelre_rpt, all others in aef_acelre.
		if("aef_rpt".equals(billType)){
			entityName="aef_acelre_rpt";
		}else{
			entityName="aef_acelre";
		}
		// Sorted newest execution first, so get(0) below takes the latest archive record's bill
		// number.
		DynamicObjectCollection archiveRecords = QueryServiceHelper.query(entityName, "billno",
				filters.toArray(new QFilter[0]), "fexetime desc");

		// Ordered by archive time and then image type descending; the first path in this order
		// becomes the bill node and every later row a candidate attachment.
		DynamicObjectCollection imagepaths = QueryServiceHelper.query("aef_archieve_imagepath",
				"filename,imagepath,imagetype",
				filters.toArray(new QFilter[0]), "archievetime,imagetype desc");

		// Without both an archive record and an image path there is no bill node, and null makes
		// initTree fall back to the root.
		if (archiveRecords.isEmpty()||imagepaths.isEmpty()) {
			return null;
		}
		DynamicObject archiveRecord = archiveRecords.get(0);
		String rootImagePath = imagepaths.get(0).getString("imagepath");
		String rootName = billTypeName + archiveRecord.getString("billno") + ".pdf";
		TreeNode treeNode = createTreeNode(rootImagePath, "0", rootName);// 凭证根节点
		firstRoot.addChild(treeNode);
		this.getPageCache().put(rootImagePath, rootImagePath.split("\\.")[rootImagePath.split("\\.").length - 1]);
		if(imagepaths.size()>1){// 除凭证外还有其他影像
			TreeNode appendNode = createTreeNode(AttachNodeId, rootImagePath, ResManager.loadKDString("附件", "ShowBillAchieveImage_1", "fi-aef-formplugin"));// 附件根节点
			treeNode.addChild(appendNode);

			// Starts at 1 because row 0 is already the bill node; rows with imagetype "1" are
			// skipped, so the attachment folder can end up empty.
			for (int i = 1; i < imagepaths.size(); i++) {
				String imagetype = imagepaths.get(i).getString("imagetype");
				if(!"1".equals(imagetype)){
					String url = imagepaths.get(i).getString("imagepath");
					String filename = imagepaths.get(i).getString("filename");
					TreeNode attachNode = createTreeNode(url, AttachNodeId, filename);
					appendNode.addChild(attachNode);
					// The attachment's extension comes from its file name, not from its image
					// path.
					this.getPageCache().put(url, filename.split("\\.")[filename.split("\\.").length - 1]);
				}
			}
		}

		return treeNode;
	}

	/**
	 * 创建上游单据树节点
	 */
	private TreeNode buildBillNodes(TreeNode pNode) {
		TreeNode billRootNode = null;
		// Returns null when there are no upstream images, so no empty folder is added.
		if (null == billNodeAndUrlMap || billNodeAndUrlMap.isEmpty())
			return billRootNode;
		billRootNode = createTreeNode(ParentBillNodeId, pNode.getId(), ResManager.loadKDString("上游单据", "ShowBillAchieveImage_2", "fi-aef-formplugin"));
		pNode.addChild(billRootNode);

		for (Map.Entry<String, String> entry : billNodeAndUrlMap.entrySet()) {
			String nodeId = entry.getKey();
			String nodeUrl = entry.getValue();
			// The leaf id is the image URL or path and its text the display name; the extension is
			// cached from that name, which always ends in ".pdf".
			TreeNode billNode = createTreeNode(nodeId, ParentBillNodeId, nodeUrl);
			billRootNode.addChild(billNode);

			if (nodeUrl != null) {
				this
						.getPageCache()
						.put(nodeId, nodeUrl.split("\\.")[nodeUrl
								.split("\\.").length - 1]);
			}
		}

		return billRootNode;
	}

	/**
	 * 构建树节点
	 */
	private TreeNode createTreeNode(String nodeId, String parentId, String nodeName) {
		TreeNode treeNode = new TreeNode();
		treeNode.setParentid(parentId);
		treeNode.setId(nodeId);
		treeNode.setText(nodeName);
		// Every node is created opened, so the tree shows fully expanded.
		treeNode.setIsOpened(true);
		return treeNode;
	}

	/**
	 * Used only by initSonRootByDowJones; the FTP path filters attachments by image type instead.
	 */
	private final static String[] AVAILABLE_FORMATS = {"jpg","png","jpeg","bmp","doc",
			"docx","xlsx","xls","pdf"};
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String uploadWay = this.getPageCache().get("uploadWay");
		TreeNodeClickListener.super.treeNodeClick(evt);
		String nodeId = (String) evt.getNodeId();
		// The clicked node id is either a folder id or an image URL or path, so it doubles as the
		// page-cache key for the extension.
		String extname = this.getPageCache().get(nodeId);

		// 无影像节点
		if ("0".equals(nodeId) || AttachNodeId.equals(nodeId) || ParentBillNodeId.equals(nodeId)) {
			getView().showTipNotification(ResManager.loadKDString("根节点或虚拟节点下不可查看影像。", "ShowBillAchieveImage_3", "fi-aef-formplugin"));
		} else {
			String url = "";
			// Upload way "2" goes through UrlService's preview URL; any other value, including a
			// missing one, uses the full attachment URL.
			if ("2".equals(uploadWay)) {
				url = UrlService.getAttachmentPreviewUrl(nodeId);// ftp
			} else {
				url = UrlService.getAttachmentFullUrl(nodeId);
			}

			String htmlCtrlName = "";
			String htmlContent = "";

			// Upload way "1" loads the node id itself, a DowJones view URL, in the iframe and
			// ignores url; every other value shows the FTP panel.
			if ("1".equals(uploadWay)) {// 上传方式：电子影像
				htmlCtrlName = "htmlapdowjones";
				htmlContent = "<iframe src='" + escapeHtmlAttribute(nodeId) + "' ></iframe >";
				getView().setVisible(Boolean.FALSE, new String[]{"flexftp"});
				getView().setVisible(Boolean.TRUE, new String[]{"flexdowjones"});
			} else {// 上传方式：ftp
				htmlCtrlName = "htmlap";
				// Text files keep the iframe's default border; everything else, including nodes
				// with no cached extension, gets border none.
				String htmlCss = "txt".equals(extname) ? "" : " style='border: none' ";
				htmlContent = "<iframe " + htmlCss + " src='" + escapeHtmlAttribute(url) + "' ></iframe>";
				getView().setVisible(Boolean.TRUE, new String[]{"flexftp"});
				getView().setVisible(Boolean.FALSE, new String[]{"flexdowjones"});
			}

			Html htmlap = this.getView().getControl(htmlCtrlName);
			htmlap.setConent(htmlContent);
		}
	}

	/**
	 * Escapes the five HTML-special characters so a value placed in the single-quoted src
	 * attribute cannot end the attribute early; e.g. "a'b&c" becomes "a&#39;b&amp;c". A null value
	 * returns null, which string concatenation renders as "null".
	 */
	private static String escapeHtmlAttribute(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
