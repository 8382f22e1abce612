#!/bin/sh
# Builds the MIDlet, starts the stand-in game server on the JAD's port, then the MIDlet in
# MicroEmulator: in its window (240x320), or with "headless" as the first argument without one.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
CP="target/classes:$(cat target/classpath.txt)"
PORT=$(sed -n 's#^ServerAddressHTTP: http://127.0.0.1:\([0-9]*\)/.*#\1#p' game.jad)
java -cp "$CP" standin.GameServer "$PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
if [ "$1" = headless ]; then
	java -Djava.awt.headless=true -cp "$CP" org.microemu.app.Headless --propertiesjad game.jad --resizableDevice 240 320 UniWarMIDlet
else
	java -cp "$CP" org.microemu.app.Main --propertiesjad game.jad --resizableDevice 240 320 UniWarMIDlet
fi
