#!/usr/bin/env bash
# The program's start: builds, then boots the app under Robolectric with a console on standard input.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile >&2
exec java ${JAVA_OPTS:-} -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stderr \
  -cp "target/classes:target/test-classes:target/aar/monitor/classes.jar:$(cat target/classpath.txt)" \
  eu.galtenia.vdbapp.Start
