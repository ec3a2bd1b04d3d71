<#-- Texts, remarks and table contents are written as given: book generators may put HTML in them. -->
<#macro element e>
<#if e.rowObjects??>
<table>
<caption>${(e.title!)?no_esc}</caption>
<#list e.rowObjects as row>
<tr><th>${(row.title!)?no_esc}</th><#list row.cells as cell><td>${cell?no_esc}</td></#list></tr>
</#list>
</table>
<#else>
<b>${e.type!}</b>: ${(e.text!)?no_esc}
</#if>
<#if e.remarks?has_content><div class="remarks">${e.remarks?no_esc}</div></#if>
</#macro>
<!DOCTYPE html>
<html>
<head>
<meta charset="${charset}">
<title>${scenario.title}</title>
<style>
table { border-collapse: collapse; margin: 8px 0; }
caption { font-weight: bold; text-align: left; }
th, td { border: 1px solid #999; padding: 4px 8px; text-align: left; }
.remarks { color: #555; font-style: italic; }
.metadata { color: #b00; }
</style>
</head>
<body>
<p><a href="index.html">All tests</a></p>
<h1>${scenario.title}</h1>
<#list scenario.metadataLines as line>
<p class="metadata">${line}</p>
</#list>
<#list scenario.header as e>
<@element e/>
</#list>
<h2>Steps</h2>
<#list scenario.body>
<ol>
<#items as e>
<li><@element e/></li>
</#items>
</ol>
<#else>
<p>No steps.</p>
</#list>
</body>
</html>
