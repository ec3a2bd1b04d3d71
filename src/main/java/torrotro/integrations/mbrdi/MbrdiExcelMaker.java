/*
 * Builds an Excel workbook listing the generated scripts sorted by file name. Each row holds a
 * number from 1, the script's name without extension and its absolute path. The workbook is named
 * after the project's folder and saved next to the scripts. Write failures are logged, not thrown.
 */
package torrotro.integrations.mbrdi;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import torrotro.Main;
import torrotro.configs.RunOptions;

/**
 * Writes an Excel list of the generated test scripts, one row per script, into the scripts' folder.
 */
public class MbrdiExcelMaker {

    private final RunOptions options;
    private final Path outDir;
    private final Set<String> fileNames;

    public MbrdiExcelMaker(RunOptions options, Path outDir, Set<String> fileNames) {
        this.options = options;
        this.outDir = outDir;
        this.fileNames = fileNames;
    }

    /**
     * Writes {@code <project>-scripts.xlsx} with the columns "#", "Test Name" and "Script File".
     */
    public void createExcelFile() {
        // Making the path absolute and normalized before getFileName still yields the folder's own
        // name when the project path is relative or ends in '.'.
        String project = options.getProjectPath().toAbsolutePath().normalize().getFileName().toString();
        Path xlsxPath = outDir.resolve(project + "-scripts.xlsx");
        // Sorting gives a row order that does not depend on the set's iteration order.
        List<String> names = fileNames.stream().sorted().collect(Collectors.toList());

        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            workbook.getProperties().getCoreProperties().setTitle(project);
            XSSFSheet sheet = workbook.createSheet("scripts");

            CellStyle headerStyle = workbook.createCellStyle();
            Font headerFont = workbook.createFont();
            headerFont.setBold(true);
            headerStyle.setFont(headerFont);
            Row header = sheet.createRow(0);
            List<String> titles = List.of("#", "Test Name", "Script File");
            for (int i = 0; i < titles.size(); i++) {
                header.createCell(i).setCellValue(titles.get(i));
                header.getCell(i).setCellStyle(headerStyle);
            }

            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);
                Path script = outDir.resolve(name);
                Row row = sheet.createRow(i + 1);
                // Row 0 holds the header, so data starts at row 1 and the number column equals the
                // row index.
                row.createCell(0).setCellValue(i + 1);
                row.createCell(1).setCellValue(stripSuffix(script.getFileName().toString()));
                row.createCell(2).setCellValue(script.toAbsolutePath().normalize().toString());
            }
            // Widths are in 1/256 of a character, so these are 30 and 80 characters.
            sheet.setColumnWidth(1, 30 * 256);
            sheet.setColumnWidth(2, 80 * 256);

            // The file is written only once all rows exist, and an existing file of that name is
            // replaced.
            try (OutputStream out = Files.newOutputStream(xlsxPath)) {
                workbook.write(out);
            }
            Main.log.info("Wrote the list of scripts to " + xlsxPath.toAbsolutePath().normalize());
        } catch (IOException ex) {
            Main.log.error("Cannot write the list of scripts to " + xlsxPath).logError(ex);
        }
    }

    private static String stripSuffix(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Requiring dot > 0 keeps names such as '.hidden' whole. 'login.js' becomes 'login', and a
        // name without a dot is unchanged.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

}
