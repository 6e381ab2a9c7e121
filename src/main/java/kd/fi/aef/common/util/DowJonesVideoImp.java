/*
 * Builds viewer URLs for bill images and attachments. Each call reads the archive service
 * configuration and turns it into a base address. It then appends the viewer path with the
 * URL-encoded bill type, bill id and optional file name as query parameters.
 */
package kd.fi.aef.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 电子影像系统：按归档服务配置（aef_serviceconfig）的地址生成单据影像和附件的查看地址
 */
public class DowJonesVideoImp {

    private static final String VIEW_PATH = "/viewer";

    private DowJonesVideoImp() {
    }

    /**
     * 单据影像的查看地址，没有归档服务配置时为空串
     */
    public static String GetBillIAttachmentViewUrl(String billType, String billId) {
        return GetBillIAttachmentViewUrl(billType, billId, null);
    }

    /**
     * 单据附件的查看地址，fileName 为空时即单据影像；没有归档服务配置时为空串
     */
    public static String GetBillIAttachmentViewUrl(String billType, String billId, String fileName) {
        // The configuration is read again on every call, so a change to it applies to the next URL
        // without a restart.
        String address = getServiceAddress();
        if (StringUtils.isEmpty(address)) {
            return "";
        }
        StringBuilder url = new StringBuilder(address).append(VIEW_PATH)
                .append("?billtype=").append(encode(billType))
                .append("&billid=").append(encode(billId));
        if (StringUtils.isNotEmpty(fileName)) {
            url.append("&filename=").append(encode(fileName));
        }
        return url.toString();
    }

    /**
     * 服务地址：serviceip 已带协议时直接使用，否则按 requestway（https 或 http，默认 http）拼上 ip 和端口
     */
    private static String getServiceAddress() {
        // queryOne with no filter reads a single configuration row; no row or a blank serviceip
        // means no address.
        DynamicObject config = QueryServiceHelper.queryOne("aef_serviceconfig",
                "serviceip,serviceport,requestway", null);
        if (config == null || StringUtils.isBlank(config.getString("serviceip"))) {
            return null;
        }
        String ip = config.getString("serviceip").trim();
        // A trailing slash is dropped so that appending /viewer does not produce a double slash.
        if (ip.endsWith("/")) {
            ip = ip.substring(0, ip.length() - 1);
        }
        // An address that already contains a scheme is used as is, so requestway and serviceport
        // are ignored.
        if (ip.contains("://")) {
            return ip;
        }
        String scheme = "https".equalsIgnoreCase(config.getString("requestway")) ? "https" : "http";
        String port = config.getString("serviceport");
        return scheme + "://" + ip + (StringUtils.isBlank(port) ? "" : ":" + port.trim());
    }

    private static String encode(String value) {
        // A null becomes an empty parameter value, and URLEncoder encodes spaces as +.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
