#!/usr/bin/env bash
# Builds the project's native library vrnative-lib (src/main/c) with the machine's gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
src=(src/main/c/*.c)
[ -f "${src[0]}" ] || exit 0
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
gcc -O2 -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o target/native/libvrnative-lib.so "${src[@]}" -lm
