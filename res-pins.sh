#!/usr/bin/env bash
# Writes <res>/values/public.xml: each resource that <res> holds keeps the id that R.java gives it,
# so the committed R.java stays the R that the code compiles against.
set -eu
res=$1
pins=$(mktemp)
echo '<resources>' > "$pins"
while read -r line; do
    case $line in
        *"static final class "*) type=${line#*class }; type=${type%% *} ;;
        *"static int "*)
            name=${line#*int }; name=${name%% *}; id=${line##*= }; id=${id%;}
            [ "$type" = style ] && name=${name//_/.}
            if [ "$type" = id ]; then
                grep -qs "@+id/$name\"" "$res"/layout*/*.xml || continue
                echo "<item type=\"id\" name=\"$name\"/>" >> "$pins"
            elif ! ls "$res/$type"*/"$name".* > /dev/null 2>&1; then
                grep -qs "<$type name=\"$name\"" "$res"/values*/*.xml || continue
            fi
            printf '<public type="%s" name="%s" id="0x%x"/>\n' "$type" "$name" "$id" >> "$pins" ;;
    esac
done < src/main/java/com/fentebex/oneround/R.java
echo '</resources>' >> "$pins"
mv "$pins" "$res/values/public.xml"
