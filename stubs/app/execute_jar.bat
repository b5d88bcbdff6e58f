#!/bin/sh
# STAND-IN do execute_jar.bat da instalacao Windows: o LiveService (003) roda
# "<root_path>/execute_jar.bat <jar> <argumentos>" com Runtime.exec. Script POSIX com o mesmo nome:
# roda o jar instalado em /quabeto/app (dependencias em /quabeto/app/lib), no diretorio de trabalho de quem chamou.
JAR="$1"
shift
exec java -jar "/quabeto/app/$JAR" "$@"
