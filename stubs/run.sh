#!/usr/bin/env bash
# Starts the stand-in of the game's server (stubs/java/stubs/StandInServer.java) on the port of the
# JAD's Servlet-URL, then the MIDlet in MicroEmulator's window; closing the window stops both.
set -eu
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"
java -cp "$CP" stubs.StandInServer 18095 target/stand-in-accounts.ser &
server=$!
trap 'kill $server 2>/dev/null' EXIT
java -cp "$CP" org.microemu.app.Main --appclassloader system --propertiesjad src/main/jad/ModMidlet.jad mod.ModMidlet
