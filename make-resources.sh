#!/usr/bin/env bash
# Puts the support library's aars on the classpath, takes out androidx.test:monitor's classes for the
# tests' classpath, and makes R with Debian's aapt. Argument: the local Maven repository.
set -euo pipefail
cd "$(dirname "$0")"
repo=$1
out=target
mkdir -p $out/classes $out/generated-sources/r $out/aar
monitor=$(ls "$repo"/androidx/test/monitor/*/monitor-*.aar | sort -V | tail -n 1)
unzip -p "$monitor" classes.jar > $out/aar/monitor.jar
res=(-S src/main/res)
packages=()
for name in localbroadcastmanager support-compat support-core-utils support-core-ui recyclerview-v7; do
    dir=$out/aar/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$repo/com/android/support/$name/28.0.0/$name-28.0.0.aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d $out/classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $out/generated-sources/r -F $out/resources.ap_
