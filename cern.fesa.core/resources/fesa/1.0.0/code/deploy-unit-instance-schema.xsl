<?xml version="1.0" encoding="UTF-8"?>
<!-- The instantiation schema of a FEC of a deploy unit: its instance files, of this deploy unit and
     FEC, hold below classes the elements of the deployed classes, declared by the instantiation
     schemas of the classes. Parameters: fecName, and classSchemas, the locations of those schemas
     relative to this one, separated by spaces. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:xs="http://www.w3.org/2001/XMLSchema">
	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>
	<xsl:param name="fecName"/>
	<xsl:param name="classSchemas"/>

	<xsl:template match="/">
		<xs:schema>
			<xsl:call-template name="includes">
				<xsl:with-param name="locations" select="normalize-space($classSchemas)"/>
			</xsl:call-template>
			<xs:element name="instantiation">
				<xs:complexType>
					<xs:sequence>
						<xs:element name="information">
							<xs:complexType>
								<xs:sequence>
									<xs:element name="deploy-unit-name" type="xs:string" fixed="{/deploy-unit/information/deploy-unit-name}"/>
									<xs:element name="deploy-unit-version" type="xs:string"/>
									<xs:element name="fesa-version" type="xs:string"/>
									<xs:element name="fec-name" type="xs:string" fixed="{$fecName}"/>
									<xs:element name="server-name" type="xs:string" minOccurs="0"/>
									<xs:element name="timing-network" type="xs:string" minOccurs="0"/>
								</xs:sequence>
							</xs:complexType>
						</xs:element>
						<xs:element name="classes">
							<xs:complexType>
								<xs:all>
									<xsl:for-each select="/deploy-unit/class">
										<xs:element ref="{class-name}" minOccurs="0"/>
									</xsl:for-each>
								</xs:all>
							</xs:complexType>
						</xs:element>
					</xs:sequence>
				</xs:complexType>
			</xs:element>
		</xs:schema>
	</xsl:template>

	<xsl:template name="includes">
		<xsl:param name="locations"/>
		<xsl:if test="$locations != ''">
			<xs:include schemaLocation="{substring-before(concat($locations, ' '), ' ')}"/>
			<xsl:call-template name="includes">
				<xsl:with-param name="locations" select="substring-after($locations, ' ')"/>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
