<?xml version="1.0" encoding="UTF-8"?>
<!-- The views of a class design that others include. Parameter view: inherited (what child
     classes inherit: the fields and properties of the class and of its parents) or scheduling
     (its notifications and scheduling units, each with its name and an integer prio-order; one
     without gets the lowest priority). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>
	<xsl:param name="view"/>
	<xsl:variable name="information" select="/class-design/information"/>

	<xsl:template match="/">
		<xsl:choose>
			<xsl:when test="$view = 'scheduling'">
				<xsl:variable name="last">
					<xsl:for-each select="/class-design/scheduling/*[@prio-order]">
						<xsl:sort select="@prio-order" data-type="number" order="descending"/>
						<xsl:if test="position() = 1"><xsl:value-of select="@prio-order"/></xsl:if>
					</xsl:for-each>
				</xsl:variable>
				<scheduling-view class-name="{$information/class-name}" class-version="{$information/version}">
					<xsl:for-each select="/class-design/scheduling/*">
						<xsl:element name="{name()}">
							<xsl:attribute name="name"><xsl:value-of select="@name"/></xsl:attribute>
							<xsl:attribute name="prio-order">
								<xsl:choose>
									<xsl:when test="@prio-order"><xsl:value-of select="@prio-order"/></xsl:when>
									<xsl:when test="string($last) = ''">1</xsl:when>
									<xsl:otherwise><xsl:value-of select="$last + 1"/></xsl:otherwise>
								</xsl:choose>
							</xsl:attribute>
						</xsl:element>
					</xsl:for-each>
				</scheduling-view>
			</xsl:when>
			<xsl:otherwise>
				<inherited-view class-name="{$information/class-name}" class-version="{$information/version}">
					<xsl:copy-of select="/class-design/include/inherited-view/field | /class-design/data/field"/>
					<xsl:copy-of select="/class-design/include/inherited-view/property | /class-design/properties/property"/>
				</inherited-view>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
