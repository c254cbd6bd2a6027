#!/bin/bash
# Run by Maven (generate-sources) from the project's root, after target/aar holds every AAR.
# javac and Robolectric read no classes inside an .aar: each AAR's classes go onto the class path
# (androidx.test's onto the tests' only). Debian's aapt then links the app's resources with the
# AARs' and makes R for com.IxtaLio and for each library, and the resource apk Robolectric reads.
set -euo pipefail
t=target
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/classes $t/test-classes $t/aar-res $t/generated-sources/r
res=(); packages=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  case $name in androidx.test.*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
  unzip -qo "$aar" classes.jar -d $t/aar-res/$name
  unzip -qo $t/aar-res/$name/classes.jar -d $classes
  if unzip -Z1 "$aar" | grep '^res/.*[^/]$' >/dev/null; then
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d $t/aar-res/$name
    # This aapt wants ids declared as items.
    find $t/aar-res/$name/res -path '*/values*/*.xml' \
      -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S $t/aar-res/$name/res)
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar-res/$name/AndroidManifest.xml | head -1))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
