#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar-files:
# each into target/aar/NAME, its classes.jar into target/classes (androidx.test monitor
# into target/test-classes, it is a test library).
set -e
target="$1"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes"
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        touch "$dir/.done"
    fi
    out="$target/classes"
    case "$name" in androidx.test.*) out="$target/test-classes" ;; esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
        # The same classes apart from the build's own output, for compiling outside Maven.
        unzip -q -o "$dir/classes.jar" -d "$out-aar" -x 'META-INF/*'
    fi
done
