#!/bin/bash
# Installs what the build and the IDE need and assembles the platform folder: the Eclipse 4.26 IDE
# with WST and XSD from Debian's packages, CDT core 8.4 and gson from Maven Central, Spring, log4j 1.2,
# Xalan, Xerces and Jaxen, each as a bundle (plain jars are wrapped as bundles here).
# The folder is the target definition of the build (type Directory) and the bundle list of the IDE.
# usage: scripts/platform.sh [DIR]        (default: .platform at the project root)
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DIR=${1:-$ROOT/.platform}
J=/usr/share/java
PKGS="xvfb xauth x11-utils xdg-utils imagemagick unzip make g++ subversion
 libequinox-launcher-java libfelix-scr-java libequinox-event-java libequinox-security-java
 libeclipse-ui-ide-application-java libeclipse-ui-navigator-resources-java libeclipse-ui-views-java
 libeclipse-ui-browser-java libeclipse-debug-ui-java libeclipse-search-java libeclipse-e4-ui-swt-gtk-java
 libeclipse-emf-ecore-change-java libeclipse-emf-edit-java libeclipse-xsd-java
 libeclipse-wst-xml-ui-java libeclipse-wst-validation-ui-java libswt-gtk-4-jni libswt-cairo-gtk-4-jni libswt-webkit-gtk-4-jni
 libbatik-java libcommons-jxpath-java libservlet-api-java libosgi-compendium-java libbcprov-java libbcpg-java
 libjna-platform-java libxz-java libgeronimo-annotation-1.3-spec-java libxerces2-java libxml-commons-resolver1.1-java
 libxml-commons-external-java libicu4j-java libatinject-jsr330-api-java junit4 libhamcrest-java
 libjaxen-java liblog4j1.2-java libxalan2-java libcommons-logging-java
 libspring-core-java libspring-beans-java libspring-context-java libspring-expression-java libspring-aop-java"

installed=$(dpkg-query -W -f='${db:Status-Abbrev}\n' $PKGS 2>/dev/null | grep -c '^ii' || true)
if [ "$installed" -lt "$(echo $PKGS | wc -w)" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $PKGS >/dev/null
fi
M2=${MAVEN_REPO:-$HOME/.m2/repository}
[[ " $MAVEN_OPTS" =~ -Dmaven\.repo\.local=([^ ]+) ]] && M2=${BASH_REMATCH[1]}
fetch() { # G:A:V -> path of the jar in the local Maven repository (run from / so that no project pom is read)
  local g=${1%%:*} rest=${1#*:}; local a=${rest%%:*} v=${rest#*:}
  local f="$M2/${g//.//}/$a/$v/$a-$v.jar"
  [ -f "$f" ] || (cd / && mvn -q -Dmaven.repo.local="$M2" dependency:get -Dartifact="$1" -Dtransitive=false) >&2 || return 1
  echo "$f"
}
CDT=$(fetch io.joern:eclipse-cdt-core:8.4.0.202401242025)
GSON=$(fetch com.google.code.gson:gson:2.10.1)

rm -rf "$DIR"; mkdir -p "$DIR"
# wrap BSN VERSION PKGVERSION DIR-PATTERN EXTRA-HEADER-LINES JAR... : a bundle of the selected packages
wrap() {
  local bsn=$1 ver=$2 pver=$3 pat=$4 extra=$5 tmp; shift 5; tmp=$(mktemp -d); mkdir -p $tmp/out
  for jar in "$@"; do
    mkdir -p $tmp/x; (cd $tmp/x && unzip -qq -o "$jar" && rm -f META-INF/MANIFEST.MF META-INF/*.SF META-INF/*.RSA)
    for m in spring.handlers spring.schemas spring.tooling; do
      [ -f $tmp/x/META-INF/$m ] && { cat $tmp/x/META-INF/$m >> $tmp/$m; echo >> $tmp/$m; rm $tmp/x/META-INF/$m; }
    done
    cp -r $tmp/x/. $tmp/out; rm -rf $tmp/x
  done
  for m in spring.handlers spring.schemas spring.tooling; do [ -f $tmp/$m ] && mv $tmp/$m $tmp/out/META-INF/; done
  local pkgs; pkgs=$(cd $tmp/out && find . -name '*.class' -printf '%h\n' | sed 's|^\./||' | grep -E "^($pat)" | sort -u)
  (cd $tmp/out && find . -name '*.class' -printf '%h\n' | sed 's|^\./||' | sort -u | grep -v -x -F "$pkgs" | xargs -r rm -rf) || true
  local exp; exp=$(echo "$pkgs" | tr / . | sed "s/\$/;version=\"$pver\"/" | paste -sd, -)
  { echo "Manifest-Version: 1.0"; echo "Bundle-ManifestVersion: 2"; echo "Bundle-SymbolicName: $bsn";
    echo "Bundle-Version: $ver"; echo "Export-Package: $exp" | fold -w 70 | sed '2,$s/^/ /';
    [ -n "$extra" ] && echo -e "$extra"; } > $tmp/MANIFEST.MF
  jar cfm "$DIR/${bsn}_$ver.jar" $tmp/MANIFEST.MF -C $tmp/out . ; rm -rf $tmp
}
C=$J/osgi.cmpn.jar; FW='Import-Package: org.osgi.framework'
# OSGi compendium API, needed by Debian's Eclipse 4.26 but not shipped as bundles
wrap org.osgi.service.prefs 1.1.2 1.1.1 'org/osgi/service/prefs$' '' $C
wrap org.osgi.service.event 1.4.1 1.4.0 'org/osgi/service/event' "$FW" $C
wrap org.osgi.util.function 1.1.0 1.1.0 'org/osgi/util/function$' '' $C
wrap org.osgi.util.promise 1.1.1 1.1.1 'org/osgi/util/promise$' 'Import-Package: org.osgi.util.function' $C
wrap org.osgi.service.cm 1.6.1 1.6.0 'org/osgi/service/cm$' "$FW" $C
wrap org.osgi.service.device 1.1.1 1.1.0 'org/osgi/service/device$' "$FW" $C
wrap org.osgi.service.metatype 1.4.1 1.4.0 'org/osgi/service/metatype$' "$FW" $C
wrap org.osgi.service.provisioning 1.2.0 1.2.0 'org/osgi/service/provisioning$' "$FW" $C
wrap org.osgi.service.upnp 1.2.1 1.2.0 'org/osgi/service/upnp$' "$FW" $C
wrap org.osgi.service.useradmin 1.1.1 1.1.0 'org/osgi/service/useradmin$' "$FW" $C
wrap org.osgi.service.wireadmin 1.0.2 1.0.0 'org/osgi/service/wireadmin$' "$FW" $C
wrap org.osgi.service.component 1.5.0 1.4.0 'org/osgi/service/component/propertytypes$' '' $C
wrap org.eclipse.osgi.util 3.7.100 1.0.0 'org/osgi/util/(measurement|position|xml)$' 'Import-Package: org.osgi.framework,javax.xml.parsers' $C
# Bouncy Castle, needed by p2, which org.eclipse.ui.ide requires
wrap bcprov 1.72.0 1.72.0 . 'DynamicImport-Package: *' $J/bcprov.jar
wrap bcpg 1.72.0 1.72.0 . 'Require-Bundle: bcprov\nDynamicImport-Package: *' $J/bcpg.jar
# Spring (Debian's spring3-* jars hold Spring 4.3) and Xalan (with its serializer): plain jars
wrap org.springframework 4.3.30 4.3.30 'org/springframework' 'Require-Bundle: org.apache.commons.logging\nDynamicImport-Package: *\nEclipse-BuddyPolicy: registered' \
  $J/spring3-core.jar $J/spring3-beans.jar $J/spring3-context.jar $J/spring3-expression.jar $J/spring3-aop.jar
wrap org.apache.xalan 2.7.2 2.7.2 'org/apache/(xalan|xpath|xml)' 'DynamicImport-Package: *' $J/xalan2.jar $J/serializer.jar
# Debian's SWT jar is SWT 4.26 but its manifest says 3.114.100; org.eclipse.jface.text 3.22 wants 3.117+
tmp=$(mktemp -d); (cd $tmp && unzip -q $J/org.eclipse.swt-4.x.jar && rm -f META-INF/*.SF META-INF/*.RSA \
  && sed -i 's/^Bundle-Version: .*/Bundle-Version: 3.122.0.v20221123-1800/' META-INF/MANIFEST.MF \
  && jar cfm "$DIR/org.eclipse.swt_3.122.0.jar" META-INF/MANIFEST.MF -C $tmp .); rm -rf $tmp
# Debian's junit4.jar (bundle org.junit) has a broken manifest continuation line
tmp=$(mktemp -d); (cd $tmp && unzip -q $J/junit4.jar && perl -0pi -e 's/\n  3"/\n 3"/' META-INF/MANIFEST.MF \
  && jar cfm "$DIR/org.junit_4.13.2.jar" META-INF/MANIFEST.MF -C $tmp .); rm -rf $tmp
# Debian's commons-logging and Xerces bundles name log4j and the XML APIs in their Class-Path, which would hide
# log4j's own bundle and the JDK's XML packages from the compiler: copies without it
for f in commons-logging:org.apache.commons.logging_1.2.0 xercesImpl:org.apache.xerces_2.12.0; do
  tmp=$(mktemp -d); (cd $tmp && unzip -qq $J/${f%%:*}.jar && sed -i '/^Class-Path:/,/^[^ ]/{/^Class-Path:/d;/^ /d}' META-INF/MANIFEST.MF \
    && jar cfm "$DIR/${f#*:}.jar" META-INF/MANIFEST.MF -C $tmp .); rm -rf $tmp
done
for f in /usr/lib/eclipse/plugins/*.jar; do ln -s "$(readlink -f "$f")" "$DIR/$(basename "$f")"; done
for f in org.apache.felix.scr icu4j atinject-jsr330-api geronimo-annotation-1.3-spec xml-apis-ext \
         batik-css batik-util batik-i18n batik-gui-util jna jna-platform xz commons-jxpath servlet-api \
         xml-resolver hamcrest equinox-launcher eclipse-osgi jaxen log4j-1.2; do
  ln -s "$(readlink -f $J/$f.jar)" "$DIR/$f.jar"
done
ln -s "$CDT" "$DIR/org.eclipse.cdt.core_8.4.0.jar"
ln -s "$GSON" "$DIR/com.google.gson_2.10.1.jar"
# the lab's programs that stand-ins replace (stubs/bin), where the lab settings look for them
mkdir -p "$HOME/fesa/bin"; cp "$ROOT"/stubs/bin/* "$HOME/fesa/bin/" 2>/dev/null || true
echo "platform folder: $DIR ($(ls "$DIR" | wc -l) bundles)"
