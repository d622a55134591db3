#!/usr/bin/env bash
# Starts the app under Robolectric with the stand-in server; an optional argument is a deep link
# (e.g. "category/2/Birthday" or a whole http://app.example/link/... URL). Prints the screen's
# texts and writes target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/setup.sh
mvn -B -q test -Dtest=LuneStart -Dsurefire.failIfNoSpecifiedTests=false -Dlink="${1:-}"
cat target/screen.txt
echo "Picture: target/screen.png"
