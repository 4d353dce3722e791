package stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/** Test helper: sample files made in a test's temp folder (a UTF-8 text file, a one-line PDF). */
public final class SampleFiles {
    private SampleFiles() {
    }

    public static File text(Path dir, String name, String content) throws IOException {
        File file = dir.resolve(name).toFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A one-page PDF with one line of text (Helvetica, so plain ASCII). */
    public static File pdf(Path dir, String name, String line) throws IOException {
        File file = dir.resolve(name).toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream out = new PDPageContentStream(doc, page)) {
                out.beginText();
                out.setFont(PDType1Font.HELVETICA, 12);
                out.newLineAtOffset(50, 700);
                out.showText(line);
                out.endText();
            }
            doc.save(file);
        }
        return file;
    }
}
