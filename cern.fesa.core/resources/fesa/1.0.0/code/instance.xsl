<?xml version="1.0" encoding="UTF-8"?>
<!-- Instance files of a FEC. Parameter part: instance (from the deploy unit: the instance with its
     information and an empty classes element; parameters fecName, schemaLocation, serverName and
     timingNetwork, the last two left out when empty) or class (from a class design: the element of
     the class, with one example device named after the class and the FEC whose configuration gives
     each field of the class or of its parents the default value of its type, and its client
     notifications with integer prios that decrease in the order of their prio-order). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>
	<xsl:param name="part"/>
	<xsl:param name="fecName"/>
	<xsl:param name="schemaLocation"/>
	<xsl:param name="serverName"/>
	<xsl:param name="timingNetwork"/>

	<xsl:template match="/">
		<xsl:choose>
			<xsl:when test="$part = 'class'"><xsl:call-template name="class"/></xsl:when>
			<xsl:otherwise><xsl:call-template name="instance"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template name="instance">
		<xsl:variable name="information" select="/deploy-unit/information"/>
		<instantiation xsi:noNamespaceSchemaLocation="{$schemaLocation}">
			<information>
				<deploy-unit-name><xsl:value-of select="$information/deploy-unit-name"/></deploy-unit-name>
				<deploy-unit-version><xsl:value-of select="$information/version"/></deploy-unit-version>
				<fesa-version><xsl:value-of select="$information/fesa-version"/></fesa-version>
				<fec-name><xsl:value-of select="$fecName"/></fec-name>
				<xsl:if test="$serverName != ''"><server-name><xsl:value-of select="$serverName"/></server-name></xsl:if>
				<xsl:if test="$timingNetwork != ''"><timing-network><xsl:value-of select="$timingNetwork"/></timing-network></xsl:if>
			</information>
			<classes/>
		</instantiation>
	</xsl:template>

	<xsl:template name="class">
		<xsl:variable name="class" select="string(/class-design/information/class-name)"/>
		<xsl:element name="{$class}">
			<device-instance name="{concat($class, '_', $fecName)}">
				<configuration>
					<xsl:for-each select="/class-design/include/inherited-view/field | /class-design/data/field">
						<xsl:element name="{@name}">
							<xsl:attribute name="value">
								<xsl:choose>
									<xsl:when test="@type = 'bool'">false</xsl:when>
									<xsl:when test="@type = 'string'"/>
									<xsl:otherwise>0</xsl:otherwise>
								</xsl:choose>
							</xsl:attribute>
						</xsl:element>
					</xsl:for-each>
				</configuration>
			</device-instance>
			<client-notifications>
				<xsl:for-each select="/class-design/scheduling/notification">
					<xsl:sort select="not(@prio-order)"/>
					<xsl:sort select="@prio-order" data-type="number"/>
					<xsl:element name="{@name}">
						<xsl:attribute name="prio"><xsl:value-of select="last() - position() + 1"/></xsl:attribute>
					</xsl:element>
				</xsl:for-each>
			</client-notifications>
		</xsl:element>
	</xsl:template>
</xsl:stylesheet>
