#!/usr/bin/env bash
# Starts the command-line XQuery program on query files, with the classes built by `mvn -B verify`.
# Usage: ./xquery [flags] file.xq ...      (./xquery with no file prints the flags)
HERE="$(cd "$(dirname "$0")" && pwd)"
exec java $JAVA_OPTS -cp "$HERE/target/classes:$(cat "$HERE/target/classpath.txt")" \
  com.drabenix.tools.xquery.CommandLineXQuery "$@"
