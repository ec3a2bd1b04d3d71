/*
 * Builds Apache POI spreadsheet colors from red, green and blue values.
 */
package torrotro.util;

import org.apache.poi.xssf.usermodel.XSSFColor;

public class ExcelUtils {

    public static XSSFColor color(int r, int g, int b) {
        return new XSSFColor(new byte[]{(byte) r, (byte) g, (byte) b}, null);
    }
}
