# Prepares AAR dependencies and Android resources for a plain Maven build.
# Called by exec-maven-plugin in generate-sources. Arguments:
#   $1 project basedir   $2 build directory (target)   $3 framework-res.apk
# Inputs written earlier by maven-dependency-plugin:build-classpath:
#   target/android/aar-main.path  (runtime-scope AARs, ':'-separated)
#   target/android/aar-test.path  (test-only AARs)
set -euo pipefail
BASE=$1; OUT=$2; FRAMEWORK=$3
# R lives in this package; the manifest's package is the application id
R_PKG=com.brivero.firemapper
AAPT=${AAPT:-aapt}
A=$OUT/android
STAMP=$A/resources.stamp

inputs_changed() {
  [ -f "$STAMP" ] || return 0
  [ -n "$(find "$BASE/pom.xml" "$BASE/src/main/AndroidManifest.xml" "$BASE/src/main/res" \
             "$BASE/src/build" $A/aar-main.path $A/aar-test.path \
             $( [ -d "$BASE/src/main/assets" ] && echo "$BASE/src/main/assets" ) \
             -newer "$STAMP" -print -quit)" ] && return 0
  # outputs wiped by 'mvn clean' or partially removed
  [ -f "$A/resources.ap_" ] && [ -d "$OUT/generated-sources/aapt" ] && [ -f "$OUT/test-classes/com/android/tools/test_config.properties" ] || return 0
  return 1
}

if ! inputs_changed; then exit 0; fi

rm -rf "$A/aar" "$OUT/generated-sources/aapt"
mkdir -p "$A/aar/main" "$A/aar/test" "$OUT/classes" "$OUT/test-classes/com/android/tools" "$OUT/generated-sources/aapt"

# 1. explode each AAR into its own directory; put its jars' classes on the class path dirs
explode() {  # $1 path list file, $2 subdir, $3 classes dir, [$4 path list to skip]
  local list skip=""; list=$(tr ':' ' ' < "$1")
  [ -n "${4:-}" ] && skip=":$(cat "$4"):"
  for aar in $list; do
    [ -f "$aar" ] || continue
    case "$skip" in *":$aar:"*) continue ;; esac
    local d="$A/aar/$2/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then
        # jars without META-INF make unzip print "caution: excluded filename not matched"
        # and exit 11: harmless, filtered
        unzip -q -o "$j" -d "$3" -x 'META-INF/*' 2> >(grep -v 'excluded filename not matched' >&2) || [ $? -eq 11 ]
      fi
    done
  done
}
explode "$A/aar-main.path" main "$OUT/classes"
# the test list holds every scope (excludeScope=runtime does not drop compile scope): skip main AARs
explode "$A/aar-test.path" test "$OUT/test-classes" "$A/aar-main.path"

# 2. make AAR resources digestible by aapt v1 (they were written for aapt2)
RES_ARGS=()
for d in "$A"/aar/main/*; do
  [ -d "$d/res" ] || continue
  # (a) aapt2 short form <id name="x"/>  -> <item type="id" name="x"/>
  # (b) <attr format=".." name="android:x"/> inside styleables -> aapt1 sees a redefinition
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  # (c) aapt1 rejects forward references (@id/x before @+id/x): pre-declare every id used
  ids=$(grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "$d/res" --include='*.xml' | sed -E 's#@\+?id/##' | sort -u || true)
  if [ -n "$ids" ]; then
    have=$(grep -rhoE '<item [^>]*type="id"[^>]*>' "$d"/res/values* 2>/dev/null | grep -oE 'name="[^"]+"' | sed 's/name="//;s/"//' | sort -u || true)
    new=$(comm -23 <(echo "$ids") <(echo "$have"))
    if [ -n "$new" ]; then
      mkdir -p "$d/res/values"
      { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
        for i in $new; do echo "  <item type=\"id\" name=\"$i\"/>"; done
        echo '</resources>'; } > "$d/res/values/aapt1-predeclared-ids.xml"
    fi
  fi
  RES_ARGS+=(-S "$d/res")
done

# 3. compile + link: app res first (highest priority), then libraries as overlays
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
AAPT_CMD=("$AAPT" package -f -m --auto-add-overlay --custom-package "$R_PKG" \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" \
  -J "$OUT/generated-sources/aapt" \
  --output-text-symbols "$A" \
  -F "$A/resources.ap_")
printf '%q ' "${AAPT_CMD[@]}" > "$A/aapt-command.txt"; echo >> "$A/aapt-command.txt"
"${AAPT_CMD[@]}"

# 4. one R class per library package, holding only the symbols of that library's R.txt
#    (what AGP does; aapt --extra-packages would write the full symbol set ~2 MB per package)
gen_lib_r() {  # $1 symbol list (a library R.txt), $2 package
  local out="$OUT/generated-sources/aapt/$(echo "$2" | tr . /)/R.java"
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$2" -v verbose="${ANDROID_RES_VERBOSE:-}" '
    FNR == NR { full[$2 SUBSEP $3] = $0; next }
    { k = $2 SUBSEP $3; if (k in seen) next; seen[k] = 1
      if (!(k in full)) { missing++; next }
      split(full[k], f, " "); type = f[2]; name = f[3]
      if (f[1] == "int[]") { v = full[k]; sub(/^[^{]*/, "", v); decl = "public static final int[] " name " = " v ";" }
      else decl = "public static final int " name " = " f[4] ";"
      if (!(type in body)) types[++nt] = type
      body[type] = body[type] "    " decl "\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (i = 1; i <= nt; i++) print "  public static final class " types[i] " {\n" body[types[i]] "  }"
          print "}"
          # e.g. material 1.4.0 R.txt names 13 appcompat-1.1.0 drawables that appcompat 1.3.1 dropped
          if (missing && verbose) print "[android-resources] " pkg ": " missing " R.txt symbols not in the linked table" | "cat 1>&2" }
  ' "$A/R.txt" "$1" > "$out"
}
APP_PKG=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
LIB_PKGS=()
for d in "$A"/aar/main/*; do
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -z "$pkg" ] || [ "$pkg" = "$APP_PKG" ] || [ "$pkg" = "$R_PKG" ] && continue
  if [ -f "$d/R.txt" ]; then
    [ -s "$d/R.txt" ] || continue          # empty R.txt: the library's code has no R references
    gen_lib_r "$d/R.txt" "$pkg"
  else
    gen_lib_r "$A/R.txt" "$pkg"             # no R.txt: give it every symbol
  fi
  LIB_PKGS+=("$pkg")
done

# 5. tell Robolectric where the binary resources and the manifest are
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=$R_PKG
PROPS
touch "$STAMP"
[ -n "${ANDROID_RES_VERBOSE:-}" ] && echo "[android-resources] library R classes: ${LIB_PKGS[*]}"
exit 0
