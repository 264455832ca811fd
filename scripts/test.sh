#!/bin/bash
# Builds every bundle and runs all tests (UI tests under Xvfb) on a clean checkout.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
bash "$ROOT/scripts/platform.sh"
export ECLIPSE_PLATFORM_DIR=$ROOT/.platform
cd "$ROOT"
xvfb-run -a -s "-screen 0 1280x1024x24" mvn -B verify "$@"
