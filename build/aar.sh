#!/usr/bin/env bash
# Run by Maven (pom.xml, phase initialize) with the build folder as $1. Unzips the AARs that
# maven-dependency-plugin copied, puts their classes on the class path, fixes their XML for
# Debian's aapt v1, then makes resources.apk (for Robolectric) and R.java: the app's R, and
# for each library package with an R.txt an R holding only that R.txt's symbols, final ids.
set -euo pipefail
B=$1; cd "$(dirname "$0")/.."
rm -rf "$B/src-main" "$B/aar" "$B/generated-sources/r"
mkdir -p "$B/classes" "$B/test-classes" "$B/aar/rtxt" "$B/generated-sources/r"
res=()
for a in "$B"/aars/main/*.aar "$B"/aars/test/*.aar; do
  [ -f "$a" ] || continue
  d="$B/aar/$(basename "$a" .aar)"; unzip -qo "$a" -d "$d"
  case $a in */aars/test/*) out="$B/test-classes";; *) out="$B/classes";; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  [ "$out" = "$B/classes" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -s "$d/R.txt" ] && cat "$d/R.txt" >> "$B/aar/rtxt/$pkg"
done
# aapt v1 fix-ups: <id name=> in values; no format= on android: attrs; forward @id/ in layouts
find "$B/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name=#<item type="id" name=#g' -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
  -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
find "$B/aar" -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$B/resources.apk" \
  -J "$B/generated-sources/r" --output-text-symbols "$B/aar"
for f in "$B"/aar/rtxt/*; do
  [ -f "$f" ] || continue
  pkg=$(basename "$f"); dir="$B/generated-sources/r/${pkg//.//}"; mkdir -p "$dir"
  awk -v pkg="$pkg" 'FNR == NR { want[$2 " " $3] = 1; next }
    ($2 " " $3) in want && !seen[$2 " " $3]++ {
      v = $4; for (i = 5; i <= NF; i++) v = v " " $i
      body[$2] = body[$2] "    public static " $1 " " $3 " = " v ";\n" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
      for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
      print "}" }' "$f" "$B/aar/R.txt" > "$dir/R.java"
done
