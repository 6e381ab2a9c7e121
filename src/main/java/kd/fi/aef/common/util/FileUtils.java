/*
 * Handles the file side of archive pool export and receipt handling. Ticket JSON is rendered as an
 * XBRL instance by string building. Receipts are downloaded over http(s), and their XBRL is pulled
 * out of a PDF's embedded files or an OFD zip package. Per-page pool directories under the temp
 * folder are zipped and then deleted, and uploaded files are stored in a configurable directory
 * and turned into attachment URLs. I/O failures are either declared as IOException or rethrown as
 * UncheckedIOException, except in deleteFile, which ignores them.
 */
package kd.fi.aef.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

import kd.bos.url.UrlService;

/**
 * 文件工具类：档案池引出时生成 XBRL、下载和解析回单、压缩，以及保存引出文件
 */
public class FileUtils {

    /**
     * 保存引出文件的目录（系统属性），默认在临时目录下
     */
    public static final String FILE_DIR_PROPERTY = "fi.aef.file.dir";
    /**
     * Per-page pool directories live in this folder under java.io.tmpdir.
     */
    private static final String POOL_DIR = "aef_pool";
    private static final String ZIP_SUFFIX = ".zip";
    private static final String XBRL_SUFFIX = ".xbrl";
    /**
     * Applied to both connecting and reading during downloads, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private FileUtils() {
    }

    /**
     * 票据 json 转为 XBRL 实例文档：票据类型为命名空间，每个属性一个元素，对象为元组，数组为重复元素
     */
    public static byte[] json2Xbrl(String json, String ticketType) {
        // OrderedField keeps the JSON property order, so the elements appear in the same order as
        // the source keys.
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The header declares the namespaces, a schemaRef named after the ticket type plus .xsd,
        // and a single context "ctx" with a forever period that every fact references.
        xml.append("<xbrli:xbrl xmlns:xbrli=\"http://www.xbrl.org/2003/instance\"")
                .append(" xmlns:link=\"http://www.xbrl.org/2003/linkbase\"")
                .append(" xmlns:xlink=\"http://www.w3.org/1999/xlink\"")
                .append(" xmlns:aef=\"urn:aef:xbrl:").append(escape(ticketType)).append("\">\n");
        xml.append("<link:schemaRef xlink:type=\"simple\" xlink:href=\"").append(escape(ticketType))
                .append(".xsd\"/>\n");
        xml.append("<xbrli:context id=\"ctx\"><xbrli:entity><xbrli:identifier scheme=\"urn:aef:tickettype\">")
                .append(escape(ticketType))
                .append("</xbrli:identifier></xbrli:entity><xbrli:period><xbrli:forever/></xbrli:period>")
                .append("</xbrli:context>\n");
        // When parsing yields null, only the header and the closing tag are written.
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                appendElement(xml, entry.getKey(), entry.getValue());
            }
        }
        xml.append("</xbrli:xbrl>\n");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void appendElement(StringBuilder xml, String key, Object value) {
        // Null values produce no element at all, not an empty one.
        if (value == null) {
            return;
        }
        // Arrays get no wrapper element: each item is written under the array's own key, so [1,2]
        // under "no" gives two aef:no elements.
        if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                appendElement(xml, key, item);
            }
            return;
        }
        String name = "aef:" + elementName(key);
        // Nested objects become tuples without contextRef; only leaf values carry
        // contextRef="ctx".
        if (value instanceof JSONObject) {
            xml.append('<').append(name).append(">\n");
            for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
                appendElement(xml, entry.getKey(), entry.getValue());
            }
            xml.append("</").append(name).append(">\n");
        } else {
            // BigDecimal uses toPlainString so amounts never appear in exponent form; for example,
            // 1E+3 is written as 1000.
            String text = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
            xml.append('<').append(name).append(" contextRef=\"ctx\">").append(escape(text))
                    .append("</").append(name).append(">\n");
        }
    }

    /**
     * 属性名转为合法的元素名：非法字符换成下划线，不以字母或下划线开头时前加下划线
     */
    private static String elementName(String key) {
        // For example, "1st name" becomes "1st_name" and then "_1st_name", and an empty key
        // becomes "_".
        String name = key.replaceAll("[^A-Za-z0-9_.\\-]", "_");
        return name.isEmpty() || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_') ? "_" + name : name;
    }

    private static String escape(String text) {
        // The & replacement must run first so that the ampersands added by the later replacements
        // are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * 本页面档案池引出的临时目录
     */
    public static String getPoolXbrlDir(String pageId) {
        // Only builds the path; getXbrlWriteDir or writeToFile creates the directories.
        return System.getProperty("java.io.tmpdir") + File.separator + POOL_DIR + File.separator + pageId;
    }

    /**
     * 建好目录（含上级目录）后返回该目录
     */
    public static String getXbrlWriteDir(String dir) {
        try {
            // createDirectories also succeeds when the directory already exists.
            Files.createDirectories(Paths.get(dir));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    /**
     * 写文件，上级目录不存在时先建好
     */
    public static void writeToFile(byte[] data, String path) {
        try {
            Path file = Paths.get(path);
            // A bare file name has no parent, so nothing is created for it.
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.write(file, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 下载 http 或 https 地址的内容；其他地址（如 file）不读取，抛出 IOException
     */
    public static byte[] downLoadAnyUrl(String url) throws IOException {
        URI uri;
        try {
            // Only http and https are accepted. A relative URI has a null scheme and is rejected,
            // like any other scheme, before a connection is opened.
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IOException("Not an http(s) URL: " + url);
        }
        URLConnection conn = uri.toURL().openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        // getResponseCode sends the request; an error status of 400 or above becomes an
        // IOException naming the code and URL.
        if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() >= 400) {
            throw new IOException("HTTP " + ((HttpURLConnection) conn).getResponseCode() + ": " + url);
        }
        try (InputStream in = conn.getInputStream()) {
            // The whole body is read into memory.
            return in.readAllBytes();
        }
    }

    /**
     * 取出回单文件（PDF 附件或 OFD 包）中的 XBRL 文件，写到 destPath；没有 XBRL 时抛出 IOException
     */
    public static void extractXBRL(String srcPath, String destPath) throws IOException {
        byte[] head;
        try (InputStream in = Files.newInputStream(Paths.get(srcPath))) {
            // Only the first four bytes are read to choose the format. A shorter file yields fewer
            // bytes and is handled as OFD.
            head = in.readNBytes(4);
        }
        // Files starting with %PDF are read as PDF; everything else is opened as an OFD zip
        // package.
        byte[] xbrl = new String(head, StandardCharsets.ISO_8859_1).equals("%PDF")
                ? extractFromPdf(srcPath) : extractFromOfd(srcPath);
        if (xbrl == null) {
            throw new IOException("No XBRL attachment in " + srcPath);
        }
        writeToFile(xbrl, destPath);
    }

    private static byte[] extractFromPdf(String srcPath) throws IOException {
        try (PDDocument doc = Loader.loadPDF(new File(srcPath))) {
            PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
            // A PDF without a names dictionary or embedded files yields null, which extractXBRL
            // turns into an IOException.
            return names == null ? null : findXbrl(names.getEmbeddedFiles());
        }
    }

    /**
     * Walks the embedded-files name tree depth-first. A node's own entries are checked before its
     * kids, and the first file whose name ends in .xbrl, in any case, wins.
     */
    private static byte[] findXbrl(PDNameTreeNode<PDComplexFileSpecification> node) throws IOException {
        if (node == null) {
            return null;
        }
        Map<String, PDComplexFileSpecification> files = node.getNames();
        if (files != null) {
            for (Map.Entry<String, PDComplexFileSpecification> entry : files.entrySet()) {
                PDComplexFileSpecification spec = entry.getValue();
                // The Unicode file name and stream are preferred over the plain ones. When the
                // spec has no name at all, the tree key is matched instead.
                String name = spec.getFileUnicode() != null ? spec.getFileUnicode() : spec.getFilename();
                PDEmbeddedFile file = spec.getEmbeddedFileUnicode() != null
                        ? spec.getEmbeddedFileUnicode() : spec.getEmbeddedFile();
                if (isXbrl(name != null ? name : entry.getKey()) && file != null) {
                    return file.toByteArray();
                }
            }
        }
        if (node.getKids() != null) {
            for (PDNameTreeNode<PDComplexFileSpecification> kid : node.getKids()) {
                byte[] xbrl = findXbrl(kid);
                if (xbrl != null) {
                    return xbrl;
                }
            }
        }
        return null;
    }

    private static byte[] extractFromOfd(String srcPath) throws IOException {
        try (ZipFile zip = new ZipFile(srcPath)) {
            // Entries are checked in zip order, and the first non-directory entry ending in .xbrl
            // is returned.
            for (ZipEntry entry : zip.stream().collect(Collectors.toList())) {
                if (!entry.isDirectory() && isXbrl(entry.getName())) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        return in.readAllBytes();
                    }
                }
            }
        }
        return null;
    }

    private static boolean isXbrl(String name) {
        return name.toLowerCase().endsWith(XBRL_SUFFIX);
    }

    /**
     * 把目录压缩为同名 zip 文件，然后删除该目录
     */
    public static void zipSpecFile(String dir) {
        // A missing path or a plain file is left untouched and nothing is zipped.
        if (Files.isDirectory(Paths.get(dir))) {
            zip(dir, dir + ZIP_SUFFIX);
            deleteFile(dir);
        }
    }

    /**
     * 把本页面的档案池目录压缩为 组织代码_pageId.zip，删除目录，结果中 fileName 为 zip 文件路径；
     * 没有可引出的文件时结果为空
     */
    public static Map<String, String> exportPool(String orgUnionCode, String pageId) {
        Map<String, String> result = new HashMap<>(2);
        String poolDir = getPoolXbrlDir(pageId);
        if (!Files.isDirectory(Paths.get(poolDir))) {
            return result;
        }
        // The zip is written beside the page directory inside aef_pool. For example, pageId p1
        // with org code 001 gives .../aef_pool/001_p1.zip.
        String zipFile = new File(poolDir).getParent() + File.separator + orgUnionCode + "_" + pageId + ZIP_SUFFIX;
        // The directory is deleted only after the zip has been written; if zipping throws, the
        // directory stays.
        zip(poolDir, zipFile);
        deleteFile(poolDir);
        result.put("fileName", zipFile);
        return result;
    }

    private static void zip(String dir, String zipFile) {
        Path base = Paths.get(dir);
        try (Stream<Path> walk = Files.walk(base);
             OutputStream out = Files.newOutputStream(Paths.get(zipFile));
             ZipOutputStream zos = new ZipOutputStream(out)) {
            // Only regular files are stored, so empty directories do not appear in the zip.
            // Sorting gives a stable entry order.
            List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            for (Path file : files) {
                // Entry names are relative to the zipped directory and use / as the separator, as
                // zip entries require.
                zos.putNextEntry(new ZipEntry(base.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zos);
                zos.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 把文件保存到引出文件目录（系统属性 fi.aef.file.dir），返回其下载地址
     */
    public static String saveAsUrl(InputStream in, String fileName) throws IOException {
        Path dir = Paths.get(System.getProperty(FILE_DIR_PROPERTY,
                System.getProperty("java.io.tmpdir") + File.separator + "aef_files"));
        Files.createDirectories(dir);
        // The normalized target must sit directly in the target directory. A name whose separators
        // or .. lead elsewhere or into a subfolder is refused.
        Path target = dir.resolve(fileName).normalize();
        if (!dir.equals(target.getParent())) {
            throw new IOException("Invalid file name: " + fileName);
        }
        // An existing file with the same name is overwritten.
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        // The URL is built from the file name alone, not from the saved path.
        return UrlService.getAttachmentFullUrl(fileName);
    }

    /**
     * 删除文件或目录（含其下所有文件），不存在时不做处理。用于清理临时文件，删除失败时不抛异常
     */
    public static void deleteFile(String path) {
        if (path == null || !Files.exists(Paths.get(path))) {
            return;
        }
        try (Stream<Path> walk = Files.walk(Paths.get(path))) {
            // Reverse order puts children before their parent directories, so each directory is
            // already empty when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.deleteIfExists(p);
            }
        } catch (IOException e) {
            // Left for the temp folder's own cleanup.
        }
    }
}
