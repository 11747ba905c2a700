#!/usr/bin/env bash
# Starts the app under Robolectric against the picture server replacement (see StartApp.java).
# Usage: stubs/start/start.sh DATA_DIR   (DATA_DIR/pictures holds e.g. 2026-12-17_morning.png)
set -euo pipefail
data=$(cd "${1:?usage: stubs/start/start.sh DATA_DIR}" && pwd)
cd "$(dirname "$0")/../.."
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.data="$data"
