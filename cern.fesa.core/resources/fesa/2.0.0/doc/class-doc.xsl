<?xml version="1.0" encoding="UTF-8"?>
<!-- FESA 2.0.0 documents a class as FESA 1.0.0 does, with the description of its design first -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="../../1.0.0/doc/class-doc.xsl"/>

	<xsl:template match="class-design">
		<p><em><xsl:value-of select="information/description"/></em></p>
		<xsl:apply-imports/>
	</xsl:template>
</xsl:stylesheet>
