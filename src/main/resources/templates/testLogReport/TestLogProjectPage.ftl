<#ftl output_format="HTML">
<#-- The test log's project page (HtmlTestLogCreator.endReport): a row per stored suite. -->
<!DOCTYPE html>
<html>
<head>
<meta charset="${charset}">
<title>Test log: ${modelName}</title>
<style>
body { font-family: sans-serif; }
table { border-collapse: collapse; }
th, td { border: 1px solid #999; padding: 4px 8px; text-align: left; }
</style>
</head>
<body>
<h1>Test log: ${modelName}</h1>
<p>Project: ${modelPath}<br>Created ${timestamp}</p>
<table>
<tr><th>Suite</th><th>Started</th><th>Run source</th><th>Runs</th><th>Results</th></tr>
<#list rowsJson.toList() as row>
<#assign md = suiteMds[row.id?c]>
<tr><td><a href="suites/suite-${row.id?c}/index.html">Suite ${row.id?c}</a></td><td>${row.startTime}</td><td>${row.runSource!}</td>
<td>${md.runCount}</td><td><#list ["SUCCESS", "OK", "FAIL", "ERROR", "SKIP", "TERMINATED"] as r><#if md.getResult(r) gt 0>${md.getResult(r)} ${r} </#if></#list></td></tr>
</#list>
</table>
</body>
</html>
