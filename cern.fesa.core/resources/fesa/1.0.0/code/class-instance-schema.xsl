<?xml version="1.0" encoding="UTF-8"?>
<!-- The instantiation schema of a class design: the element named by the class that an instance
     file holds below classes, with its device-instance elements (a name, and a configuration with
     one element per field of the class or of its parents, carrying its value as a value attribute
     or a value child) and its client-notifications (one element per notification, with an integer
     prio). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:xs="http://www.w3.org/2001/XMLSchema">
	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>

	<xsl:template match="/">
		<xs:schema>
			<xs:element name="{/class-design/information/class-name}">
				<xs:complexType>
					<xs:sequence>
						<xs:element name="device-instance" minOccurs="0" maxOccurs="unbounded">
							<xs:complexType>
								<xs:sequence>
									<xs:element name="configuration" minOccurs="0">
										<xs:complexType>
											<xs:all>
												<xsl:apply-templates select="/class-design/include/inherited-view/field | /class-design/data/field"/>
											</xs:all>
										</xs:complexType>
									</xs:element>
								</xs:sequence>
								<xs:attribute name="name" type="xs:string" use="required"/>
							</xs:complexType>
						</xs:element>
						<xs:element name="client-notifications" minOccurs="0">
							<xs:complexType>
								<xs:all>
									<xsl:for-each select="/class-design/scheduling/notification">
										<xs:element name="{@name}" minOccurs="0">
											<xs:complexType>
												<xs:attribute name="prio" type="xs:int" use="required"/>
											</xs:complexType>
										</xs:element>
									</xsl:for-each>
								</xs:all>
							</xs:complexType>
						</xs:element>
					</xs:sequence>
				</xs:complexType>
			</xs:element>
		</xs:schema>
	</xsl:template>

	<xsl:template match="field">
		<xsl:variable name="type">
			<xsl:choose>
				<xsl:when test="@type = 'bool'">xs:boolean</xsl:when>
				<xsl:otherwise>xs:<xsl:value-of select="@type"/></xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<xs:element name="{@name}" minOccurs="0">
			<xs:complexType>
				<xs:sequence>
					<xs:element name="value" type="{$type}" minOccurs="0"/>
				</xs:sequence>
				<xs:attribute name="value" type="{$type}"/>
			</xs:complexType>
		</xs:element>
	</xsl:template>
</xsl:stylesheet>
