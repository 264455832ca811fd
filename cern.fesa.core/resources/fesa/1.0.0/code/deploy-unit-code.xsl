<?xml version="1.0" encoding="UTF-8"?>
<!-- The C++ code of a deploy unit. Parameter part: header or source (the generated <DU>Generated,
     holding one object of each deployed class and running their actions: the scheduling units of
     the concurrency layers for the real-time process, the client notifications for the server, both
     highest priority first), rt-main or server-main (the user's main programs, written once) or
     makefile. Parameter classDirectories: the folders of the classes, in the order of the deploy
     unit, relative to the deploy-unit folder and separated by spaces. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="part"/>
	<xsl:param name="classDirectories"/>
	<xsl:variable name="information" select="/deploy-unit/information"/>
	<xsl:variable name="du" select="string($information/deploy-unit-name)"/>
	<xsl:variable name="generated" select="concat($du, 'Generated')"/>
	<xsl:variable name="classes" select="/deploy-unit/class/class-name"/>

	<xsl:template match="/">
		<xsl:choose>
			<xsl:when test="$part = 'header'"><xsl:call-template name="header"/></xsl:when>
			<xsl:when test="$part = 'source'"><xsl:call-template name="source"/></xsl:when>
			<xsl:when test="$part = 'rt-main'">
				<xsl:call-template name="main"><xsl:with-param name="process">RT</xsl:with-param><xsl:with-param name="run">runRealTime</xsl:with-param></xsl:call-template>
			</xsl:when>
			<xsl:when test="$part = 'server-main'">
				<xsl:call-template name="main"><xsl:with-param name="process">Server</xsl:with-param><xsl:with-param name="run">runServer</xsl:with-param></xsl:call-template>
			</xsl:when>
			<xsl:when test="$part = 'makefile'"><xsl:call-template name="makefile"/></xsl:when>
		</xsl:choose>
	</xsl:template>

	<xsl:template name="banner">
		<xsl:text>// Generated from the deploy unit </xsl:text><xsl:value-of select="$du"/><xsl:text> </xsl:text>
		<xsl:value-of select="$information/version"/><xsl:text> (FESA </xsl:text><xsl:value-of select="$information/fesa-version"/>
		<xsl:text>). Do not edit: it is written again at each generation.&#10;</xsl:text>
	</xsl:template>

	<xsl:template name="header">
		<xsl:call-template name="banner"/>
		<xsl:text>#ifndef </xsl:text><xsl:value-of select="$generated"/><xsl:text>_H&#10;#define </xsl:text>
		<xsl:value-of select="$generated"/><xsl:text>_H&#10;&#10;#include &lt;string&gt;&#10;</xsl:text>
		<xsl:for-each select="$classes">
			<xsl:text>#include "</xsl:text><xsl:value-of select="."/><xsl:text>.h"&#10;</xsl:text>
		</xsl:for-each>
		<xsl:text>&#10;class </xsl:text><xsl:value-of select="$generated"/><xsl:text> {&#10;public:&#10;</xsl:text>
		<xsl:text>&#9;static const char* name();&#10;&#9;static const char* version();&#10;</xsl:text>
		<xsl:text>&#9;// The deployed classes, ended by 0&#10;&#9;static const char* const CLASSES[];&#10;</xsl:text>
		<xsl:text>&#9;// Runs the scheduling units of the concurrency layers, highest priority first; returns how many ran&#10;</xsl:text>
		<xsl:text>&#9;int runRealTime();&#10;</xsl:text>
		<xsl:text>&#9;// Runs the client notifications, highest priority first; returns how many ran&#10;</xsl:text>
		<xsl:text>&#9;int runServer();&#10;protected:&#10;</xsl:text>
		<xsl:text>&#9;// Runs the action on each class that has it; false when none has&#10;</xsl:text>
		<xsl:text>&#9;bool execute(const std::string&amp; action);&#10;</xsl:text>
		<xsl:for-each select="$classes">
			<xsl:text>&#9;</xsl:text><xsl:value-of select="."/><xsl:text> the</xsl:text><xsl:value-of select="."/><xsl:text>;&#10;</xsl:text>
		</xsl:for-each>
		<xsl:text>};&#10;&#10;#endif&#10;</xsl:text>
	</xsl:template>

	<xsl:template name="run">
		<xsl:param name="action"/>
		<xsl:text>&#9;if (execute("</xsl:text><xsl:value-of select="$action"/><xsl:text>")) {&#10;&#9;&#9;ran++;&#10;&#9;}&#10;</xsl:text>
	</xsl:template>

	<xsl:template name="source">
		<xsl:call-template name="banner"/>
		<xsl:text>#include "</xsl:text><xsl:value-of select="$generated"/><xsl:text>.h"&#10;&#10;const char* const </xsl:text>
		<xsl:value-of select="$generated"/><xsl:text>::CLASSES[] = { </xsl:text>
		<xsl:for-each select="$classes">
			<xsl:text>"</xsl:text><xsl:value-of select="."/><xsl:text>", </xsl:text>
		</xsl:for-each>
		<xsl:text>0 };&#10;&#10;const char* </xsl:text><xsl:value-of select="$generated"/><xsl:text>::name() {&#10;&#9;return "</xsl:text>
		<xsl:value-of select="$du"/><xsl:text>";&#10;}&#10;&#10;const char* </xsl:text><xsl:value-of select="$generated"/>
		<xsl:text>::version() {&#10;&#9;return "</xsl:text><xsl:value-of select="$information/version"/>
		<xsl:text>";&#10;}&#10;&#10;int </xsl:text><xsl:value-of select="$generated"/><xsl:text>::runRealTime() {&#10;&#9;int ran = 0;&#10;</xsl:text>
		<xsl:for-each select="/deploy-unit/scheduling/concurrency-layer">
			<xsl:sort select="@priority" data-type="number" order="descending"/>
			<xsl:for-each select="scheduling-unit-ref">
				<xsl:call-template name="run"><xsl:with-param name="action" select="@unit"/></xsl:call-template>
			</xsl:for-each>
		</xsl:for-each>
		<xsl:text>&#9;return ran;&#10;}&#10;&#10;int </xsl:text><xsl:value-of select="$generated"/><xsl:text>::runServer() {&#10;&#9;int ran = 0;&#10;</xsl:text>
		<xsl:for-each select="/deploy-unit/scheduling/client-notification">
			<xsl:sort select="not(@priority)"/>
			<xsl:sort select="@priority" data-type="number" order="descending"/>
			<xsl:call-template name="run"><xsl:with-param name="action" select="@name"/></xsl:call-template>
		</xsl:for-each>
		<xsl:text>&#9;return ran;&#10;}&#10;&#10;bool </xsl:text><xsl:value-of select="$generated"/>
		<xsl:text>::execute(const std::string&amp; action) {&#10;&#9;bool done = false;&#10;</xsl:text>
		<xsl:for-each select="$classes">
			<xsl:text>&#9;done = the</xsl:text><xsl:value-of select="."/><xsl:text>.execute(action) || done;&#10;</xsl:text>
		</xsl:for-each>
		<xsl:text>&#9;return done;&#10;}&#10;</xsl:text>
	</xsl:template>

	<xsl:template name="main">
		<xsl:param name="process"/>
		<xsl:param name="run"/>
		<xsl:text>// The </xsl:text><xsl:value-of select="$process"/><xsl:text> process of the deploy unit </xsl:text><xsl:value-of select="$du"/>
		<xsl:text>. Written once by the code generation; yours to edit.&#10;#include &lt;iostream&gt;&#10;#include "</xsl:text>
		<xsl:value-of select="$generated"/><xsl:text>.h"&#10;&#10;int main() {&#10;&#9;</xsl:text><xsl:value-of select="$generated"/>
		<xsl:text> deployUnit;&#10;&#9;int ran = deployUnit.</xsl:text><xsl:value-of select="$run"/><xsl:text>();&#10;&#9;std::cout &lt;&lt; </xsl:text>
		<xsl:value-of select="$generated"/><xsl:text>::name() &lt;&lt; " " &lt;&lt; </xsl:text><xsl:value-of select="$generated"/>
		<xsl:text>::version() &lt;&lt; " </xsl:text><xsl:value-of select="$process"/>
		<xsl:text>: " &lt;&lt; ran &lt;&lt; " actions run" &lt;&lt; std::endl;&#10;&#9;return 0;&#10;}&#10;</xsl:text>
	</xsl:template>

	<xsl:template name="makefile">
		<xsl:text># Generated from the deploy unit </xsl:text><xsl:value-of select="$du"/>
		<xsl:text>: builds its RT and Server programs into build/$(CPU) with make and g++,&#10;</xsl:text>
		<xsl:text># linked with the libraries of its classes (a missing one is made by the Makefile of its class).&#10;</xsl:text>
		<xsl:text>DEPLOY_UNIT = </xsl:text><xsl:value-of select="$du"/><xsl:text>&#10;CLASSES =</xsl:text>
		<xsl:for-each select="$classes"><xsl:text> </xsl:text><xsl:value-of select="."/></xsl:for-each>
		<xsl:text>&#10;CLASS_DIRECTORIES = </xsl:text><xsl:value-of select="normalize-space($classDirectories)"/><xsl:text>&#10;</xsl:text>
		<xsl:text><![CDATA[CPU ?= $(shell uname -m)
CXXFLAGS ?= -O2 -Wall
OUT = build/$(CPU)
OBJ = build/obj/$(CPU)
GENERATED = generated/cpp/$(DEPLOY_UNIT)/code/default
CLASS_LIBRARIES = $(join $(CLASS_DIRECTORIES),$(patsubst %,/build/$(CPU)/lib%.a,$(CLASSES)))
CLASS_INCLUDES = $(join $(CLASS_DIRECTORIES),$(patsubst %,/build/$(CPU)/include/%,$(CLASSES)))
HEADERS = $(wildcard $(GENERATED)/*.h src/$(DEPLOY_UNIT)/*/*.h $(addsuffix /*.h,$(CLASS_INCLUDES)))
COMMON = $(patsubst %.cpp,$(OBJ)/%.o,$(wildcard $(GENERATED)/*.cpp))
RT = $(patsubst %.cpp,$(OBJ)/%.o,$(wildcard src/$(DEPLOY_UNIT)/RT/*.cpp))
SERVER = $(patsubst %.cpp,$(OBJ)/%.o,$(wildcard src/$(DEPLOY_UNIT)/Server/*.cpp))

all: $(OUT)/$(DEPLOY_UNIT)_RT $(OUT)/$(DEPLOY_UNIT)_Server

$(OUT)/$(DEPLOY_UNIT)_RT: $(RT) $(COMMON) $(CLASS_LIBRARIES)
	@mkdir -p $(dir $@)
	$(CXX) $(CXXFLAGS) -o $@ $^

$(OUT)/$(DEPLOY_UNIT)_Server: $(SERVER) $(COMMON) $(CLASS_LIBRARIES)
	@mkdir -p $(dir $@)
	$(CXX) $(CXXFLAGS) -o $@ $^

$(OBJ)/%.o: %.cpp $(HEADERS) | $(CLASS_LIBRARIES)
	@mkdir -p $(dir $@)
	$(CXX) $(CXXFLAGS) -I$(GENERATED) $(addprefix -I,$(CLASS_INCLUDES)) -c $< -o $@

%.a:
	$(MAKE) -C $(firstword $(subst /build/, ,$@)) CPU=$(CPU)

clean:
	rm -rf build

.PHONY: all clean
]]></xsl:text>
	</xsl:template>
</xsl:stylesheet>
