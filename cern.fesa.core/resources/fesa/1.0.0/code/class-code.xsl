<?xml version="1.0" encoding="UTF-8"?>
<!-- The C++ code of a class design. Parameter part: header or source (the generated class
     <Class>Generated, rewritten at each generation), user-header or user-source (the user's class
     <Class>, written once) or makefile. Fields and properties include those of the parent class
     (its inherited view, included in the design); actions are the notifications and scheduling
     units, by priority. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="part"/>
	<xsl:variable name="class" select="string(/class-design/information/class-name)"/>
	<xsl:variable name="generated" select="concat($class, 'Generated')"/>
	<xsl:variable name="fields" select="/class-design/data/field | /class-design/include/inherited-view/field"/>
	<xsl:variable name="properties" select="/class-design/properties/property | /class-design/include/inherited-view/property"/>
	<xsl:variable name="actions" select="/class-design/scheduling/*"/>

	<xsl:template match="/">
		<xsl:choose>
			<xsl:when test="$part = 'header'"><xsl:call-template name="header"/></xsl:when>
			<xsl:when test="$part = 'source'"><xsl:call-template name="source"/></xsl:when>
			<xsl:when test="$part = 'user-header'"><xsl:call-template name="user-header"/></xsl:when>
			<xsl:when test="$part = 'user-source'"><xsl:call-template name="user-source"/></xsl:when>
			<xsl:when test="$part = 'makefile'"><xsl:call-template name="makefile"/></xsl:when>
		</xsl:choose>
	</xsl:template>

	<xsl:template name="banner">
		<xsl:text>// Generated from the design of class </xsl:text><xsl:value-of select="$class"/>
		<xsl:text> </xsl:text><xsl:value-of select="/class-design/information/version"/>
		<xsl:text> (FESA </xsl:text><xsl:value-of select="/class-design/information/fesa-version"/>
		<xsl:text>). Do not edit: it is written again at each generation.&#10;</xsl:text>
	</xsl:template>

	<xsl:template name="type">
		<xsl:param name="type"/>
		<xsl:choose>
			<xsl:when test="$type = 'string'">std::string</xsl:when>
			<xsl:otherwise><xsl:value-of select="$type"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template name="header">
		<xsl:call-template name="banner"/>
		<xsl:text>#ifndef </xsl:text><xsl:value-of select="$generated"/><xsl:text>_H&#10;#define </xsl:text>
		<xsl:value-of select="$generated"/><xsl:text>_H&#10;&#10;#include &lt;string&gt;&#10;&#10;class </xsl:text>
		<xsl:value-of select="$generated"/><xsl:text> {&#10;public:&#10;&#9;</xsl:text>
		<xsl:value-of select="$generated"/><xsl:text>();&#10;&#9;virtual ~</xsl:text>
		<xsl:value-of select="$generated"/><xsl:text>();&#10;&#9;static const char* name();&#10;&#9;static const char* version();&#10;</xsl:text>
		<xsl:text>&#9;// The actions by priority, highest first, ended by 0&#10;&#9;static const char* const ACTIONS[];&#10;</xsl:text>
		<xsl:text>&#9;// Runs the action of that name; false when the class has none&#10;&#9;bool execute(const std::string&amp; action);&#10;</xsl:text>
		<xsl:for-each select="$properties">
			<xsl:variable name="type">
				<xsl:call-template name="type"><xsl:with-param name="type" select="$fields[@name = current()/@field]/@type"/></xsl:call-template>
			</xsl:variable>
			<xsl:text>&#9;// Property </xsl:text><xsl:value-of select="@name"/><xsl:text>&#10;&#9;</xsl:text>
			<xsl:value-of select="$type"/><xsl:text> get</xsl:text><xsl:value-of select="@name"/>
			<xsl:text>() const;&#10;&#9;void set</xsl:text><xsl:value-of select="@name"/><xsl:text>(const </xsl:text>
			<xsl:value-of select="$type"/><xsl:text>&amp; value);&#10;</xsl:text>
		</xsl:for-each>
		<xsl:text>protected:&#10;</xsl:text>
		<xsl:for-each select="$actions">
			<xsl:text>&#9;// </xsl:text><xsl:value-of select="name()"/><xsl:text>, written in the class </xsl:text>
			<xsl:value-of select="$class"/><xsl:text>&#10;&#9;virtual void </xsl:text><xsl:value-of select="@name"/><xsl:text>() = 0;&#10;</xsl:text>
		</xsl:for-each>
		<xsl:for-each select="$fields">
			<xsl:text>&#9;</xsl:text>
			<xsl:call-template name="type"><xsl:with-param name="type" select="@type"/></xsl:call-template>
			<xsl:text> </xsl:text><xsl:value-of select="@name"/><xsl:text>;&#10;</xsl:text>
		</xsl:for-each>
		<xsl:text>};&#10;&#10;#endif&#10;</xsl:text>
	</xsl:template>

	<xsl:template name="source">
		<xsl:call-template name="banner"/>
		<xsl:text>#include "</xsl:text><xsl:value-of select="$generated"/><xsl:text>.h"&#10;&#10;const char* const </xsl:text>
		<xsl:value-of select="$generated"/><xsl:text>::ACTIONS[] = { </xsl:text>
		<xsl:for-each select="$actions">
			<xsl:sort select="not(@prio-order)"/>
			<xsl:sort select="@prio-order" data-type="number"/>
			<xsl:text>"</xsl:text><xsl:value-of select="@name"/><xsl:text>", </xsl:text>
		</xsl:for-each>
		<xsl:text>0 };&#10;&#10;</xsl:text>
		<xsl:value-of select="$generated"/><xsl:text>::</xsl:text><xsl:value-of select="$generated"/><xsl:text>()</xsl:text>
		<xsl:for-each select="$fields">
			<xsl:choose>
				<xsl:when test="position() = 1"><xsl:text>&#10;&#9;: </xsl:text></xsl:when>
				<xsl:otherwise><xsl:text>, </xsl:text></xsl:otherwise>
			</xsl:choose>
			<xsl:value-of select="@name"/><xsl:text>(</xsl:text>
			<xsl:choose>
				<xsl:when test="@type = 'bool'">false</xsl:when>
				<xsl:when test="@type = 'int'">0</xsl:when>
				<xsl:when test="@type = 'double'">0.0</xsl:when>
			</xsl:choose>
			<xsl:text>)</xsl:text>
		</xsl:for-each>
		<xsl:text> {&#10;}&#10;&#10;</xsl:text>
		<xsl:value-of select="$generated"/><xsl:text>::~</xsl:text><xsl:value-of select="$generated"/><xsl:text>() {&#10;}&#10;&#10;</xsl:text>
		<xsl:text>const char* </xsl:text><xsl:value-of select="$generated"/><xsl:text>::name() {&#10;&#9;return "</xsl:text>
		<xsl:value-of select="$class"/><xsl:text>";&#10;}&#10;&#10;const char* </xsl:text><xsl:value-of select="$generated"/>
		<xsl:text>::version() {&#10;&#9;return "</xsl:text><xsl:value-of select="/class-design/information/version"/>
		<xsl:text>";&#10;}&#10;&#10;bool </xsl:text><xsl:value-of select="$generated"/>
		<xsl:text>::execute(const std::string&amp; action) {&#10;</xsl:text>
		<xsl:for-each select="$actions">
			<xsl:text>&#9;if (action == "</xsl:text><xsl:value-of select="@name"/><xsl:text>") {&#10;&#9;&#9;</xsl:text>
			<xsl:value-of select="@name"/><xsl:text>();&#10;&#9;&#9;return true;&#10;&#9;}&#10;</xsl:text>
		</xsl:for-each>
		<xsl:text>&#9;return false;&#10;}&#10;</xsl:text>
		<xsl:for-each select="$properties">
			<xsl:variable name="type">
				<xsl:call-template name="type"><xsl:with-param name="type" select="$fields[@name = current()/@field]/@type"/></xsl:call-template>
			</xsl:variable>
			<xsl:text>&#10;</xsl:text><xsl:value-of select="$type"/><xsl:text> </xsl:text><xsl:value-of select="$generated"/>
			<xsl:text>::get</xsl:text><xsl:value-of select="@name"/><xsl:text>() const {&#10;&#9;return </xsl:text>
			<xsl:value-of select="@field"/><xsl:text>;&#10;}&#10;&#10;void </xsl:text><xsl:value-of select="$generated"/>
			<xsl:text>::set</xsl:text><xsl:value-of select="@name"/><xsl:text>(const </xsl:text><xsl:value-of select="$type"/>
			<xsl:text>&amp; value) {&#10;&#9;</xsl:text><xsl:value-of select="@field"/><xsl:text> = value;&#10;}&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>

	<xsl:template name="user-header">
		<xsl:text>// The class </xsl:text><xsl:value-of select="$class"/>
		<xsl:text>: its actions. Written once by the code generation; yours to edit.&#10;#ifndef </xsl:text>
		<xsl:value-of select="$class"/><xsl:text>_H&#10;#define </xsl:text><xsl:value-of select="$class"/>
		<xsl:text>_H&#10;&#10;#include "</xsl:text><xsl:value-of select="$generated"/><xsl:text>.h"&#10;&#10;class </xsl:text>
		<xsl:value-of select="$class"/><xsl:text> : public </xsl:text><xsl:value-of select="$generated"/><xsl:text> {&#10;protected:&#10;</xsl:text>
		<xsl:for-each select="$actions">
			<xsl:text>&#9;void </xsl:text><xsl:value-of select="@name"/><xsl:text>();&#10;</xsl:text>
		</xsl:for-each>
		<xsl:text>};&#10;&#10;#endif&#10;</xsl:text>
	</xsl:template>

	<xsl:template name="user-source">
		<xsl:text>// The actions of the class </xsl:text><xsl:value-of select="$class"/>
		<xsl:text>. Written once by the code generation; yours to edit.&#10;#include "</xsl:text>
		<xsl:value-of select="$class"/><xsl:text>.h"&#10;</xsl:text>
		<xsl:for-each select="$actions">
			<xsl:text>&#10;void </xsl:text><xsl:value-of select="$class"/><xsl:text>::</xsl:text><xsl:value-of select="@name"/>
			<xsl:text>() {&#10;&#9;// the </xsl:text><xsl:value-of select="name()"/><xsl:text> </xsl:text><xsl:value-of select="@name"/>
			<xsl:text>&#10;}&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>

	<xsl:template name="makefile">
		<xsl:text># Generated from the design of class </xsl:text><xsl:value-of select="$class"/>
		<xsl:text>: builds lib</xsl:text><xsl:value-of select="$class"/>
		<xsl:text>.a and its headers into build/$(CPU) with make and g++.&#10;</xsl:text>
		<xsl:text>CLASS = </xsl:text><xsl:value-of select="$class"/><xsl:text>&#10;</xsl:text>
		<xsl:text><![CDATA[CPU ?= $(shell uname -m)
CXXFLAGS ?= -O2 -Wall
OUT = build/$(CPU)
OBJ = build/obj/$(CPU)
SOURCES = $(wildcard generated/cpp/*.cpp src/$(CLASS)/*.cpp)
HEADERS = $(wildcard generated/cpp/*.h src/$(CLASS)/*.h)
OBJECTS = $(patsubst %.cpp,$(OBJ)/%.o,$(SOURCES))

all: $(OUT)/lib$(CLASS).a $(OUT)/include/$(CLASS)

$(OUT)/lib$(CLASS).a: $(OBJECTS)
	@mkdir -p $(dir $@)
	rm -f $@
	ar rcs $@ $^

$(OBJ)/%.o: %.cpp $(HEADERS)
	@mkdir -p $(dir $@)
	$(CXX) $(CXXFLAGS) -Igenerated/cpp -Isrc/$(CLASS) -c $< -o $@

$(OUT)/include/$(CLASS): $(HEADERS)
	@mkdir -p $@
	cp $(HEADERS) $@
	@touch $@

clean:
	rm -rf build

.PHONY: all clean
]]></xsl:text>
	</xsl:template>
</xsl:stylesheet>
