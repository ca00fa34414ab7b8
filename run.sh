#!/bin/bash
# Starts the Eclipse IDE workbench (Debian's Eclipse 4.26 + target/bundles) with this plug-in's jar.
# Needs `mvn package` first and an X display (or: xvfb-run -a ./run.sh).
# Usage: ./run.sh [WORKSPACE [ECLIPSE ARGS...]]; the workspace defaults to ./workspace.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
workspace=$(realpath -m "${1:-$here/workspace}")
shift || true
area=$here/target/ide
rm -rf "$area" && mkdir -p "$area/configuration/.settings"
echo skipAutoRegistration=true > "$area/configuration/.settings/org.eclipse.urischeme.prefs"
bundles=
for jar in "$here"/target/bundles/*.jar "$here"/target/com.lanronia.common.datasource.exporter-*.jar; do
  case $(basename "$jar") in
    org.apache.felix.scr-*|org.eclipse.equinox.common_*|org.eclipse.equinox.event_*) start=@2:start ;;
    org.eclipse.core.runtime_*) start=@start ;;
    *) start= ;;
  esac
  bundles=$bundles,reference:file:$jar$start
done
cat > "$area/configuration/config.ini" <<INI
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI
exec java -Dosgi.framework=file:/usr/share/java/eclipse-osgi.jar -jar /usr/share/java/equinox-launcher.jar \
  -configuration "$area/configuration" -data "$workspace" -consoleLog "$@"
