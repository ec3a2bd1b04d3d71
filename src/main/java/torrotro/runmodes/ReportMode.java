/*
 * Produces the report named by the report-type option. GoNoGo builds a JSON summary from the
 * options and renders it as HTML; TestLog hands the whole job to the test-log creator.
 */
package torrotro.runmodes;

import org.json.JSONObject;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.Config;
import torrotro.configs.ReportTypeOption;
import torrotro.configs.RunOptions;
import torrotro.reports.goNoGo.GoNoGoReportData;
import torrotro.reports.goNoGo.GoNoGoReportHtml;
import torrotro.reports.testLog.TestLogCreator;

public class ReportMode implements RunMode {

    @Override
    public void go(RunOptions options) throws TorrotroException {
        Main.log.swapStage("REPORT");
        // When no report type is configured, TestLog is used. A configured string is converted by
        // ReportTypeOption.getEnum.
        ReportTypeOption reportType = options.getOptional(Config.Keys.REPORT_TYPE, String.class)
            .map(ReportTypeOption::getEnum).orElse(ReportTypeOption.TestLog);
        switch (reportType) {
            case GoNoGo -> {
                JSONObject json = new GoNoGoReportData().createReportJSON(options);
                new GoNoGoReportHtml().createHTML(json, options);
            }
            case TestLog -> {
                new TestLogCreator().createReport(options);
            }
            // Reached for any enum constant other than the two handled above; it logs the accepted
            // names and halts with BadRequest.
            default -> {
                Main.log.error("Unknown report type " + reportType + ". Options are: GoNoGo, TestLog");
                Main.halt(ExitCode.BadRequest);
            }
        }
    }

}
