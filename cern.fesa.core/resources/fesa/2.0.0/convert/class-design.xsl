<?xml version="1.0" encoding="UTF-8"?>
<!-- Converts a class design to FESA 2.0.0: information gets a description when it has none -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>
	<xsl:template match="/class-design/information/state[not(../description)]">
		<xsl:copy-of select="."/>
		<description/>
	</xsl:template>
</xsl:stylesheet>
