<!DOCTYPE html>
<html>
<head>
<meta charset="${charset}">
<title>Test book: ${projectName}</title>
<style>
table { border-collapse: collapse; }
th, td { border: 1px solid #999; padding: 4px 8px; text-align: left; }
</style>
</head>
<body>
<h1>Test book: ${projectName}</h1>
<p>${scenarios?size} tests</p>
<table>
<tr><th>#</th><th>Test</th><th>Tags</th></tr>
<#list scenarios as s>
<tr><td>${s?counter}</td><td><a href="${pages[s?index]}">${s.title}</a></td><td>${s.tags?join(", ")}</td></tr>
</#list>
</table>
</body>
</html>
