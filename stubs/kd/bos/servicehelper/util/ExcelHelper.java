/** Stand-in for the platform's kd.bos.servicehelper.util.ExcelHelper: reads workbooks with Apache POI. */
package kd.bos.servicehelper.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class ExcelHelper {
    private ExcelHelper() {
    }

    /** An .xls file as HSSF, anything else as an .xlsx (XSSF) workbook. */
    public static Workbook getWorkbook(InputStream in, String fileName) throws IOException {
        if (fileName != null && fileName.toLowerCase().endsWith(".xls")) {
            return new HSSFWorkbook(in);
        }
        return new XSSFWorkbook(in);
    }

    /** The non-blank cell texts of the sheet's row, keyed by column index; empty when the row is absent. */
    public static Map<Integer, String> getTitle(Workbook workbook, int sheetIndex, int rowIndex) {
        Map<Integer, String> titles = new LinkedHashMap<>();
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        Row row = sheet == null ? null : sheet.getRow(rowIndex);
        if (row == null) {
            return titles;
        }
        DataFormatter formatter = new DataFormatter();
        for (int k = 0; k < row.getLastCellNum(); k++) {
            Cell cell = row.getCell(k);
            String text = cell == null ? "" : formatter.formatCellValue(cell).trim();
            if (!text.isEmpty()) {
                titles.put(k, text);
            }
        }
        return titles;
    }
}
