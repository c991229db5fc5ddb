#!/usr/bin/env bash
# Remakes build/excluded.txt: starts from every file of src/main/java and drops the files that
# fail to compile, again and again, until the rest compiles (files that fail only because a file
# they use is out fail in a later round). Usage: bash build/recheck.sh [-o]   (-o: Maven offline)
set -euo pipefail
cd "$(dirname "$0")/.."
head -1 build/excluded.txt > target/excluded.new 2>/dev/null || mkdir -p target
echo "# Files of src/main/java that do not compile yet, one path a line, relative to src/main/java." > build/excluded.txt
for round in $(seq 1 25); do
  if mvn -B -q "$@" compile > target/recheck.log 2>&1; then
    (head -1 build/excluded.txt; grep -v '^#' build/excluded.txt | sort -u) > target/excluded.new
    mv target/excluded.new build/excluded.txt
    echo "compiles after $round rounds; $(grep -vc '^#' build/excluded.txt) files excluded"
    exit 0
  fi
  bad=$(grep -oE "staging/java/[^:]*\.(kt|java)" target/recheck.log | sed 's#staging/java/##' | sort -u)
  if [ -z "$bad" ]; then
    echo "the build fails outside src/main/java:"; grep -E "ERROR|error:" target/recheck.log | head -40; exit 1
  fi
  echo "round $round: $(echo "$bad" | wc -l) files fail"
  echo "$bad" >> build/excluded.txt
done
exit 1
