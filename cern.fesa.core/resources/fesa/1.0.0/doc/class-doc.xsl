<?xml version="1.0" encoding="UTF-8"?>
<!-- The HTML page of a class documentation. Parameter design: the URI of the class design, whose
     data, properties and actions are listed when it is given. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>
	<xsl:param name="design"/>
	<xsl:variable name="class" select="/class-doc/information/class-name"/>

	<xsl:template match="/">
		<html>
			<head><title>Class <xsl:value-of select="$class"/></title></head>
			<body>
				<h1>Class <xsl:value-of select="$class"/></h1>
				<p>FESA <xsl:value-of select="/class-doc/information/fesa-version"/></p>
				<div class="description"><xsl:copy-of select="/class-doc/description/node()"/></div>
				<xsl:if test="$design != ''">
					<xsl:apply-templates select="document($design)/class-design"/>
				</xsl:if>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="class-design">
		<p>Version <xsl:value-of select="information/version"/>, <xsl:value-of select="information/state"/></p>
		<xsl:if test="inheritance/@class-name">
			<p>Inherits from <xsl:value-of select="inheritance/@class-name"/>
				<xsl:text> </xsl:text><xsl:value-of select="inheritance/@class-version"/></p>
		</xsl:if>
		<h2>Data</h2>
		<table border="1">
			<tr><th>Field</th><th>Type</th></tr>
			<xsl:for-each select="data/field">
				<tr><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="@type"/></td></tr>
			</xsl:for-each>
		</table>
		<h2>Properties</h2>
		<table border="1">
			<tr><th>Property</th><th>Field</th></tr>
			<xsl:for-each select="properties/property">
				<tr><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="@field"/></td></tr>
			</xsl:for-each>
		</table>
		<h2>Actions</h2>
		<table border="1">
			<tr><th>Action</th><th>Kind</th><th>Priority order</th></tr>
			<xsl:for-each select="scheduling/*">
				<tr><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="name()"/></td>
					<td><xsl:value-of select="@prio-order"/></td></tr>
			</xsl:for-each>
		</table>
	</xsl:template>
</xsl:stylesheet>
