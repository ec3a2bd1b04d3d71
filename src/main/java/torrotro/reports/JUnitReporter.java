package torrotro.reports;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.reporterV2.LogReporter;
import torrotro.reports.reporterV2.SuiteExecutionReporter;
import torrotro.scenarios.Scenario;
import torrotro.util.DateTimeUtils;

/**
 * Builds a JUnit-style XML report with one testsuite element per suite and one testcase per
 * completed test. It is written to the configured report file on close().
 */
public class JUnitReporter extends SuiteExecutionReporter {
   private final Document dom;
   private final Element root;
   private final Element properties;
   private final Path outPath;

   private Element lastTestsuite;
   private LocalDateTime startTime;
   private int assertion = 0;
   private int testsCount = 0;
   private int currentSuiteId;
   private int currentRunId;
   private Element lastTest;

   public JUnitReporter(RunOptions runOptions) {
      this.dom = DocumentHelper.createDocument();
      this.root = dom.addElement("testsuites");
      this.properties = root.addElement("properties");

      Path pathToReportDir = runOptions.getLocation(RunOptions.ProjectLocation.Reports);
      try {
         Files.createDirectories(pathToReportDir);
      } catch (IOException e) {
         // A failure here is only logged. It surfaces later, when close() cannot open the report
         // file.
         Main.log.error(String.format("fail create directory '%s' because %s", pathToReportDir.normalize().toAbsolutePath(), e.getMessage()));
      }
      // The file name comes from the configuration and is resolved inside the reports directory.
      this.outPath = pathToReportDir.resolve(runOptions.get(Config.Keys.JUNIT_REPORT_FILE, String.class)).toAbsolutePath();
   }

   /**
    * Writes the dom to the given <code>OutputStream</code>.
    *
    * @param out the <code>OutputStream</code> to write to.
    * @throws IOException if there is an IO error
    */
   public void write(OutputStream out) throws IOException {
      // Every write logs the report path, even when the stream is not the report file.
      new XMLWriter(out).write(dom);
      printReportPath();
   }

   /**
    * Writes the dom to the supplied <code>OutputStream</code>,
    * optionally indenting or padding the text.
    *
    * @param out            the <code>OutputStream</code> to write to.
    * @param addNewLineFlag if true will enable new line padding which
    *                       makes the XML document easier to read as a text file
    * @throws IOException if there is an IO error
    */
   public void write(OutputStream out, boolean addNewLineFlag) throws IOException {
      // The null indent means lines are broken but not indented.
      new XMLWriter(out, new OutputFormat(null, addNewLineFlag)).write(dom);
      printReportPath();
   }

   /**
    * Writes the dom to the supplied <code>OutputStream</code>
    * with the specified encoding, optionally indenting or padding the text.
    *
    * @param out            the <code>OutputStream</code> to write to.
    * @param addNewLineFlag if true will enable new line padding which
    *                       makes the XML document easier to read as a text file
    * @param encoding       the specified encoding
    * @throws IOException if there is an IO error
    */
   public void write(OutputStream out, boolean addNewLineFlag, String encoding) throws IOException {
      new XMLWriter(out, new OutputFormat(null, addNewLineFlag, encoding)).write(dom);
      printReportPath();
   }

   private void printReportPath() {
      final Path absolutePath = getOutPath().toAbsolutePath().normalize();
      Main.log.info("Junit Log Report is ready at: " + absolutePath);
   }

   public void addProperty(String propertyName, String propertyValue) {
      properties.addElement("property").addAttribute("name", propertyName).addAttribute("value", propertyValue);
   }

   @Override
   public void suiteStarted(String projectName, LocalDateTime startTime, String runSource) {
      // Counters restart for each suite. Earlier testsuite elements stay in the document.
      testsCount = 0;
      assertion = 0;

      // Uses the id set by updateSuiteId, so that must be called before each suite for the names
      // to differ.
      String suiteName = "suite-" + getSuiteId();
      this.lastTestsuite = root.addElement("testsuite").addAttribute("name", suiteName).addAttribute("timestamp", startTime.format(DateTimeUtils.DATE_TIME_FORMATTER));
      this.startTime = startTime;
   }

   @Override
   public void testStarted(LocalDateTime dateTime) {
   }

   public void testStarted(LocalDateTime startTime, Scenario scenario) {
   }

   @Override
   public void runScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ActuationResult result) {
   }

   @Override
   public void suiteScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ActuationResult result) {
   }

   @Override
   public void eventSelected(Scriptable scriptable, BEvent bEvent) {
   }

   @Override
   public void actuationPerformed(BEvent bEvent, ActuationSummary actuationSummary, Actuator actuator) {
      // Each actuation that was not skipped counts as one assertion, reported in the suite's
      // assertions attribute.
      if (!actuationSummary.getResult().getType().equals(ActuationResult.RESULT.SKIP)) {
         assertion++;
      }
   }

   @Override
   public void actuationSkipped(BEvent bEvent) {
   }

   @Override
   public void testCompletedImpl(LocalDateTime startTime, LocalDateTime endTime, ActuationResult.RESULT executionResult) {
      // Only FAIL and ERROR add a failure element, and its message is just the result's name.
      final Optional<String> message = executionResult == ActuationResult.RESULT.FAIL || executionResult == ActuationResult.RESULT.ERROR ? Optional.of(executionResult.toString()) : Optional.empty();
      testCompletedImpl(getRunId(), Duration.between(startTime, endTime), message);
   }

   private void testCompletedImpl(int runId, Duration time, Optional<String> failures) {
      testsCount++;
      String testName = "test-" + runId;

      // Time in seconds with a fraction: 1500 ms gives "1.5".
      this.lastTest = lastTestsuite.addElement("testcase").addAttribute("name", testName).addAttribute("time", String.valueOf(time.toMillis() / 1000.0));
      failures.ifPresent(s -> lastTest.addElement("failure").addAttribute("message", s));
   }

   @Override
   public void suiteCompleted() {
      // Error, failure and skip counts come from LogReporter, not from tallies kept in this
      // reporter.
      String errors = getResultCount(ActuationResult.RESULT.ERROR);
      String testFailures = getResultCount(ActuationResult.RESULT.FAIL);
      String skipped = getResultCount(ActuationResult.RESULT.SKIP);
      String tests = String.valueOf(this.testsCount);
      // Measured up to now, so this needs suiteStarted to have run first. For example, 2 minutes
      // gives "120.0".
      String time = String.valueOf(Duration.between(startTime, LocalDateTime.now()).toMillis() / 1000.0);

      suiteCompleted(errors, testFailures, skipped, tests, time);
   }

   public void suiteCompleted(String errors, String testFailures, String skipped, String tests, String time) {
      lastTestsuite
        .addAttribute("errors", errors)
        .addAttribute("failures", testFailures)
        .addAttribute("skipped", skipped)
        .addAttribute("tests", tests)
        .addAttribute("assertions", String.valueOf(assertion))
        .addAttribute("time", time);
   }

   protected String getResultCount(ActuationResult.RESULT type) {
      return String.valueOf(LogReporter.getResultCount(type));
   }

   /**
    * Completes the suite element, if a suite was started.
    */
   public void testRunFinished() {
      // Skipped before any suite has started, where startTime would still be null.
      if (lastTestsuite != null) {
         suiteCompleted();
      }
   }

   /**
    * Writes the report to the given file, resolved beside the default report file.
    *
    * @param fileName the file's name, or an absolute path.
    * @throws IOException if there is an IO error
    */
   public void writeToFile(String fileName) throws IOException {
      // The file is placed beside the default report, an absolute name is used as given, and an
      // existing file is overwritten.
      try (OutputStream out = Files.newOutputStream(outPath.resolveSibling(fileName))) {
         write(out, true);
      }
   }

   @Override
   public void close() {
      try (OutputStream out = Files.newOutputStream(outPath)) {
         write(out, true);
      } catch (IOException e) {
         // Wrapped unchecked, so a failed report write ends close() with a RuntimeException.
         throw new RuntimeException(e);
      }
   }

   protected void updateScenarioMetadata(String name) {
      // Renames the last testcase. It throws NullPointerException if no test has completed yet.
      this.lastTest.attribute("name").setValue(name);
   }

   protected void updateCurrentTestTags(List<String> name, String value) {
   }

   public Path getOutPath() {
      return outPath;
   }

   public void updateSuiteId(int currentSuiteId) {
      this.currentSuiteId = currentSuiteId;
   }

   public void updateRunId(int currentRunId) {
      this.currentRunId = currentRunId;
   }

   public int getSuiteId() {
      return currentSuiteId;
   }

   public int getRunId() {
      return currentRunId;
   }
}
