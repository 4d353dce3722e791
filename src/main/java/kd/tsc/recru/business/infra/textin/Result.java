/*
 * The "result" part of a Textin pdf_to_markdown reply: the whole document as markdown text.
 */
package kd.tsc.recru.business.infra.textin;

import java.io.Serializable;

/**
 * pdf 转 markdown 结果
 */
public class Result implements Serializable {

    private static final long serialVersionUID = 6070416622417413052L;

    /** 文档的 markdown 文本 */
    private String markdown;

    public String getMarkdown() {
        return markdown;
    }

    public void setMarkdown(String markdown) {
        this.markdown = markdown;
    }
}
