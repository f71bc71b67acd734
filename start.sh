#!/usr/bin/env bash
# Starts EasyDocs: the backend stand-in on 127.0.0.1, then the app in Robolectric (Launch), which
# leaves target/easydocs.png. The app's log goes to the console.
set -eu
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.galritro.apac.backend.FleetBackendKt stubs/backend/data &
backend=$!
trap 'kill $backend' EXIT
mvn -B -q surefire:test -Dtest=Launch -DtrimStackTrace=false
