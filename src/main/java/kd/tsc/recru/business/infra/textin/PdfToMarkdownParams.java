/*
 * Options of one Textin pdf_to_markdown request. TextinOcrUtil.buildUrl sends each non-null field
 * as a query parameter under the service's snake_case name (pdf_pwd, dpi, page_start, page_count,
 * apply_document_tree, markdown_details, table_flavor, get_image, parse_mode, page_details); a
 * field left null is not sent and the service default applies.
 */
package kd.tsc.recru.business.infra.textin;

import java.io.Serializable;

/**
 * pdf 转 markdown 请求参数
 */
public class PdfToMarkdownParams implements Serializable {

    private static final long serialVersionUID = 3519217301839451176L;

    /** 加密 PDF 的密码 */
    private String pdfPwd;
    /** 渲染分辨率 */
    private Integer dpi;
    /** 起始页（从 1 开始） */
    private Integer pageStart;
    /** 解析页数 */
    private Integer pageCount;
    /** 是否生成目录树 0/1 */
    private Integer applyDocumentTree;
    /** 是否返回 markdown 详情 0/1 */
    private Integer markdownDetails;
    /** 表格格式 md/html/none */
    private String tableFlavor;
    /** 图片返回方式 none/page/objects/both */
    private String getImage;
    /** 解析模式 auto/scan */
    private String parseMode;
    /** 是否返回分页详情 0/1 */
    private Integer pageDetail;

    public String getPdfPwd() {
        return pdfPwd;
    }

    public void setPdfPwd(String pdfPwd) {
        this.pdfPwd = pdfPwd;
    }

    public Integer getDpi() {
        return dpi;
    }

    public void setDpi(Integer dpi) {
        this.dpi = dpi;
    }

    public Integer getPageStart() {
        return pageStart;
    }

    public void setPageStart(Integer pageStart) {
        this.pageStart = pageStart;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public void setPageCount(Integer pageCount) {
        this.pageCount = pageCount;
    }

    public Integer getApplyDocumentTree() {
        return applyDocumentTree;
    }

    public void setApplyDocumentTree(Integer applyDocumentTree) {
        this.applyDocumentTree = applyDocumentTree;
    }

    public Integer getMarkdownDetails() {
        return markdownDetails;
    }

    public void setMarkdownDetails(Integer markdownDetails) {
        this.markdownDetails = markdownDetails;
    }

    public String getTableFlavor() {
        return tableFlavor;
    }

    public void setTableFlavor(String tableFlavor) {
        this.tableFlavor = tableFlavor;
    }

    public String getGetImage() {
        return getImage;
    }

    public void setGetImage(String getImage) {
        this.getImage = getImage;
    }

    public String getParseMode() {
        return parseMode;
    }

    public void setParseMode(String parseMode) {
        this.parseMode = parseMode;
    }

    public Integer getPageDetail() {
        return pageDetail;
    }

    public void setPageDetail(Integer pageDetail) {
        this.pageDetail = pageDetail;
    }
}
