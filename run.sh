#!/bin/sh
# Starts the game (GameMidlet) in MicroEmulator 2.0.4 with a 240x320 screen, under Xvfb on
# display :99 (or $XVFB_DISPLAY). Build first: mvn -B -q package -DskipTests
cd "$(dirname "$0")" || exit 1
D=${XVFB_DISPLAY:-:99}
JAR=$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
Xvfb "$D" -screen 0 400x400x24 &
XVFB=$!
trap 'kill $JAVA $XVFB 2>/dev/null' EXIT
trap exit INT TERM
# Wait for the X server's socket.
while [ ! -e "/tmp/.X11-unix/X${D#:}" ]; do sleep 0.1; done
DISPLAY=$D java -cp "target/classes:$JAR" org.microemu.app.Main --resizableDevice 240 320 GameMidlet &
JAVA=$!
wait $JAVA
