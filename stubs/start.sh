#!/usr/bin/env bash
# Starts the client as its host does, with the stand-ins, after `mvn -B package`: copies the
# Diamond stand-in's store into target/diamond-store, starts the report and file server stand-in
# on 127.0.0.1:18480 serving target/file-server, runs the host example as app "demo" (its
# arguments are paths to register), and stops the server when the example ends.
set -e
cd "$(dirname "$0")/.."
store="$PWD/target/diamond-store"
rm -rf "$store"
mkdir -p "$store" target/file-server target/demo/tms
cp -r stubs/filesync-slave "$store/"
cp="target/classes:$(cat target/classpath.txt)"
java -cp "$cp" com.taobao.filesync.stub.TmsServer 18480 target/file-server &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1
java -Dproject.name=demo -Ddiamond.stub.dir="$store" -cp "$cp" com.taobao.filesync.stub.HostExample "$@"
