/*
 * Builds an Excel workbook of manual test cases: one header row, then one row per scenario step,
 * and saves it as an .xlsx file. startBook must run first, because it creates the workbook, sheet,
 * cell styles, header row and test subject that the other methods use. processSingleScenario then
 * appends rows for each scenario at curRowIdx. endBook sizes the columns, writes the file next to
 * the test scripts and, outside batch mode, opens it. Step and expected-result cells are filled
 * from each element's text and remarks, with HTML removed from step text.
 */
package torrotro.testbooks;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import torrotro.Main;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.util.EnvironmentUtils;
import torrotro.util.ExcelUtils;
import torrotro.util.StringUtils;

public class HPQCXlsTestBookCreator implements TestBookCreator {
    
    /**
     * Stays null until endBook writes the file, so getTestBookPath returns null before then.
     */
    private Path xlsPath;
    private XSSFWorkbook workbook;
    private XSSFSheet sheet;
    /**
     * Index of the next free row. It is shared by the header row and every scenario, so the rows
     * are appended in call order.
     */
    private int curRowIdx = 0;
    private XSSFCellStyle headerStyle;
    private XSSFCellStyle defaultStyle;
    /**
     * Repeated in the Subject column of every data row.
     */
    private String testSubject;
    
    @Override
    public void startBook(List<List<BEvent>> ensemble, Path baseOut, RunOptions options) {
        workbook = new XSSFWorkbook();
        workbook.getProperties().getCoreProperties().setCreator("provengo");
        workbook.getProperties().getCoreProperties().setCreated(Optional.of(new Date()));
        // The workbook title is the project directory name.
        workbook.getProperties().getCoreProperties().setTitle(options.getProjectPath().getFileName().toString());
        sheet = workbook.createSheet("tests");
        
        headerStyle = workbook.createCellStyle();
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints((short) 14);
        headerStyle.setFont(headerFont);
        headerStyle.setFillForegroundColor(ExcelUtils.color(0, 176, 240));
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        
        defaultStyle = workbook.createCellStyle();
        Font defaultFont = workbook.createFont();
        defaultFont.setFontHeightInPoints((short) 14);
        defaultStyle.setFont(defaultFont);
        defaultStyle.setWrapText(true);
        
        int colIdx = 0;
        final Row row = sheet.createRow(curRowIdx++);
        Cell c;
        
        // The seven column titles. Their order must match the cell order written in
        // processSingleScenario.
        for (final String title : List.of("Type", "Subject", "Test Name", "Description", "Step Name (Design Steps)", "Description (Design Steps)", "Expected Result (Design Steps)")) {
            c = row.createCell(colIdx++);
            c.setCellStyle(headerStyle);
            c.setCellValue(title);
        }
        // Uses the "qc-subject" option when present, otherwise the project directory name.
        testSubject = options.getOptional("qc-subject", String.class).orElse(options.getProjectPath().getFileName().toString());
    }
    
    /**
     * A scenario with n steps takes n rows. Only the first row gets the description and a taller
     * height. Every row repeats the type, subject and title, and steps are numbered "Step 1" to
     * "Step n".
     */
    @Override
    public void processSingleScenario(TestBookScenario mdl, List<BEvent> trace, RunOptions options) {
        List<TestBookScenarioElement> steps = mdl.getBody();
        
        // A scenario with an empty body adds no rows at all.
        if (steps.isEmpty()) {
            return;
        }
        
        int colIdx = 0;
        final Row row = sheet.createRow(curRowIdx++);
        Cell c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        c.setCellValue("Manual");
        
        c = row.createCell(colIdx++);
        
        c.setCellStyle(defaultStyle);
        c.setCellValue(testSubject);
        
        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        c.setCellValue(mdl.getTitle());
        
        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        c.setCellValue(describeSceario(mdl));
        // Only the first row is made 36 points tall, to give room for the wrapped description.
        row.setHeightInPoints(36.0F);
        
        int stepIdx = 0;
        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        c.setCellValue("Step " + (++stepIdx));
        
        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        describeStep(c, steps.get(0));
        
        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        describeExpectedResult(c, steps.get(0));
        
        // The first step is already on the scenario's first row, so only the remaining steps get
        // rows of their own.
        for (final TestBookScenarioElement e : steps.subList(1, steps.size())) {
            colIdx = 0;
            
            final Row stepRow = sheet.createRow(curRowIdx++);
            c = stepRow.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            c.setCellValue("Manual");
            
            c = stepRow.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            c.setCellValue(testSubject);
            
            c = stepRow.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            c.setCellValue(mdl.getTitle());
            
            // the description column is only filled on the scenario's first row
            colIdx++;
            
            c = stepRow.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            c.setCellValue("Step " + (++stepIdx));
            
            c = stepRow.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            describeStep(c, e);
            
            c = stepRow.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            describeExpectedResult(c, e);
        }
    }
    
    /**
     * The first three columns are auto-sized to their content. The other four are scaled from
     * their current width: description ×5, step name ×1.5, step description and expected result
     * ×7.
     */
    @Override
    public void endBook(List<TestBookScenario> scenarios, List<List<BEvent>> ensemble, RunOptions options) {
        sheet.autoSizeColumn(0);
        sheet.autoSizeColumn(1);
        sheet.autoSizeColumn(2);
        sheet.setColumnWidth(3, sheet.getColumnWidth(3) * 5);
        sheet.setColumnWidth(4, (int)(sheet.getColumnWidth(4) * 1.5));
        sheet.setColumnWidth(5, sheet.getColumnWidth(5) * 7);
        sheet.setColumnWidth(6, sheet.getColumnWidth(6) * 7);
        
        // The file name is the source file name with its last extension replaced, e.g.
        // "flows.tests.js" becomes "flows.tests.xlsx".
        Path runSourcePath = options.getRunSourceFilePath(Config.Keys.GEN_BOOK_SOURCE);
        String baseFileName = runSourcePath.getFileName().toString();
        if (baseFileName.contains(".")) {
            baseFileName = baseFileName.substring(0, baseFileName.lastIndexOf("."));
        }
        baseFileName += ".xlsx";
        
        this.xlsPath = options.getLocation(RunOptions.ProjectLocation.TestScript).resolve(baseFileName);
        Main.log.info("Creating Excel workbook file at " + xlsPath.toAbsolutePath().normalize());
        
        try {
            // Missing parent directories are created. An IOException here is rethrown unchecked
            // and nothing is written.
            if (!Files.exists(xlsPath.getParent())) {
                Files.createDirectories(xlsPath.getParent());
            }
        } catch (IOException iox) {
            throw new UncheckedIOException("Cannot generate parent directory for the target files at " + xlsPath.getParent(), iox);
        }
        // Try-with-resources closes the stream even when write fails. Files.newOutputStream
        // truncates any existing file at this path.
        try (OutputStream out = Files.newOutputStream(xlsPath)) {
            workbook.write(out);
            Main.log.fine("Done");
        } catch (IOException iox) {
            throw new UncheckedIOException("Error creating Excel QC workbook: " + iox.getMessage(), iox);
        }
        
        // The finished file is opened only when batch mode is off, using the configured viewer if
        // one is set, otherwise null.
        boolean openTestBook = !options.get(Config.Keys.BATCH_MODE, boolean.class);
        if (openTestBook) {
            final String outputBrowser = options.getOptional(Config.Keys.VIEWER_HTML, String.class).orElse(null);
            EnvironmentUtils.openFile(xlsPath, outputBrowser);
        }
    }
    
    @Override
    public Path getTestBookPath() {
        return xlsPath;
    }
    
    /**
     * Lists the metadata lines, then one line per header element. A step shows its text, plus its
     * trimmed remarks in parentheses if they are not blank. A table shows "title: row=cell, cell;
     * " for each row. Trimming drops the final newline.
     */
    private String describeSceario(TestBookScenario mdl) {
        final StringBuilder bld = new StringBuilder();
        mdl.getMetadataLines().forEach(l -> bld.append(l).append("\n"));
        TestBookScenarioElement.Visitor vst = new TestBookScenarioElement.Visitor() {
            
            @Override
            public void visit(StepElement aStep) {
                bld.append(aStep.getText());
                if (aStep.getRemarks() != null && !aStep.getRemarks().isBlank()) {
                    bld.append(" (").append(aStep.getRemarks().trim()).append(")");
                }
                bld.append("\n");
            }
            
            @Override
            public void visit(TableElement aTable) {
                bld.append(aTable.getTitle()).append(": ");
                aTable.getRowObjects().forEach(r -> bld.append(r.getTitle()).append("=").append(r.getCells().stream().collect(Collectors.joining(", "))).append("; "));
                bld.append("\n");
            }
        };
        mdl.getHeader().forEach(e -> e.accept(vst));
        return bld.toString().trim();
    }
    
    /**
     * Writes HTML-free step text into the cell. For a StepElement it also replaces the element's
     * remarks with an HTML-free copy. Since processSingleScenario calls this before
     * describeExpectedResult, expected-result cells for steps get cleaned remarks; table remarks
     * are written as they are.
     */
    private void describeStep(Cell c, TestBookScenarioElement e) {
        if (e instanceof TableElement) {
            TableElement tbl = (TableElement) e;
            final StringBuilder bld = new StringBuilder();
            bld.append(tbl.getTitle()).append(": ");
            tbl.getRowObjects().forEach(r -> bld.append(r.getTitle()).append("=").append(String.join(", ", r.getCells())).append("; "));
            
            String cleanFromHtmlString = StringUtils.removeHtml(bld.toString());
            
            c.setCellValue(cleanFromHtmlString);
        } else if (e instanceof StepElement) {
            StepElement stp = (StepElement) e;
            
            if (stp.getRemarks() != null) {
                String cleanRemarks = StringUtils.removeHtml(stp.getRemarks());
                stp.setRemarks(cleanRemarks);
            }
            c.setCellValue(StringUtils.removeHtml(stp.getType() + ": " + stp.getText()));
        } else {
            // Only tables and steps are supported; any other element type throws.
            throw new IllegalArgumentException("Unsupported element type: " + e);
        }
    }
    
    /**
     * Puts the element's remarks in the Expected Result column. Tables and steps are the only
     * accepted types.
     */
    private void describeExpectedResult(Cell c, TestBookScenarioElement e) {
        if (e instanceof TableElement) {
            final TableElement tbl = (TableElement) e;
            c.setCellValue(tbl.getRemarks());
        } else if (e instanceof StepElement) {
            final StepElement stp = (StepElement) e;
            c.setCellValue(stp.getRemarks());
        } else {
            throw new IllegalArgumentException("Unsupported element type: " + e);
        }
    }
}
