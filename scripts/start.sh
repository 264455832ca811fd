#!/bin/bash
# Starts the real Eclipse IDE with the built bundles and the stand-ins, in a fresh workspace, on $DISPLAY
# (under Xvfb when there is none). Builds first when a source is newer than the last build.
# env: WORKSPACE (default: a new folder under /tmp)
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
P=$ROOT/.platform
[ -f "$P/equinox-launcher.jar" ] || bash "$ROOT/scripts/platform.sh"
export ECLIPSE_PLATFORM_DIR=$P
STAMP=$ROOT/target/start.stamp
if [ ! -f "$STAMP" ] || [ -n "$(cd "$ROOT" && find . -newer "$STAMP" -type f -not -path '*/target/*' -not -path './.*' | head -1)" ]; then
  (cd "$ROOT" && mvn -B -q package -DskipTests)
  mkdir -p "$ROOT/target"; touch "$STAMP"
fi
JARS=$(cd "$ROOT" && ls -d $PWD/*/target/*.jar $PWD/stubs/*/target/*.jar 2>/dev/null | grep -v -e '\.tests/' -e '-sources\.jar$' || true)
RT=$(mktemp -d /tmp/fesa-ide.XXXXXX)
bash "$ROOT/scripts/eclipse-config.sh" "$P" "$RT" $JARS
if [ -z "$DISPLAY" ]; then
  DNUM=${DNUM:-97}
  Xvfb :$DNUM -screen 0 1280x1024x24 -nolisten tcp >"$RT/xvfb.log" 2>&1 & XPID=$!
  trap 'kill $XPID 2>/dev/null' EXIT
  export DISPLAY=:$DNUM; sleep 1
fi
# Eclipse's secure storage (the repository password is kept there) and its master password
KEYRING=$HOME/fesa/secure_storage PW=$HOME/fesa/secure-storage.password
[ -s "$PW" ] || { mkdir -p "$(dirname "$PW")"; head -c 24 /dev/urandom | base64 > "$PW"; chmod 600 "$PW"; }
echo "runtime: $RT  workspace: ${WORKSPACE:-$RT/ws}  display: $DISPLAY"
java -jar "$P/equinox-launcher.jar" -install "$RT" -configuration "$RT/configuration" \
  -data "${WORKSPACE:-$RT/ws}" -application org.eclipse.ui.ide.workbench -consoleLog -nosplash -eclipse.keyring "$KEYRING" -eclipse.password "$PW"
