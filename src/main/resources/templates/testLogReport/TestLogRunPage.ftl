<#ftl output_format="HTML">
<#-- The test log's page of a run (HtmlTestLogCreator.processRunPage): its scripts, events, actuations and artifacts. -->
<#macro script s>
<#if s?has_content><p><b>${s.headline}</b>: <code>${s.script!}</code> &ndash; ${s.result}, exit code ${s.exitCode!}<#if s.path??>, <a href="artifact/${s.path.fileName}">output</a></#if></p></#if>
</#macro>
<!DOCTYPE html>
<html>
<head>
<meta charset="${charset}">
<title>Run ${run.id?c}</title>
<style>
body { font-family: sans-serif; }
table { border-collapse: collapse; }
th, td { border: 1px solid #999; padding: 4px 8px; text-align: left; vertical-align: top; }
.FAIL, .ERROR { color: #b22222; } .SUCCESS, .OK { color: #2a7d2a; }
img { max-width: 40em; }
code { white-space: pre-wrap; word-break: break-all; }
</style>
</head>
<body>
<p><a href="../../index.html">Suite ${run.suiteRunId?c}</a></p>
<h1>Run ${run.id?c}: <span class="${result}">${result}</span></h1>
<p>Started ${start}, took ${duration}.
<a href="${download}" download>Download the run</a> (created ${timestamp})</p>
<@script beforeTest!/>
<table>
<tr><th>#</th><th>Event</th><th>Data</th><th>Actuations</th></tr>
<#list allEvents as e>
<tr><td>${e?counter}</td><td>${e.eventName!}</td><td><code>${e.eventData!}</code></td><td>
<#list e.actuations![] as a>
<div><span class="${a.result}">${a.result}</span> ${a.actuatorName!}<#if a.actuationProblemDescription?has_content && a.result != "OK" && a.result != "SUCCESS">: ${a.actuationProblemDescription}</#if><#if a.remarks?has_content> (${a.remarks})</#if>
<#list a.artifactsEntries![] as f>
<br><a href="artifact/${f.path.fileName}">${f.title!}</a><#if (f.mimeType!"")?starts_with("image/")><br><img src="artifact/${f.path.fileName}" alt="${f.title!}"></#if>
</#list>
</div>
</#list>
</td></tr>
</#list>
</table>
<@script afterTest!/>
</body>
</html>
