#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs' classes onto the class paths, patches their
# res for aapt 1, and makes R and the resource apk with Debian's aapt. $1: the framework-res.apk.
set -e
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r
pkgs=(); res=()
for a in $T/aars/*.aar $T/test-aars/*.aar; do
  n=$(basename $a .aar); d=$T/aar-x/$n; out=$T/classes
  case $a in $T/test-aars/*) [ -e $T/aars/$n.aar ] && continue; out=$T/test-classes;; esac
  mkdir -p $d; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  [ $out = $T/classes ] || continue
  if [ -d $d/res ]; then
    rm -rf $d/res/*-v3[0-9]*
    find $d/res -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S $d/res)
  fi
  if [ -s $d/R.txt ]; then
    pkgs+=($(sed -n -E 's/.*package="([^"]*)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$1" --extra-packages "$extra" -J $T/generated-sources/r -F $T/jjpt-resources.apk
