#!/usr/bin/env bash
# Stand-in für den Update-Server der Anwendung (nicht der echte Server): stellt aus dem Build
# den Update-Ordner zusammen (version.properties, cmagUpdInst.jar, ComarcheConnect.zip) und
# liefert ihn mit python3 -m http.server auf 127.0.0.1 aus.
#
# Aufruf aus dem Projektverzeichnis nach "mvn -B verify":
#   stubs/update-server/serve.sh [--background] [Port] [angebotene kernel.version]
# Ohne Version wird die Version des Builds mit angehängtem ".1" angeboten (also ein Update).
# Die App findet den Server mit -Deconnect.update.host=http://127.0.0.1:<Port>/
set -euo pipefail
cd "$(dirname "$0")/../.."

background=false
if [ "${1:-}" = "--background" ]; then background=true; shift; fi
port="${1:-8765}"
build_version="$(sed -n 's:^    <version>\(.*\)</version>$:\1:p' pom.xml | head -1)"
offered="${2:-$build_version.1}"
app=002_kernel/target/app
site=stubs/update-server/target/site

rm -rf "$site" && mkdir -p "$site"
cat > "$site/version.properties" <<PROPS
kernel.version=$offered
installer.version=$build_version
last.mandatory.update.version=$build_version
min.java64.version=17
PROPS
cp "$app/cmagUpdInst.jar" "$site/"

# Zip mit App, version.properties und plugins2/; Verzeichniseinträge stehen vor ihren Dateien,
# wie UpdateInstaller.unpackUpdateZip sie braucht.
python3 - "$app" "$site" <<'PY'
import os, sys, zipfile
app, site = sys.argv[1], sys.argv[2]
with zipfile.ZipFile(os.path.join(site, "ComarcheConnect.zip"), "w", zipfile.ZIP_DEFLATED) as z:
    z.write(os.path.join(app, "cmageConnApp.jar"), "cmageConnApp.jar")
    z.write(os.path.join(site, "version.properties"), "version.properties")
    for root, dirs, files in os.walk(os.path.join(app, "plugins2")):
        dirs.sort()
        rel = os.path.relpath(root, app)
        z.writestr(rel + "/", "")
        for f in sorted(files):
            z.write(os.path.join(root, f), rel + "/" + f)
PY

echo "Update-Server: http://127.0.0.1:$port/ bietet kernel.version=$offered"
if $background; then
    nohup python3 -m http.server "$port" --bind 127.0.0.1 --directory "$site" > stubs/update-server/target/server.log 2>&1 &
    echo $! > stubs/update-server/target/server.pid
    sleep 1
else
    exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$site"
fi
