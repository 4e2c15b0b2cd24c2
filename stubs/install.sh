#!/usr/bin/env bash
# Builds the stand-in FSV (SSV, SRT, STS) and MICA modules of this folder with gcc and installs
# them, with a plain sesam.ini, where FsvTools looks on Linux for socle 1.40.14 and a 64-bit JVM.
# It replaces whatever FSV install those folders hold. Run as root.
set -euo pipefail
cd "$(dirname "$0")"
socle=1.40.14
fsv=/opt/santesocial/fsv/$socle/lib
mica=/opt/santesocial/MICA/lib
conf=/etc/opt/santesocial/fsv/$socle/conf
mkdir -p "$fsv" "$mica" "$conf"
for module in ssv srt sts; do
	gcc -shared -fPIC -O2 -Wall -o "$fsv/lib${module}lux64.so" "$module.c"
done
gcc -shared -fPIC -O2 -Wall -o "$mica/libmica64.so" mica.c
install -m 644 sesam.ini "$conf/sesam.ini"
echo "Stand-in FSV and MICA modules installed for socle $socle"
