/*
 * Supplies the current user id and derives XBRL directory and file names from a ticket's JSON
 * content, so the path and file name of one ticket share the same content-based key.
 */
package kd.fi.aef.common.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;

/**
 * 上下文工具类：当前用户，及档案池引出时 XBRL 文件的目录和文件名
 */
public class ContextUtil {

    private static final String XBRL_SUFFIX = ".xbrl";
    private static final String RECEIVER = "receiver";

    private ContextUtil() {
    }

    /**
     * 当前登录用户id
     */
    public static long getUserId() {
        // Throws NumberFormatException if the context user id is not a numeric string.
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /**
     * 票据的 XBRL 目录：票据类型/票据标识，每张票据一个目录
     */
    public static String createXBRLPath(String ticketType, JSONObject json) {
        return ticketType + File.separator + ticketKey(json);
    }

    /**
     * 受票方 XBRL 文件名：票据类型_票据标识.xbrl（票据类型不含 receiver 时补上 _receiver），
     * 调用方把其中的 receiver 换成 issuer 即为开具方文件名，两者不会重名
     */
    public static String createXBRLFilename(String ticketType, JSONObject json) {
        // For example, type "invoice" gives "invoice_receiver_<key>.xbrl", while
        // "invoice_receiver" is used unchanged.
        String type = ticketType.contains(RECEIVER) ? ticketType : ticketType + "_" + RECEIVER;
        return type + "_" + ticketKey(json) + XBRL_SUFFIX;
    }

    /**
     * 票据标识由票据内容算出，同一内容总得到同一标识
     */
    private static String ticketKey(JSONObject json) {
        // A name-based UUID of the UTF-8 JSON text with its dashes removed: the same serialized
        // text always yields the same 32 hex characters.
        byte[] data = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        return UUID.nameUUIDFromBytes(data).toString().replace("-", "");
    }
}
