#!/bin/sh
# Puts the device stand-ins of this folder in place on this machine (as root): the tools in
# /system/bin, the map and the configuration folders in /system/multiconfig, and /cache.
# No configuration is set afterwards.
set -e
cd "$(dirname "$0")"
mkdir -p /system/bin /system/multiconfig /cache
install -m 755 getconfig setconfig /system/bin/
cp configIdMap.xml /system/multiconfig/
for id in 11 12 13 14 15; do mkdir -p /system/multiconfig/ap/$id; done
rm -f /data/multiconfig/config_id
