#!/usr/bin/env bash
# Starts the app as its users run it: stubs/src/stubs/AppHost.java launches ActivityIntro under
# Robolectric with the stub servers (port 443, so as root). Type at the prompt; Ctrl-D stops.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt </dev/null
net=target/stub-net
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.conscryptMode=OFF \
  -Djdk.net.hosts.file=$net/hosts -Djavax.net.ssl.trustStore=$net/stub.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" org.junit.runner.JUnitCore stubs.AppHost
