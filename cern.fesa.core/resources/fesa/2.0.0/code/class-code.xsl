<?xml version="1.0" encoding="UTF-8"?>
<!-- FESA 2.0.0 makes the code as FESA 1.0.0 does; the banner also gives the class description -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="../../1.0.0/code/class-code.xsl"/>

	<xsl:template name="banner">
		<xsl:text>// Generated from the design of class </xsl:text><xsl:value-of select="$class"/>
		<xsl:text> </xsl:text><xsl:value-of select="/class-design/information/version"/>
		<xsl:text> (FESA </xsl:text><xsl:value-of select="/class-design/information/fesa-version"/>
		<xsl:text>). Do not edit: it is written again at each generation.&#10;// </xsl:text>
		<xsl:value-of select="normalize-space(/class-design/information/description)"/><xsl:text>&#10;</xsl:text>
	</xsl:template>
</xsl:stylesheet>
