#!/bin/sh
# Starts the stand-ins for Google's GCM server and Apple's APNS gateway and feedback servers for
# local runs and tests, in the background, once. Makes their self-signed keystores and the trust
# store the push server uses for GCM's HTTPS (in stubs/target), logs to stubs/target/{gcm,apns}.log
# and prints the JVM flags the push server needs:  FLAGS=$(stubs/run-standins.sh)
set -e
cd "$(dirname "$0")"
STUBS=$(pwd)
T=$STUBS/target
PASS=changeit
mkdir -p "$T"

keystore() { # name, host names
    [ -f "$T/$1.p12" ] || keytool -genkeypair -alias "$1" -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=$2" -ext "SAN=dns:$2,dns:$3,dns:localhost,ip:127.0.0.1" \
        -storetype PKCS12 -keystore "$T/$1.p12" -storepass $PASS -keypass $PASS >&2
}
keystore gcm gcm-http.googleapis.com gcm-http.googleapis.com
keystore apns gateway.push.apple.com gateway.sandbox.push.apple.com
if [ ! -f "$T/gcm-trust.p12" ]; then
    keytool -exportcert -rfc -alias gcm -keystore "$T/gcm.p12" -storepass $PASS -file "$T/gcm.pem" >&2
    keytool -importcert -noprompt -alias gcm -file "$T/gcm.pem" -storetype PKCS12 \
        -keystore "$T/gcm-trust.p12" -storepass $PASS >&2
fi

running() { # name: its process is alive (not a zombie)
    [ -f "$T/$1.pid" ] && ps -o stat= -p "$(cat "$T/$1.pid")" 2>/dev/null | grep -qv Z
}
start() { # name, source file
    if running "$1"; then
        echo "$1 stand-in already running (pid $(cat "$T/$1.pid"))" >&2
        return
    fi
    : > "$T/$1.log"
    nohup java "$STUBS/$2" "$T/$1.p12" $PASS >> "$T/$1.log" 2>&1 &
    echo $! > "$T/$1.pid"
    i=0
    until grep -q listening "$T/$1.log"; do
        i=$((i + 1))
        if [ $i -gt 60 ] || ! running "$1"; then
            echo "$1 stand-in did not start, see $T/$1.log" >&2
            exit 1
        fi
        sleep 0.5
    done
    echo "$1 stand-in started (pid $(cat "$T/$1.pid")), log $T/$1.log" >&2
}
start gcm gcm/GcmStandIn.java
start apns apns/ApnsStandIn.java

echo "-Djdk.net.hosts.file=$STUBS/hosts -Djavax.net.ssl.trustStore=$T/gcm-trust.p12 -Djavax.net.ssl.trustStorePassword=$PASS"
