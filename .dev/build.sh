#!/bin/bash
# Developer helper: copies the work tree to /tmp/build-$1 (so several builds can run side by side)
# and runs mvn there with the remaining arguments, e.g.  bash .dev/build.sh me -q -o test-compile
name=$1; shift
src=$(cd "$(dirname "$0")/.." && pwd)
dst=/tmp/build-$name
mkdir -p "$dst"
rsync -a --delete --exclude target --exclude .git "$src/" "$dst/"
cd "$dst" && mvn -B "$@"
