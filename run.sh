#!/bin/bash
# Starts the stand-in proxy (stubs/) and then the MIDlet in MicroEmulator.
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/ProxyStandIn.java 8080 stubs/site &
PROXY=$!
trap 'kill $PROXY 2>/dev/null' EXIT
# No display: a virtual one (apt-get install -y xvfb)
if [ -z "$DISPLAY" ] && command -v Xvfb >/dev/null; then
	Xvfb :99 &
	XVFB=$!
	trap 'kill $PROXY $XVFB 2>/dev/null' EXIT
	export DISPLAY=:99
fi
# Waits until the stand-in listens
for i in $(seq 50); do
	(exec 3<>/dev/tcp/localhost/8080) 2>/dev/null && break
	sleep 0.2
done
java -cp "$(cat target/classpath.txt):target/classes" org.microemu.app.Main evdenix.EvdeNix --propertiesjad evdenix.jad
