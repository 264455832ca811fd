<?xml version="1.0" encoding="UTF-8"?>
<!-- FESA 2.0.0 makes these as FESA 1.0.0 does -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="../../1.0.0/code/class-instance-schema.xsl"/>
</xsl:stylesheet>
