<#ftl output_format="HTML">
<#-- The test log's page of a suite (HtmlTestLogCreator.processSuitePage): its scripts and a row per run. -->
<#macro script s>
<#if s?has_content><p><b>${s.headline}</b>: <code>${s.script!}</code> &ndash; ${s.result}, exit code ${s.exitCode!}<#if s.path??>, <a href="artifact/${s.path.fileName}">output</a></#if></p></#if>
</#macro>
<!DOCTYPE html>
<html>
<head>
<meta charset="${charset}">
<title>${modelName}: suite ${suite.id?c}</title>
<style>
body { font-family: sans-serif; }
table { border-collapse: collapse; }
th, td { border: 1px solid #999; padding: 4px 8px; text-align: left; }
.FAIL, .ERROR { color: #b22222; } .SUCCESS, .OK { color: #2a7d2a; }
</style>
</head>
<body>
<p><a href="../../index.html">${modelName}</a></p>
<h1>Suite ${suite.id?c}</h1>
<p>Started ${start}, run source ${suite.runSource!}, ${runCount} runs.
<a href="${download}" download>Download the runs</a> (created ${timestamp})</p>
<@script setupScript!/>
<table>
<tr><th>Run</th><th>Started</th><th>Duration</th><th>Events</th><th>Result</th></tr>
<#list runs as run>
<#assign r = run.toJson()>
<tr><td><a href="runs/run-${run.id?c}/index.html">Run ${run.id?c}</a></td><td>${r.startTime}</td><td>${r.duration}</td>
<td>${run.eventCount()}</td><td class="${run.result}">${run.result}</td></tr>
</#list>
</table>
<@script teardownScript!/>
</body>
</html>
