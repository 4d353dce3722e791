/**
 * Stand-in for the Textin "pdf_to_markdown" web service that TextinOcrUtil posts file bytes to
 * (POST ?page_start&page_count&pdf_pwd&..., headers x-ti-app-id / x-ti-secret-code, body = the file).
 * Checks the credentials against the recru_param values txtinappid / txtinappcode at request time, then
 * returns the file's real text: a PDF through PDFBox (page_start / page_count / pdf_pwd honoured), a
 * plain-text file as it is. Reply: {code:200, message, result:{markdown, total_page_number,
 * valid_page_number}}; errors keep HTTP 200 with {code:<error>, message} and no result, as the service does.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class TextinHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        long start = System.currentTimeMillis();
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            Http.json(ex, 405, Http.map("code", 40500, "message", "method not allowed"));
            return;
        }
        String appId = Http.header(ex, "x-ti-app-id");
        String secret = Http.header(ex, "x-ti-secret-code");
        String wantId = Http.setting("txtinappid");
        String wantSecret = Http.setting("txtinappcode");
        if (appId.isEmpty() || secret.isEmpty() || !appId.equals(wantId) || !secret.equals(wantSecret)) {
            Http.json(ex, 200, Http.map("code", 40101, "message", "x-ti-app-id or x-ti-secret-code is invalid"));
            return;
        }
        byte[] file = Http.body(ex);
        Map<String, String> q = Http.query(ex);
        if (file.length == 0) {
            Http.json(ex, 200, Http.map("code", 40004, "message", "empty file"));
            return;
        }
        String markdown;
        int total;
        int valid;
        if (isPdf(file)) {
            try (PDDocument doc = PDDocument.load(file, q.containsKey("pdf_pwd") ? q.get("pdf_pwd") : "")) {
                total = doc.getNumberOfPages();
                int first = Math.max(1, intParam(q, "page_start", 1));
                int last = Math.min(total, first + intParam(q, "page_count", total) - 1);
                StringBuilder sb = new StringBuilder();
                PDFTextStripper stripper = new PDFTextStripper();
                for (int p = first; p <= last; p++) {
                    stripper.setStartPage(p);
                    stripper.setEndPage(p);
                    String page = stripper.getText(doc).trim();
                    if (!page.isEmpty()) {
                        sb.append(sb.length() > 0 ? "\n\n" : "").append(page);
                    }
                }
                markdown = sb.toString();
                valid = Math.max(0, last - first + 1);
            } catch (InvalidPasswordException e) {
                Http.json(ex, 200, Http.map("code", 40423, "message", "pdf password missing or wrong"));
                return;
            } catch (IOException e) {
                Http.json(ex, 200, Http.map("code", 40003, "message", "file cannot be read as PDF: " + e.getMessage()));
                return;
            }
        } else {
            markdown = plainText(file);
            if (markdown == null) {
                Http.json(ex, 200, Http.map("code", 40302, "message", "unsupported file type (PDF or plain text only)"));
                return;
            }
            total = 1;
            valid = 1;
        }
        Http.json(ex, 200, Http.map("code", 200, "message", "success",
                "duration", System.currentTimeMillis() - start,
                "result", Http.map("markdown", markdown, "total_page_number", total, "valid_page_number", valid)));
    }

    private static boolean isPdf(byte[] b) {
        // The "%PDF-" header may be preceded by a few junk bytes.
        String head = new String(b, 0, Math.min(b.length, 1024), StandardCharsets.ISO_8859_1);
        return head.contains("%PDF-");
    }

    /** The bytes as UTF-8 text (BOM dropped; GB18030 when not UTF-8), or null when they are binary. */
    private static String plainText(byte[] b) {
        for (byte x : b) {
            if (x == 0) {
                return null;
            }
        }
        try {
            String s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
            return s.startsWith("\uFEFF") ? s.substring(1) : s;
        } catch (CharacterCodingException e) {
            return new String(b, Charset.forName("GB18030"));
        }
    }

    private static int intParam(Map<String, String> q, String name, int dflt) {
        try {
            return q.containsKey(name) ? Integer.parseInt(q.get(name).trim()) : dflt;
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
